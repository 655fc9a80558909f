/*
 * Draws a line across the top of the RecyclerView, inside its horizontal padding, whenever the
 * list is scrolled away from its first item: either the first child is not adapter position 0 or
 * its top has moved above 0.
 */
package ui.stickyheader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.ViewUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * -1 means it becomes 1dp on the first draw; 0 turns the divider off.
     */
    public int dividerHeight = -1;

    public final Paint paint = new Paint();

    public DividerDecoration(int color) {
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (parent.getChildCount() < 1 || dividerHeight == 0) {
            return;
        }

        if (dividerHeight < 0) {
            dividerHeight = ViewUtils.dpToPx(parent.getContext(), 1f);
        }

        View firstChild = parent.getChildAt(0);
        if (parent.getChildAdapterPosition(firstChild) > 0 || firstChild.getTop() < 0) {
            c.drawRect(parent.getPaddingLeft(), 0, parent.getWidth() - parent.getPaddingRight(), dividerHeight, paint);
        }
    }
}
