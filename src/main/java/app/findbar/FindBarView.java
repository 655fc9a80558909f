/*
 * Builds the find-in-page bar in code as one horizontal row. The row holds a text input that takes
 * the spare width, a match counter, and previous, next and close buttons, styled from theme
 * attributes and dimensions. The class-wide static ids let FindInPageFragment find each child with
 * findViewById after the bar is built.
 */
package app.findbar;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class FindBarView extends LinearLayout {
    /**
     * The ids are static, so they are the same for every instance. A lookup must therefore start
     * from a particular bar's view to reach that bar's children.
     */
    public static final int inputId = ViewUtils.loadContainerId();
    public static final int counterId = ViewUtils.loadContainerId();
    public static final int nextId = ViewUtils.loadContainerId();
    public static final int prevId = ViewUtils.loadContainerId();
    public static final int closeId = ViewUtils.loadContainerId();

    public FindBarView(Context context) {
        this(context, null);
    }

    public FindBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so each instance builds its children once. Calling buildViews
     * again would append a second full set.
     */
    public FindBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews();
    }

    public final void buildViews() {
        Context context = getContext();

        // Only horizontal padding of 16dp; the height comes from the layout params the caller
        // gives the bar.
        setPadding(
            ViewUtils.dpToPx(context, 16.0f),
            0,
            ViewUtils.dpToPx(context, 16.0f),
            0
        );
        this.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams searchInputViewLayoutParams = new LayoutParams(
            // Weight = 1
            0, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // With zero width and weight 1, the input takes all width left after the fixed-size
        // counter and buttons.
        ScrollableEditTextContainer searchInputView = new ViewAnchor<>(
            new ScrollableEditTextContainer(context),
            searchInputViewLayoutParams
        )
            .setWeight(1.0f)
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw0016))
            .setPaddingVertical(ViewUtils.dpToPx(context, 8.0f))
            .setPaddingHorizontal(ViewUtils.dpToPx(context, 4.0f))
            .apply(self -> {
                EditText editText = self.getEditText();
                editText.setHint(R.string.str001a);

                // setImportantForAutofill exists only from API 26, hence the guard; it keeps
                // autofill suggestions off the search box.
                if (Build.VERSION.SDK_INT >= 26) {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }

                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                // Selecting all on focus means typing replaces a restored query instead of
                // appending to it.
                editText.setSelectAllOnFocus(true);
                editText.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                editText.setHintTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(context));
            })
            .getView();

        // The id goes on the inner EditText, not the scroll container, so findViewById(inputId)
        // returns the EditText itself.
        searchInputView.getEditText().setId(inputId);

        // Full bar height plus vertical centre gravity keeps the counter text level with the
        // buttons.
        LinearLayout.LayoutParams counterViewLayoutParams = new LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        );

        TextView counterView = new ViewAnchor<>(new TextView(context), counterViewLayoutParams)
            .setId(counterId)
            .setPadding(ViewUtils.dpToPx(context, 4.0f))
            .apply(self -> {
                self.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getIconSize(context));
                self.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                self.setGravity(Gravity.CENTER_VERTICAL);
            })
            .getView();

        // All three buttons share one square size and padding from dimension resources.
        int buttonSize = ResourceUtils.getDimen(context, R.dimen.dimen0006);
        int buttonPadding = ResourceUtils.getDimen(context, R.dimen.dimen0004);

        LinearLayout.LayoutParams prevButtonLayoutParams = new LayoutParams(buttonSize, buttonSize);

        ImageView prevButton = new ViewAnchor<>(new ImageView(context), prevButtonLayoutParams)
            .setId(prevId)
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000e))
            .setPadding(buttonPadding)
            .apply(self -> {
                self.setClickable(true);
                self.setFocusable(true);
                self.setContentDescription(context.getString(R.string.str0170));
                self.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw0071, R.string.str036d));
                self.setColorFilter(ThemeUtils.resolveThemeData(context, R.attr.attr0023));
            })
            .getView();

        LinearLayout.LayoutParams nextButtonLayoutParams = new LayoutParams(buttonSize, buttonSize);

        ImageView nextButton = new ViewAnchor<>(new ImageView(context), nextButtonLayoutParams)
            .setId(nextId)
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000e))
            .setPadding(buttonPadding)
            .apply(self -> {
                self.setClickable(true);
                self.setFocusable(true);
                self.setContentDescription(context.getString(R.string.str016f));
                self.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw0067, R.string.str0365));
                self.setColorFilter(ThemeUtils.resolveThemeData(context, R.attr.attr0023));
            })
            .getView();

        LinearLayout.LayoutParams closeButtonLayoutParams = new LayoutParams(buttonSize, buttonSize);

        ImageView closeButton = new ViewAnchor<>(new ImageView(context), closeButtonLayoutParams)
            .setId(closeId)
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000e))
            .setPadding(buttonPadding)
            .apply(self -> {
                self.setClickable(true);
                self.setFocusable(true);
                // The close button reuses the platform cancel string for its content description.
                self.setContentDescription(context.getString(android.R.string.cancel));
                self.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw002a, R.string.str032b));
                self.setColorFilter(ThemeUtils.resolveThemeData(context, R.attr.attr0023));
            })
            .getView();

        // In a horizontal LinearLayout, the add order fixes the left-to-right order: input,
        // counter, previous, next, close.
        addView(searchInputView);
        addView(counterView);
        addView(prevButton);
        addView(nextButton);
        addView(closeButton);
    }
}
