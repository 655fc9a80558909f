/*
 * LinearLayoutManager that clamps the size the RecyclerView reports after measuring to optional
 * minimum and maximum widths and heights; a bound of 0 or less is not applied. The values passed
 * to setMeasuredDimension are pixel sizes, not MeasureSpecs, so they are compared directly with
 * the bounds.
 */
package mark.via.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class SizedLinearLayoutManager extends LinearLayoutManager {
    public int maxWidth = 0;
    public int maxHeight = 0;
    public int minHeight = 0;
    public int minWidth = 0;

    public SizedLinearLayoutManager(Context context) {
        super(context);
    }

    public SizedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMeasuredDimension(int widthSpec, int heightSpec) {
        // Example with minHeight 200 and maxHeight 600: 100 becomes 200, 800 becomes 600 and 400
        // stays 400. The maximum test uses the original value, so it wins if both bounds apply.
        int newHeightSpec = (minHeight > 0 && heightSpec < minHeight) ? minHeight : heightSpec;
        int usedHeightSpec = (maxHeight > 0 && heightSpec > maxHeight) ? maxHeight : newHeightSpec;

        int newWidthSpec = (minWidth > 0 && widthSpec < minWidth) ? minWidth : widthSpec;
        int usedWidthSpec = (maxWidth > 0 && widthSpec > maxWidth) ? maxWidth : newWidthSpec;

        super.setMeasuredDimension(usedWidthSpec, usedHeightSpec);
    }

    /**
     * Neither setter requests a layout; a new bound applies from the next measure. The width
     * bounds have no setters and are set through the public fields.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
