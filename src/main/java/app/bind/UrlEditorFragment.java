/*
 * Builds a single EditText page seeded from its "text" and "selection" arguments and hands the
 * edit back to the parent fragment manager as the "resultUrl" fragment result. Two paths can send
 * that result: submit, which pops the page first and marks it as go, and onDestroyView, which
 * sends it unmarked when the page is removed without a submit. The resultSent flag lets only the
 * first of them send, so one page visit yields one result.
 */
package app.bind;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import app.cache.PerViewClickListener;
import app.progress.TopBar;
import app.theme.ThemeDrawables;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;

import mark.viz.gp.R;

/**
 * Full-page editor for the address text, opened by SearchBarFragment. Leaving the page sends the
 * edited text and its selection back under "resultUrl"; the go button and the keyboard's go key
 * send it with "resultGo" set, so the caller submits it.
 */
public class UrlEditorFragment extends BaseListFragment {

    /**
     * Null until createContentView runs; submit and onDestroyView check it before they build a
     * result from it.
     */
    public EditText editText;
    /**
     * Set before either path sends, so a submit followed by the view's teardown delivers one
     * result, not two.
     */
    public boolean resultSent;

    /**
     * The selection is {start, end}; createContentView clamps both ends to the text length before
     * applying them.
     */
    public static Bundle createArguments(String text, int[] selection) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putIntArray("selection", selection);
        return args;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        editText = new EditText(requireContext());
        editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        int padding = ViewUtils.dpToPx(requireContext(), 16.0f);
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackground(null);
        editText.setGravity(Gravity.TOP | Gravity.START);
        // A single logical line (no line breaks can be typed) that wraps on screen, so the go key
        // stays on the keyboard.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(Integer.MAX_VALUE);
        editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getSmallSize(requireContext()));
        editText.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        TextStyles.refreshTypeface(editText);

        // Arguments may be absent and the text may be null; either way the editor starts empty.
        Bundle args = getArguments();
        String text = args == null ? null : args.getString("text");
        editText.setText(text == null ? "" : text);
        int length = editText.getText().length();
        int[] selection = args == null ? null : args.getIntArray("selection");
        // Only a two-element array with non-negative ends is used, each end clamped to the length:
        // {5, 40} on a 12-character text selects 5 to 12. Anything else puts the cursor after the
        // last character.
        if (selection != null && selection.length == 2 && selection[0] >= 0 && selection[1] >= 0) {
            editText.setSelection(Math.min(selection[0], length), Math.min(selection[1], length));
        } else {
            editText.setSelection(length);
        }
        // Returning true consumes the go action, so it is not handled a second time; every other
        // action is left to the default handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submit();
                return true;
            }
            return false;
        });
        // Posted so that the keyboard request runs after this view has been returned and attached
        // to the window.
        editText.post(() -> KeyboardUtils.showKeyboard(editText));
        return editText;
    }

    @Override
    public void configureHeader(TopBar topBar) {
        MenuItemHelper.setupItemFromResource(topBar, R.string.str02c4);
        // The header's go item takes the same submit path as the keyboard's go key.
        topBar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                        ThemeDrawables.getIcon(requireContext(), R.drawable.draw004e, R.string.str0337),
                        getString(R.string.str02c4)),
                new PerViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        submit();
                    }
                });
    }

    /**
     * The page closes first, so the caller, on top again, can close itself when it submits.
     */
    public final void submit() {
        // A second call, or a call before the view exists, does nothing.
        if (resultSent || editText == null) {
            return;
        }
        KeyboardUtils.hideKeyboard(editText);
        FragmentManager manager = getParentFragmentManager();
        // The result is built before the pop while editText still holds the text and selection.
        // resultSent is set before popBackStackImmediate because that pop tears the view down at
        // once, and onDestroyView would otherwise send its own result with go false.
        Bundle result = buildResult(true);
        resultSent = true;
        manager.popBackStackImmediate();
        manager.setFragmentResult("resultUrl", result);
    }

    public final Bundle buildResult(boolean go) {
        Bundle result = new Bundle();
        result.putString("resultUrl", editText.getText().toString());
        result.putBoolean("resultGo", go);
        result.putIntArray("resultSelection", new int[]{editText.getSelectionStart(), editText.getSelectionEnd()});
        return result;
    }

    /**
     * Leaving the page any other way (back) hands the text back without submitting it.
     */
    @Override
    public void onDestroyView() {
        // isRemoving is false when the view goes away while the fragment itself stays, for example
        // on a configuration change, so no result is sent then.
        if (isRemoving() && !resultSent && editText != null) {
            resultSent = true;
            getParentFragmentManager().setFragmentResult("resultUrl", buildResult(false));
        }
        // The keyboard is hidden on every teardown, whether or not a result was sent.
        KeyboardUtils.hideKeyboard(editText);
        super.onDestroyView();
    }
}
