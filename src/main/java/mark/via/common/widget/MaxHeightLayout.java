/*
 * FrameLayout whose height is capped at maxHeight: onMeasure rewrites the height MeasureSpec
 * before FrameLayout measures, and a maxHeight of 0 or less, the default -1 included, leaves the
 * spec untouched. setMaxHeight stores the cap and requests a layout so it takes effect.
 */
package mark.via.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxHeightLayout extends FrameLayout {
    public int maxHeight = -1;

    public MaxHeightLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usedHeightSpec = heightMeasureSpec;

        if (maxHeight > 0) {
            int maxHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            // An UNSPECIFIED height becomes AT_MOST maxHeight, so content can be shorter but not
            // taller; any other mode keeps its mode with the size capped, so EXACTLY 900 with a
            // cap of 600 becomes EXACTLY 600.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                usedHeightSpec = maxHeightSpec;
            } else {
                int measuredSize = Math.min(MeasureSpec.getSize(heightMeasureSpec),
                        maxHeight);
                usedHeightSpec = MeasureSpec.makeMeasureSpec(measuredSize, MeasureSpec.getMode(heightMeasureSpec));
            }
        }

        super.onMeasure(widthMeasureSpec, usedHeightSpec);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }
}
