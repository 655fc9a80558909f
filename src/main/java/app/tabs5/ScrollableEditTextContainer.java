/*
 * Wraps a borderless, unpadded single-line EditText in a horizontal scroller without scroll bars,
 * so long text can be dragged sideways; getEditText exposes the field. fillViewport stretches the
 * field to the container width when its text is shorter.
 */
package app.tabs5;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import app.ui.theme.TextStyles;
import app.util2.ViewStyles;

public class ScrollableEditTextContainer extends HorizontalScrollView {

    public EditText editText;

    public ScrollableEditTextContainer(Context context) {
        super(context);
        setup();
    }

    public final void setup() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setFillViewport(true);
        ViewStyles.applyOverScrollMode(this);
        this.editText = new EditText(getContext());
        editText.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextStyles.setSingleLineEllipsis(this.editText);
        ViewStyles.setTextDirectionRtl(this.editText);
        this.editText.setBackgroundColor(0);
        this.editText.setPadding(0, 0, 0, 0);
        TextStyles.disableLocalePreferredLineHeight(this.editText);
        this.addView(editText);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch, not only drags, asks the parent to stop intercepting, so an enclosing
        // scrolling or paging view cannot take the gesture over.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(e);
    }

    public EditText getEditText() {
        return editText;
    }
}
