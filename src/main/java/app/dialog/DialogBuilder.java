/*
 * Collects dialog options through chained setters into one DialogParams object, then builds a
 * Dialog from an inflated layout in which only the sections with values are made visible. show()
 * centres the window, while showAt and showAsDropDown place a narrower, undimmed window near a
 * screen point or an anchor view. Most setters only store values, but setLoadingMessage and
 * addEditText build their views at once into customView. Button and list clicks call buildResult
 * for the current selection, edit-field text and checkbox state, then dismiss. Content size and
 * top offset are read once in the constructor and drive all later sizing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.anchor.ViewAnchor;
import app.progress.GestureHost;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.util2.BlurEffects;
import app.util2.DpadKeyHelper;
import app.util2.SystemBarUtils;
import app.util2.ViewStyles;

import androidx.core.widget.TextViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.via.common.widget.MaxHeightLayout;
import mark.viz.gp.R;

/**
 * An instance creates its Dialog at most once: after the first show or showAt stores it in dialog,
 * later calls skip building and only call showDialog again, so option changes made after that have
 * no effect.
 */
public class DialogBuilder {
    /**
     * Pairs display text with a position; setItems numbers entries from 0 in array order, so
     * {"a","b"} becomes (0,"a") and (1,"b").
     */
    public static class ListItem {
        public int index;
        public String text;

        public ListItem(int index, String text) {
            this.index = index;
            this.text = text;
        }

        public int getIndex() {
            return index;
        }

        public String getText2() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Holds every option until createDialog reads it. A null text field keeps its section hidden.
     * A maxWidth or maxHeight of 0 or less leaves the computed limit unchanged. A windowStyle of
     * -1 lets applyWindowStyle pick the blur level from the show mode.
     */
    public static class DialogParams {
        public String title;
        public CharSequence message;
        public ListAdapter adapter;
        public String positiveText;
        public String negativeText;
        public String neutralText;
        public String checkboxText;
        /**
         * A null value shows only the checkbox text, without the box or the toggling row. Once the
         * dialog exists, the box's change listener writes each toggle back here, so buildResult
         * always sees the current state.
         */
        public Boolean checkboxChecked;
        public View customView;
        public boolean hasEditText;
        public OnItemClickListener itemClickListener;
        public OnItemLongClickListener itemLongClickListener;
        public ResultClickListener positiveListener;
        public OnClickListener negativeListener;
        public OnClickListener neutralListener;
        public OnDismissListener dismissListener;
        public OnCancelListener cancelListener;
        public Context context;
        public int maxWidth = 0;
        public int maxHeight = 0;
        public boolean checkboxRequired = false;
        public boolean cancelable = true;
        public boolean cancelOnTouchOutside = true;
        public int windowStyle = -1;
        public boolean centerTitle = false;
    }

    /**
     * selected is filled only when the adapter is a MultiChoiceAdapter, and edit only when edit
     * fields were added into a ViewGroup custom view. In every other case both stay null and
     * checked stays false.
     */
    public static class DialogResult {
        public boolean checked;
        public int[] selected;
        public String[] edit;

        public static DialogResult create() {
            return new DialogResult();
        }

        @Override
        public String toString() {
            return "Result{" +
                    "selected=" + Arrays.toString(selected) +
                    ", checked=" + checked +
                    ", edit=" + Arrays.toString(edit) +
                    '}';
        }
    }

    public interface ResultClickListener {
        void onResultClick(View view, DialogResult result);
    }

    public DialogParams params;
    /**
     * Set only when this builder itself turned off a host's gestures. Holding it weakly means the
     * builder does not keep the host alive, and onDismissed skips the re-enable if the host has
     * been collected.
     */
    public WeakReference<GestureHost> gestureHost = null;

    public Dialog dialog;
    public View contentView;
    /**
     * These three values are measured once, at construction. A builder created before the
     * activity's content view has been laid out therefore sizes its dialog from whatever that view
     * reported at that moment.
     */
    public final int contentHeight;
    public final int contentWidth;
    public final int statusBarHeight;

    /**
     * Runs the caller's dismiss listener first, then turns back on the gestures that
     * setupDismissListener turned off.
     */
    private void onDismissed(DialogInterface dialog) {
        if (params.dismissListener != null) {
            params.dismissListener.onDismiss(dialog);
        }
        GestureHost swipeLayout = gestureHost == null ? null : gestureHost.get();
        if (swipeLayout != null) {
            swipeLayout.setGestureEnabled(true);
        }
    }

    /**
     * The builder takes over a gesture host only when one exists and its gestures are on. A host
     * that someone else already disabled is left alone, so it is not wrongly re-enabled at
     * dismiss. Otherwise the caller's listener, possibly null, is installed directly and no
     * wrapper runs.
     */
    public final void setupDismissListener(Dialog dialog) {
        final DialogInterface.OnDismissListener dismissListener;
        GestureHost swipeLayout = ViewUtils.findSwipeLayout(params.context);
        if (swipeLayout != null && swipeLayout.isGestureEnabled()) {
            swipeLayout.setGestureEnabled(false);
            gestureHost = new WeakReference<>(swipeLayout);
            dismissListener = this::onDismissed;
        } else {
            gestureHost = null;
            dismissListener = params.dismissListener;
        }
        dialog.setOnDismissListener(dismissListener);
    }

    /**
     * Casts the context to Activity, so any other context type throws ClassCastException.
     * statusBarHeight is the content view's top edge on screen; for example, content starting 63
     * px down gives 63. Without a content view, screen size and the status bar inset are used
     * instead.
     */
    public DialogBuilder(Context context) {
        params = new DialogParams();
        params.context = context;
        View contentView = ((Activity) context).findViewById(android.R.id.content);
        if (contentView != null) {
            contentHeight = contentView.getHeight();
            contentWidth = contentView.getWidth();
            int[] location = new int[2];
            contentView.getLocationOnScreen(location);
            statusBarHeight = location[1];
        } else {
            contentHeight = ViewUtils.getScreenHeight(context);
            contentWidth = ViewUtils.getScreenWidth(context);
            statusBarHeight = ViewUtils.getStatusBarInset(context);
        }
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(int resId) {
        return setTitle(params.context.getString(resId));
    }

    public DialogBuilder setTitle(String title) {
        this.params.title = title;
        return this;
    }

    public DialogBuilder setMessage(int resId) {
        return setMessage(params.context.getString(resId));
    }

    public DialogBuilder setCustomView(View view) {
        this.params.customView = view;
        return this;
    }

    /**
     * Has the same effect as setTitle(int): it resolves the string and stores it as the title.
     */
    public DialogBuilder setTitle2(int resId) {
        this.params.title = params.context.getString(resId);
        return this;
    }

    public DialogBuilder setCheckbox(int resId, boolean checked) {
        this.params.checkboxText = params.context.getString(resId);
        this.params.checkboxChecked = checked;
        return this;
    }

    public DialogBuilder setCheckbox(String text, boolean checked) {
        this.params.checkboxText = text;
        this.params.checkboxChecked = checked;
        return this;
    }

    /**
     * Goes through the three-argument setItems, so the flag passed on to setAccentColor is false
     * and no long-click listener is set.
     */
    public DialogBuilder setItems2(String[] items, OnItemClickListener listener) {
        return setItems(items, listener, null);
    }

    public DialogBuilder setListItems(List<ListItem> items,
                                      OnItemClickListener listener) {
        return setListItems(items, listener, null);
    }

    public DialogBuilder setChoiceItems(int arrayId, int[] selectedPositions) {
        String[] items = params.context.getResources().getStringArray(arrayId);
        return setChoiceItems(items, selectedPositions);
    }

    /**
     * Passes true as the adapter's third argument, where every single-choice setter passes false.
     * createDialog installs an item click listener only when isMultiple() is false.
     */
    public DialogBuilder setChoiceItems(String[] items, int[] selectedPositions) {
        params.adapter = new MultiChoiceAdapter(Arrays.asList(items), selectedPositions, true);
        return this;
    }

    public DialogBuilder setSingleChoiceItems(int arrayId, int selectedPosition, OnItemClickListener listener) {
        String[] items = params.context.getResources().getStringArray(arrayId);
        return setSingleChoiceItems(items, selectedPosition, listener);
    }

    /**
     * The position is wrapped in a one-element array. Because the array has length 1, createDialog
     * scrolls the list so that item is at the top once the list is shown.
     */
    public DialogBuilder setSingleChoiceItems(String[] items, int selectedPosition) {
        params.adapter = new MultiChoiceAdapter(Arrays.asList(items), new int[]{selectedPosition}, false);
        return this;
    }

    public DialogBuilder setSingleChoiceItems(String[] items, int selectedPosition, OnItemClickListener listener) {
        params.adapter = new MultiChoiceAdapter(Arrays.asList(items), new int[]{selectedPosition}, false);
        params.itemClickListener = listener;
        return this;
    }

    /**
     * Uses ChoiceAdapter rather than MultiChoiceAdapter, so createDialog treats it as a plain
     * adapter: every tap runs the listener and dismisses. It still gets the scroll to the selected
     * row.
     */
    public DialogBuilder setChoiceListItems(String[] items, int selectedPosition, OnItemClickListener listener) {
        params.adapter = new ChoiceAdapter(Arrays.asList(items), new int[]{selectedPosition}, false);
        params.itemClickListener = listener;
        return this;
    }

    public DialogBuilder setCheckboxRequired(boolean required) {
        this.params.checkboxRequired = required;
        return this;
    }

    public DialogBuilder setNeutralButton(int resId, OnClickListener listener) {
        return setNeutralButton(params.context.getString(resId), listener);
    }

    public DialogBuilder setNeutralButton(String text, OnClickListener listener) {
        this.params.neutralText = text;
        this.params.neutralListener = listener;
        return this;
    }

    public DialogBuilder setNeutralButtonWithResult(int resId, ResultClickListener listener) {
        return setNeutralButton(params.context.getString(resId), listener);
    }

    /**
     * The result is built when the button is clicked, not when it is configured, so it reflects
     * the user's current edits and checkbox. A null listener still sets the text, and clicking
     * then just dismisses.
     */
    public DialogBuilder setNeutralButton(String text, ResultClickListener listener) {
        OnClickListener neutralListener = listener != null
                ? v -> listener.onResultClick(v, buildResult()) : null;
        return setNeutralButton(text, neutralListener);
    }

    public DialogBuilder setNegativeButton(int resId, OnClickListener listener) {
        return setNegativeButton(params.context.getString(resId), listener);
    }

    public DialogBuilder setNegativeButton(String text, OnClickListener listener) {
        this.params.negativeText = text;
        this.params.negativeListener = listener;
        return this;
    }

    /**
     * Like the neutral variant, this defers buildResult until the click, and a null listener
     * leaves a button that only dismisses.
     */
    public DialogBuilder setNegativeButtonWithResult(int resId, ResultClickListener listener) {
        OnClickListener negativeListener = listener != null
                ? v -> listener.onResultClick(v, buildResult()) : null;
        return setNegativeButton(resId, negativeListener);
    }

    public DialogBuilder setOnCancelListener(OnCancelListener listener) {
        this.params.cancelListener = listener;
        return this;
    }

    public DialogBuilder setOnDismissListener(OnDismissListener listener) {
        this.params.dismissListener = listener;
        return this;
    }

    public DialogBuilder setPositiveButton(int resId, ResultClickListener listener) {
        return setPositiveButton(params.context.getString(resId), listener);
    }

    public DialogBuilder setPositiveButton(String text, ResultClickListener listener) {
        this.params.positiveText = text;
        this.params.positiveListener = listener;
        return this;
    }

    public DialogBuilder setItems(String[] items, OnItemClickListener listener) {
        return setItems(items, true, listener, null);
    }

    public DialogBuilder setItems(String[] items, OnItemClickListener listener, OnItemLongClickListener listener2) {
        return setItems(items, false, listener, listener2);
    }

    /**
     * The boolean is passed to setListItems as isRoundColor and ends in setAccentColor.
     * setItems(items, listener) passes true, while the overload that takes a long-click listener
     * passes false.
     */
    public DialogBuilder setItems(String[] items, boolean reversed, OnItemClickListener listener, OnItemLongClickListener listener2) {
        List<ListItem> collect = new ArrayList<>();
        int i = 0;
        for (String item : items) {
            collect.add(new ListItem(i++, item));
        }
        return setListItems(collect, reversed, listener, listener2);
    }

    public DialogBuilder setListItems(List<ListItem> items,
                                      OnItemClickListener listener, OnItemLongClickListener listener2) {
        return setListItems(items, false, listener, listener2);
    }

    /**
     * The accent flag set here can later be forced to true by createDialog when a non-empty
     * message is present, but it is never cleared there.
     */
    public DialogBuilder setListItems(List<ListItem> items, boolean isRoundColor, OnItemClickListener listener, OnItemLongClickListener listener2) {
        ItemAdapter adapter = new ItemAdapter(params.context, items);
        adapter.setAccentColor(isRoundColor);
        params.adapter = adapter;
        params.itemClickListener = listener;
        params.itemLongClickListener = listener2;
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        this.params.message = message;
        return this;
    }

    public DialogBuilder setLoadingMessage(int resId) {
        return setLoadingMessage(params.context.getString(resId));
    }

    /**
     * A null or empty message leaves params untouched. Otherwise the progress row replaces any
     * existing customView, dropping edit fields added earlier. Calling addEditText afterwards
     * appends fields to this horizontal row, and buildResult skips the progress bar and text view.
     */
    public DialogBuilder setLoadingMessage(String message) {
        if (message != null && !message.isEmpty()) {
            LinearLayout linearLayout = new LinearLayout(params.context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(params.context);
            progressBar.setIndeterminate(false);
            progressBar.setIndeterminateDrawable(ResourceUtils.getDrawable(params.context, R.drawable.draw0018));
            TextView textView = new TextView(params.context);
            int vertical = ViewUtils.dpToPx(params.context, 4);
            int horizontal = ViewUtils.dpToPx(params.context, 16);
            ViewUtils.setPaddingCompat(linearLayout, horizontal, vertical, horizontal, vertical);
            ViewUtils.setPaddingCompat(progressBar, 0, 0, 0, 0);
            ViewUtils.setPaddingCompat(textView, horizontal, 0, 0, 0);
            TextViewCompat.setTextAppearance(textView, R.style.style0025);
            linearLayout.addView(progressBar);
            linearLayout.addView(textView);
            // The layout params are read only after addView, because LinearLayout assigns its own
            // LinearLayout.LayoutParams when a child without params is added; before that the cast
            // would not apply.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(layoutParams);
            textView.setText(message);
            this.params.customView = linearLayout;
        }
        return this;
    }

    /**
     * Called from addEditText as styleEditText(hint, title, ...), so the field's text comes from
     * the caller's hint argument and the grey hint from the caller's title argument.
     */
    private void styleEditText(String value, String hint, int lines, EditText editText) {
        editText.setText(value);
        editText.setHint(hint);
        editText.setMaxLines(lines);
        editText.setMinLines(lines);
        editText.setLines(lines);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        // Several lines get newline entry with no IME action. One line gets IME_ACTION_NEXT, so
        // the keyboard moves focus to the following field instead of inserting a newline.
        if (lines > 1) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        editText.setTextColor(ThemeDrawables.getTextColor(params.context));
        editText.setHintTextColor(ThemeDrawables.getIconColor(params.context));
        TextStyles.setTextSizePx(editText, ThemeDrawables.getSmallSize(params.context));
        editText.setGravity(Gravity.TOP);
        // Fields of up to three lines select all their text on focus; a four-line field, for
        // example, keeps the cursor where it is tapped.
        editText.setSelectAllOnFocus(lines <= 3);
        TextStyles.disableLocalePreferredLineHeight(editText);
    }

    public DialogBuilder addEditText(String hint, int titleResId, int lines) {
        return addEditText(-1, hint, params.context.getString(titleResId), lines);
    }

    public DialogBuilder addEditText(String hint, String title, int lines) {
        return addEditText(-1, hint, title, lines);
    }

    public DialogBuilder addEditText(int id, String hint, int titleResId, int lines) {
        return addEditText(id, hint, params.context.getString(titleResId), lines);
    }

    /**
     * Reuses customView when it is a ViewGroup, including the row built by setLoadingMessage;
     * otherwise a vertical LinearLayout replaces it, dropping any plain custom view. The one-line
     * title-less overloads pass id -1. Setting hasEditText tells show() to use wider width factors
     * and tells buildResult to gather field text.
     */
    public DialogBuilder addEditText(int id, String hint, String title, int lines) {
        this.params.hasEditText = true;
        ViewGroup parent;
        if (this.params.customView instanceof ViewGroup) {
            parent = (ViewGroup) this.params.customView;
        } else {
            LinearLayout layout = new LinearLayout(params.context);
            parent = layout;
            layout.setOrientation(LinearLayout.VERTICAL);
            this.params.customView = parent;
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. A multi-line field carries its own
        // background, padding and margins. A one-line field gets none of these, because its scroll
        // wrapper below supplies them.
        View editText = new ViewAnchor<>(new EditText(params.context),
                new FrameLayout.LayoutParams(-1, -2))
                .setId(id)
                .setWidth(lines == 1 ? -2 : -1)
                .setBackgroundRes(R.drawable.draw0016)
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, lines == 1 ? 0 : 8)
                .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, lines == 1 ? 0 : 12)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, lines == 1 ? 0 : 12)
                .apply(view -> styleEditText(hint, title, lines, (EditText) view))
                .getView();
        // A one-line field is wrapped in a horizontal scroller that fills the viewport, so long
        // text scrolls sideways. The wrapper, not the field, is what gets added to the parent,
        // which is why buildResult unwraps single-child groups.
        if (lines == 1) {
            View hScroll = new ViewAnchor<>(new HorizontalScrollView(params.context),
                    new FrameLayout.LayoutParams(-1, -2))
                    .setBackgroundRes(R.drawable.draw0016)
                    .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                    .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                    .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                    .apply(view -> {
                        HorizontalScrollView scrollView = (HorizontalScrollView) view;
                        scrollView.setFillViewport(true);
                        scrollView.setHorizontalScrollBarEnabled(false);
                        scrollView.setVerticalScrollBarEnabled(false);
                        ViewStyles.applyOverScrollMode(scrollView);
                    })
                    .getView();
            // The field's background is cleared so only the wrapper's background shows, avoiding
            // two stacked frames.
            editText.setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup) hScroll).addView(editText);
            editText = hScroll;
        }
        parent.addView(editText);
        return this;
    }

    /**
     * Searches the custom view tree. It returns null when there is no custom view or no match, and
     * fields added with id -1 cannot be found this way. A non-EditText view with the given id
     * would fail the implicit cast.
     */
    public EditText findEditText(int id) {
        return this.params.customView == null
                ? null : this.params.customView.findViewById(id);
    }

    /**
     * Only an ItemAdapter supports item replacement. Choice adapters or a missing adapter return
     * false and nothing changes.
     */
    public boolean updateItems(List<ListItem> items) {
        if (this.params.adapter instanceof ItemAdapter) {
            ((ItemAdapter) this.params.adapter).replaceItems(items);
            return true;
        }
        return false;
    }

    public DialogBuilder setMaxWidth(int pixels) {
        this.params.maxWidth = pixels;
        return this;
    }

    public DialogBuilder setStatusBarStyle(int style) {
        this.params.windowStyle = style;
        return this;
    }

    public DialogBuilder setCancelable2(boolean cancelable) {
        params.cancelable = cancelable;
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        params.cancelOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public DialogBuilder setTitleCentered(boolean centered) {
        this.params.centerTitle = centered;
        return this;
    }

    /**
     * Does nothing when the field or the consumer is missing. Because it searches the views built
     * so far, it must come after the matching addEditText call.
     */
    public DialogBuilder configureEditText(int id, EditTextConsumer consumer) {
        EditText edit = findEditText(id);
        if (edit != null && consumer != null) {
            consumer.accept(edit);
        }
        return this;
    }

    /**
     * With the default -1, a centred dialog gets blur level 1 and a drop-down gets level 2. Any
     * explicit style from setStatusBarStyle is used for both modes.
     */
    public final void applyWindowStyle(Window window, boolean dropDown) {
        if (params.windowStyle == -1) {
            BlurEffects.applyWindowBlur(window, dropDown ? 2 : 1);
        } else {
            BlurEffects.applyWindowBlur(window, params.windowStyle);
        }
    }

    /**
     * Width example at 3 px per dp on a 1080x2200 portrait phone: 1080-216 gives 864. In landscape
     * or on a tablet, a width above chars*60 dp is cut to (chars-1)*60 dp; for a 1600 px-wide
     * tablet without edit fields, 1384 exceeds 1080, so the width becomes 900. The max height is
     * 2200/7*4, which is 1256 with integer division.
     */
    public void show() {
        if (dialog == null && params != null) {
            boolean isTablet = ViewUtils.isTablet(params.context);
            int chars = params.hasEditText ? 8 : 6;
            int portraitWidth = Math.min(contentWidth, contentHeight) - ViewUtils.dpToPx(params.context, 72);
            int landscapeWidth = (isTablet || contentWidth > contentHeight) ? (portraitWidth > ViewUtils.dpToPx(params.context, chars * 60)
                    ? ViewUtils.dpToPx(params.context, (chars - 1) * 60) : portraitWidth) : portraitWidth;

            if (params.maxWidth > 0) {
                landscapeWidth = Math.min(landscapeWidth, params.maxWidth);
            }

            int maxHeight = contentHeight / 7 * 4;
            if (params.maxHeight > 0) {
                maxHeight = Math.min(maxHeight, params.maxHeight);
            }
            this.dialog = createDialog(landscapeWidth, maxHeight, false);
            this.dialog.setCancelable(params.cancelable);
            // Tapping outside cancels only when the dialog is cancelable at all, so
            // setCancelable2(false) also blocks outside taps.
            this.dialog.setCanceledOnTouchOutside(params.cancelable && params.cancelOnTouchOutside);
            // The dismiss listener must be set after the dialog exists. setupDismissListener may
            // disable the host's gestures right away, and onDismissed turns them back on.
            this.setupDismissListener(dialog);
            this.dialog.setOnCancelListener(params.cancelListener);

            if (this.dialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
                layoutParams.width = landscapeWidth;
                layoutParams.gravity = Gravity.CENTER;
                this.dialog.getWindow().setAttributes(layoutParams);
                if (DpadKeyHelper.isEligible(params.context)) {
                    SystemBarUtils.setFullScreen(this.dialog.getWindow(), true);
                }
                applyWindowStyle(this.dialog.getWindow(), false);
            }
        }
        // Runs even when the dialog was built earlier, so calling show again re-shows the existing
        // dialog.
        showDialog();
    }

    /**
     * By default the popup point is the anchor's right edge at its vertical middle, measured from
     * the anchor's top-left corner on screen.
     */
    public void showAsDropDown(View anchor) {
        if (anchor == null) {
            show();
        } else {
            showAsDropDown(anchor, anchor.getWidth(), anchor.getHeight() / 2);
        }
    }

    public void showAsDropDown(View anchor, int xOff, int yOff) {
        if (anchor == null) {
            show();
        } else {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            location[0] += xOff;
            location[1] += yOff;
            showAt(location[0], location[1]);
        }
    }

    /**
     * Width is the smaller of 240 dp and min(height, width)/7*chars. On a 1080x2200 screen at 3 px
     * per dp this gives 154*4 = 616 without edit fields, and min(720, 770) = 720 with them. Max
     * height is 3/5 of the content, which is 1320 here.
     */
    public void showAt(int x, int y) {
        if (dialog == null && params != null) {
            final int chars = params.hasEditText ? 5 : 4;
            final int minWidth = ViewUtils.dpToPx(params.context, 240);
            int landscapeWidth = Math.min(minWidth, Math.min(contentHeight, contentWidth) / 7 * chars);

            if (params.maxWidth > 0) {
                landscapeWidth = Math.min(landscapeWidth, params.maxWidth);
            }

            int maxHeight = contentHeight * 3 / 5;
            if (params.maxHeight > 0) {
                maxHeight = Math.min(maxHeight, params.maxHeight);
            }
            this.dialog = createDialog(landscapeWidth, maxHeight, true);

            Window window = this.dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(landscapeWidth, View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                decorView.measure(widthSpec, heightSpec);
                WindowManager.LayoutParams layoutParams;
                // Resize mode lets the window shrink when the keyboard opens for edit fields,
                // instead of the keyboard covering it.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                layoutParams = window.getAttributes();

                // A point in the right half becomes the window's right edge. Then x is pulled to
                // 12 dp from whichever edge it is within 10 px of. With width 616 on a 1080
                // screen, x=1000 becomes 384, and 384+616 stays below 1070.
                if (x > contentWidth >> 1) {
                    x = x - landscapeWidth;
                }
                if (x <= 10) {
                    x = ViewUtils.dpToPx(params.context, 12);
                } else if (x + landscapeWidth >= contentWidth - 10) {
                    x = contentWidth - landscapeWidth - ViewUtils.dpToPx(params.context, 12);
                }
                int g = Gravity.TOP;
                // A point in the lower half switches to bottom gravity, with y measured up from
                // the bottom. For example, content height 2200 and y 1800 give 400.
                if (y > contentHeight >> 1) {
                    y = contentHeight - y;
                    g = Gravity.BOTTOM;
                }
                // y comes from screen coordinates, which include the area above the content. For
                // top gravity the offset is removed. For bottom gravity it is added back: with a
                // 63 px offset and an anchor at screen y 1863, 2200-1863 = 337 plus 63 gives 400
                // from the content's bottom.
                if (statusBarHeight > 0) {
                    if (g == Gravity.BOTTOM) {
                        y += statusBarHeight;
                    } else {
                        y -= statusBarHeight;
                    }
                }
                // Compensate for system bar insets, which differ by status bar visibility and SDK level
                if (SystemBarUtils.isAtLeastQ) {
                    // On R and later, the current window insets decide the correction. With a
                    // visible status bar, the bottom inset is subtracted for bottom gravity and
                    // the top inset for top gravity. With a hidden status bar, only bottom gravity
                    // is corrected below VANILLA_ICE_CREAM, and only top gravity from it onward.
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.R) {
                        WindowManager manager = params.context.getSystemService(WindowManager.class);
                        if (manager != null) {
                            WindowInsets windowInsets = manager.getCurrentWindowMetrics().getWindowInsets();
                            boolean statusBarVisible = windowInsets.isVisible(WindowInsets.Type.statusBars());
                            Insets systemInset = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                            if (!statusBarVisible) {
                                if (sdk < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                                    if (sdk >= Build.VERSION_CODES.R && g == Gravity.BOTTOM) {
                                        y -= systemInset.bottom;
                                    }
                                } else if (g == Gravity.TOP) {
                                    y -= systemInset.top;
                                }
                            } else {
                                y -= g == Gravity.BOTTOM ? systemInset.bottom : systemInset.top;
                            }
                        }
                    }
                }
                // LEFT plus the chosen vertical gravity makes x count from the left and y from the
                // top or bottom. Clearing FLAG_DIM_BEHIND leaves the screen behind the popup
                // undimmed.
                layoutParams.gravity = Gravity.LEFT | g;
                layoutParams.x = x;
                layoutParams.y = y;
                layoutParams.width = landscapeWidth;
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layoutParams);
            }
            // Popups are always cancelable and close on outside taps, whatever setCancelable2 and
            // setCanceledOnTouchOutside stored.
            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            this.setupDismissListener(dialog);
            this.dialog.setOnCancelListener(params.cancelListener);
            if (DpadKeyHelper.isEligible(params.context)) {
                SystemBarUtils.setFullScreen(this.dialog.getWindow(), true);
            }
            applyWindowStyle(this.dialog.getWindow(), true);
        }
        showDialog();
    }

    /**
     * Inflates the layout against the content view only for its layout params, without attaching
     * it. Each section is revealed and wired only if its param is set, and the dialog is returned
     * unshown. A drop-down with list items uses the smaller title and message sizes.
     */
    public final Dialog createDialog(int dialogWidth, int dialogMaxHeight, boolean isDropDown) {
        Dialog dialog = new Dialog(params.context, R.style.style000f);
        ViewGroup root = (ViewGroup) ((Activity) params.context).findViewById(android.R.id.content);
        this.contentView = LayoutInflater.from(params.context).inflate(R.layout.layout0015, root, false);
        int IS_MULTI_SIZE = isDropDown && params.adapter != null && params.adapter.getCount() > 0 ? 1 : 0;
        if (params.title != null) {
            TextView titleView = contentView.findViewById(R.id.id00e4);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(params.title);
            if (IS_MULTI_SIZE != 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ResourceUtils.getDimen(params.context, R.dimen.dimen0024));
            }
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            if (params.centerTitle) {
                titleView.setGravity(Gravity.CENTER);
            }
            // setLines(1) fixes the title to one line, and the following setMaxLines(2) raises
            // only the maximum, so the title takes one or two lines.
            titleView.setLines(1);
            titleView.setMaxLines(2);
        }
        if (params.message != null) {
            TextView messageView = contentView.findViewById(R.id.id00d8);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(params.message);
            // The message's direct parent must be a View, since it is cast and given a vertical
            // fading edge that shows the message continues when it scrolls.
            View scrollView = (View) messageView.getParent();
            scrollView.setHorizontalFadingEdgeEnabled(false);
            scrollView.setVerticalFadingEdgeEnabled(true);
            messageView.setFadingEdgeLength(ViewUtils.dpToPx(params.context, 12));
            if (IS_MULTI_SIZE != 0) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(params.context, R.dimen.dimen0025));
            }
            // The message is measured at the dialog width. The limit is the max height, or a third
            // of it when the list has items: 1256 becomes 418, so a 600 px message gets a 418 px
            // scrolling box. A message that fits, with no list and no custom view, gets a 76 dp
            // minimum height.
            int messageH = ViewUtils.measureHeight(messageView, dialogWidth);
            int maxH = dialogMaxHeight;
            if (params.adapter != null && params.adapter.getCount() != 0) {
                maxH /= 3;
            }
            if (maxH > 0 && messageH > maxH) {
                ViewGroup.LayoutParams lp = contentView.findViewById(R.id.id009c).getLayoutParams();
                lp.height = maxH;
            } else if (params.adapter == null && params.customView == null) {
                messageView.setMinHeight(ViewUtils.dpToPx(params.context, 76));
            }
            // Only SpannableString gets link movement, so its clickable spans respond to taps.
            // Other CharSequence types, including other Spanned classes, keep the default.
            if (params.message instanceof SpannableString) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (params.centerTitle) {
                messageView.setGravity(Gravity.CENTER);
            }
        }
        // An adapter with zero items leaves the list hidden, and the row-height estimate below
        // never runs, so getView(0) is never called on an empty adapter.
        if (params.adapter != null && params.adapter.getCount() > 0) {
            ListAdapter adapter = params.adapter;
            ListView listView = contentView.findViewById(R.id.id0082);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            // With a message present the list container is capped at two thirds of the limit,
            // complementing the one third the message may take.
            int maxHeight = params.message != null ? dialogMaxHeight * 2 / 3 : dialogMaxHeight;
            ((MaxHeightLayout) listView.getParent()).setMaxHeight(maxHeight);
            listView.setVisibility(View.VISIBLE);
            listView.setSelector(R.drawable.draw000f);

            // The multi-choice adapter wires the list itself. A click listener that runs the
            // caller's listener and dismisses is passed only for single-choice with a listener; in
            // other cases null is passed.
            if (adapter instanceof MultiChoiceAdapter) {
                MultiChoiceAdapter multiChoiceAdapter = (MultiChoiceAdapter) adapter;
                int[] selectedPositions = multiChoiceAdapter.getSelectedPositions();
                if (selectedPositions.length == 1) {
                    int selected = selectedPositions[0];
                    // The scroll is posted so it runs after the list has been attached and laid
                    // out; before layout there are no row positions to scroll to.
                    listView.post(() -> listView.smoothScrollToPositionFromTop(selected, 0));
                }
                OnItemClickListener clickListener = !multiChoiceAdapter.isMultiple()
                        && params.itemClickListener != null ? (parent, view, position, id) -> {
                            if (params.itemClickListener != null) {
                                params.itemClickListener.onItemClick(parent, view, position, id);
                            }
                            dismiss();
                        } : null;
                multiChoiceAdapter.setupListView(listView, clickListener, params.itemLongClickListener);
            } else {
                listView.setAdapter(adapter);
                // The ItemAdapter flags are only ever turned on here: accent when a non-empty
                // message exists, and centred text when the title is centred.
                if (params.adapter instanceof ItemAdapter) {
                    if (!TextUtils.isEmpty(params.message)) {
                        ((ItemAdapter) params.adapter).setAccentColor(true);
                    }
                    if (params.centerTitle) {
                        ((ItemAdapter) params.adapter).setCenterText(true);
                    }
                }
                if (params.adapter instanceof ChoiceAdapter) {
                    int[] selectedPositions = ((ChoiceAdapter) params.adapter).getSelectedPositions();
                    if (selectedPositions.length == 1) {
                        int selected = selectedPositions[0];
                        listView.post(() -> listView.smoothScrollToPositionFromTop(selected, 0));
                    }
                }
                // For plain adapters every tap dismisses the dialog, even without a listener. A
                // long click is consumed only when the listener returns true.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    if (params.itemClickListener != null) {
                        params.itemClickListener.onItemClick(parent, view, position, id);
                    }
                    dismiss();
                });
                listView.setOnItemLongClickListener((parent, view, position, id) -> params.itemLongClickListener != null
                        && params.itemLongClickListener.onItemLongClick(parent, view, position, id));
            }

            // List height is estimated from row 0, which is measured unbounded if it has no size
            // yet. With 144 px rows and 10 items, 1440 exceeds 1256, so the list is fixed at 1256.
            // This check uses the full limit, while the container cap above may be lower.
            View itemView = adapter.getView(0, null, listView);
            int listViewCount = adapter.getCount();
            int itemHeight = itemView.getMeasuredHeight();
            if (itemHeight == 0) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                itemView.measure(widthSpec, heightSpec);
                itemHeight = itemView.getMeasuredHeight();
            }
            if (itemHeight * listViewCount > dialogMaxHeight) {
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                lp.height = dialogMaxHeight;
            }
        }
        // The custom view is added as a child here, and a view can have only one parent; this
        // works because a builder creates its dialog at most once.
        if (params.customView != null) {
            FrameLayout frameLayout = contentView.findViewById(R.id.id004f);
            frameLayout.setVisibility(View.VISIBLE);
            frameLayout.addView(params.customView);
        }
        // The text row appears whenever text is set. The box and row toggling appear only when
        // checkboxChecked is non-null, which both setCheckbox overloads always ensure.
        if (params.checkboxText != null) {
            TextView checkboxTextView = contentView.findViewById(R.id.id00d4);
            checkboxTextView.setVisibility(View.VISIBLE);
            checkboxTextView.setText(params.checkboxText);
            if (params.checkboxChecked != null) {
                CheckBox checkBox = contentView.findViewById(R.id.id0031);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(params.checkboxChecked == Boolean.TRUE);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                        DialogBuilder.this.params.checkboxChecked = isChecked);
                View row = contentView.findViewById(R.id.id007f);
                row.setClickable(true);
                row.setFocusable(true);
                // Tapping anywhere on the row flips the box, which in turn updates params through
                // the change listener above.
                row.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
            }
        }
        if (params.positiveText != null) {
            TextView positiveButton = contentView.findViewById(R.id.id00c5);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(params.positiveText);
            // If a checked box is required and it is unchecked, both the box and its text shake
            // and the dialog stays open. Otherwise the listener gets the result and the dialog
            // dismisses.
            positiveButton.setOnClickListener(v -> {
                DialogResult result = buildResult();
                if (params.checkboxRequired && !result.checked) {
                    ViewUtils.shakeHorizontally(contentView.findViewById(R.id.id0031));
                    ViewUtils.shakeHorizontally(contentView.findViewById(R.id.id00d4));
                } else {
                    if (params.positiveListener != null) {
                        params.positiveListener.onResultClick(v, result);
                    }
                    dismiss();
                }
            });
        }

        if (params.neutralText != null) {
            TextView neutralButton = contentView.findViewById(R.id.id00c3);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(params.neutralText);
            // Neutral and negative buttons always dismiss after their listener runs. The
            // result-based variants have already built their result inside the listener, so it
            // reflects the state before dismissal.
            neutralButton.setOnClickListener(v -> {
                if (params.neutralListener != null) {
                    params.neutralListener.onClick(v);
                }
                dismiss();
            });
        }

        if (params.negativeText != null) {
            TextView negativeButton = contentView.findViewById(R.id.id00c4);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(params.negativeText);
            negativeButton.setOnClickListener(v -> {
                if (params.negativeListener != null) {
                    params.negativeListener.onClick(v);
                }
                dismiss();
            });
        }

        // The typeface is applied after all sections are filled, so it reaches every text view,
        // including those inside the custom view.
        TextStyles.applyTypefaceRecursive(contentView);
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Does nothing before the dialog exists. Dismissing runs the listener installed by
     * setupDismissListener, which may re-enable a gesture host.
     */
    public void dismiss() {
        if (this.dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Collects the result from live views, so it reflects the state at call time.
     */
    public final DialogResult buildResult() {
        DialogResult result = DialogResult.create();
        if (params.adapter instanceof MultiChoiceAdapter) {
            result.selected = ((MultiChoiceAdapter) params.adapter).getSelectedPositions();
        }
        // Children that are not edit fields, such as a loading row's progress bar, are skipped,
        // and the array is trimmed with copyOf. Three children holding two fields give an edit
        // array of length 2, in view order.
        if (params.hasEditText && params.customView instanceof ViewGroup) {
            ViewGroup cv = (ViewGroup) params.customView;
            String[] non = new String[cv.getChildCount()];
            int index = 0;
            for (int k = 0; k < non.length; ++k) {
                View child = cv.getChildAt(k);
                // Single-line fields are wrapped in a HorizontalScrollView
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    child = ((ViewGroup) child).getChildAt(0);
                }
                if (child instanceof EditText) {
                    Editable editable = ((EditText) child).getText();
                    // Metric-affecting spans are removed from the field's own Editable, not from a
                    // copy, so the visible text also loses them before toString reads it.
                    MetricAffectingSpan[] spans = editable.getSpans(0, editable.length(), MetricAffectingSpan.class);
                    for (CharacterStyle span : spans) {
                        editable.removeSpan(span);
                    }
                    non[index++] = editable.toString();
                }
            }
            result.edit = Arrays.copyOf(non, index);
        }
        // A null checkbox state, meaning no checkbox was configured, reports false.
        result.checked = Boolean.TRUE == params.checkboxChecked;
        return result;
    }

    /**
     * Nothing is shown when no dialog was built, or when FragmentUtils reports the visible
     * fragment as unavailable; in that case the dialog stays built but hidden.
     */
    public final void showDialog() {
        if (dialog == null) {
            return;
        }
        Fragment fragment = FragmentUtils.findVisibleFragment(params.context);
        if (fragment != null && FragmentUtils.isUnavailable(fragment)) {
            return;
        }
        dialog.show();
    }

    /**
     * Reports false before the dialog exists as well as after it is dismissed.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The consumer receives a View rather than an EditText, so callers cast it themselves.
     */
    public interface EditTextConsumer {
        void accept(View view);
    }
}
