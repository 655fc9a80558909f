/*
 * A full-screen multi-line text editor that takes a title, initial text, hint and a monospace flag
 * as arguments, and hands the edited text back through the parent fragment manager under the key
 * "edit_text_result". createContentView and configureHeader must have run before onViewCreated,
 * because it fills editText and toolbar from the arguments and stores a hash of the starting text.
 * The toolbar's done item and the system back press both go through handleBack. A back press with
 * unchanged text closes without a result. A back press with changed text asks first. Done always
 * publishes the text.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;

import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.fastscroll.FastScrollScrollView;
import app.progress.TopBar;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.StringCodec;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class EditTextFragment extends BaseListFragment {
    /**
     * Created in createContentView; read by onViewCreated, onPause and handleBack.
     */
    public EditText editText;
    /**
     * Assigned in configureHeader so that onViewCreated can set the title from the arguments.
     */
    public TopBar toolbar;
    /**
     * Holds StringCodec.hashKey of the initial text rather than the text itself; handleBack
     * compares the hash of the current text against it.
     */
    public String originalText;

    /**
     * Enabled from the start, so every system back press while the view exists goes to
     * handleBack(true); close disables it before popping.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBack(true);
        }
    };

    /**
     * Null or empty strings and a false flag are left out of the bundle entirely. onViewCreated
     * then reads null for a missing string and false for the flag through getBoolean's default.
     */
    public static Bundle newArguments(String title, String text, String hint, boolean useMonospaceFont) {
        Bundle args = new Bundle();

        if (title != null && !title.isEmpty()) {
            args.putString("title", title);
        }

        if (text != null && !text.isEmpty()) {
            args.putString("text", text);
        }

        if (hint != null && !hint.isEmpty()) {
            args.putString("placeholder", hint);
        }

        if (useMonospaceFont) {
            args.putBoolean("code", true);
        }

        return args;
    }

    /**
     * Positive button of the unsaved-changes dialog. handleBack(false) with changed text publishes
     * the edited text as the result and then closes.
     */
    private void onDiscardConfirmed(View view, DialogBuilder.DialogResult result) {
        handleBack(false);
    }

    /**
     * Neutral button of that dialog: it closes with no result, leaving the edit unpublished.
     */
    private void onCancelClicked(View view) {
        close();
    }

    /**
     * Done item added in configureHeader. With fromBackPress false, handleBack publishes the text
     * whether or not it changed.
     */
    private void onDoneClicked(View view) {
        handleBack(false);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard so it doesn't stay up once the editor is paused; the null check
        // covers a view that was never built.
        if (editText != null) {
            KeyboardUtils.hideKeyboard(editText);
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered against the view lifecycle owner, so the callback is removed when the view is
        // destroyed and added again if the view is recreated.
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backCallback);

        Bundle args = getArguments();

        boolean useMonospaceFont = false;

        if (args != null) {
            String title = args.getString("title");
            toolbar.setTitle(title);

            String text = args.getString("text");
            String hint = args.getString("placeholder");

            editText.setText(text);
            editText.setHint(hint);

            // Hash of the text exactly as set, so an untouched editor compares equal in
            // handleBack.
            originalText = StringCodec.hashKey(text);
            useMonospaceFont = args.getBoolean("code", false);
        } else {
            originalText = "";
        }

        ViewStyles.setTextDirection(editText, useMonospaceFont);

        // For code, NO_SUGGESTIONS is ORed into the input type set in createContentView, which
        // keeps the text class and multi-line bits; the typeface also switches to monospace.
        if (useMonospaceFont) {
            editText.setInputType(
                    editText.getInputType()
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            editText.setTypeface(Typeface.MONOSPACE);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        Context context = requireContext();

        // Full width with wrapping height, a transparent background and 16 dp padding on each
        // side.
        editText =
                new ViewAnchor<>(
                        new EditText(context),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                )
                        .setBackgroundColor(Color.TRANSPARENT)
                        .setPaddingVertical(ViewUtils.dpToPx(context, 16.0F))
                        .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.0F))
                        .apply(view -> {
                            TextStyles.disableLocalePreferredLineHeight(view);

                            // setImportantForAutofill exists only from API 26 (O), hence the
                            // version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                view.setImportantForAutofill(
                                        View.IMPORTANT_FOR_AUTOFILL_NO
                                );
                            }

                            view.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            );

                            view.setTextColor(
                                    ThemeUtils.resolveThemeData(
                                            context,
                                            R.attr.attr0027
                                    )
                            );

                            view.setHintTextColor(
                                    ThemeUtils.resolveThemeData(
                                            context,
                                            R.attr.attr0028
                                    )
                            );

                            // The size is applied as raw pixels.
                            view.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    ThemeDrawables.getSmallSize(context)
                            );

                            // Keeps text at the top once fillViewport stretches the field taller
                            // than its content.
                            view.setGravity(Gravity.TOP);
                        })
                        .getView();

        ScrollView scrollView =
                new ViewAnchor<>(
                        new FastScrollScrollView(context),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        )
                )
                        .apply(view -> {
                            // Stretches the EditText to at least the scroll view's height, so the
                            // empty area below short text still belongs to the field.
                            view.setFillViewport(true);
                            ViewStyles.applyOverScrollMode(view);
                            ViewStyles.applyFastScroll(view);
                        })
                        .getView();

        scrollView.addView(editText);

        return scrollView;
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);

        MenuItemHelper.setupItem(
                topBar,
                getString(R.string.str03d0)
        );

        // Item id 1 is the done action; tapping it goes to onDoneClicked.
        topBar.addMenuItem(
                new TopBar.TopBarItem(
                        1,
                        1,
                        null,
                        getString(R.string.str002e)
                ),
                this::onDoneClicked
        );

        toolbar = topBar;
    }

    public final void close() {
        // Disabled first, so back presses during the pop are not routed into handleBack again.
        backCallback.setEnabled(false);
        getParentFragmentManager().popBackStackImmediate();
    }

    public final void handleBack(boolean fromBackPress) {
        // When fromBackPress is false, both branches publish updatedText and close, so the hash
        // check matters only for back presses.
        String updatedText = editText.getText().toString();

        // Unchanged text closes without asking
        if (StringCodec.hashKey(updatedText).equals(originalText)) {
            if (!fromBackPress) {
                Bundle result = new Bundle();
                result.putString("text", updatedText);

                getParentFragmentManager().setFragmentResult(
                        "edit_text_result",
                        result
                );
            }

            close();
        } else {
            // A back press with edits opens a confirmation dialog instead of closing; the choice
            // made there decides whether the text is published.
            if (fromBackPress) {
                DialogBuilder
                        .create(requireContext())
                        .setTitle2(R.string.str00f9)
                        .setMessage(R.string.str020e)
                        .setPositiveButton(
                                R.string.str002e,
                                this::onDiscardConfirmed
                        )
                        .setNeutralButton(
                                android.R.string.cancel,
                                this::onCancelClicked
                        )
                        .show();
            } else {
                Bundle result = new Bundle();
                result.putString("text", updatedText);

                getParentFragmentManager().setFragmentResult(
                        "edit_text_result",
                        result
                );

                close();
            }
        }
    }
}
