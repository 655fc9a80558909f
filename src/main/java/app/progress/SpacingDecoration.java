/*
 * Gives every RecyclerView item the same spacing, using the first constructor argument for the top
 * and bottom offsets and the second for the left and right offsets.
 */
package app.progress;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public SpacingDecoration(int tb, int lr) {
        top = tb;
        left = lr;
        bottom = tb;
        right = lr;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = top;
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
    }
}
