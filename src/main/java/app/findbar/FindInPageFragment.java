/*
 * Shows a FindBarView inside GravityFragment's positioned container. It forwards query edits and
 * button taps to a FindListener and shows the match counter it is given. The query is restored
 * from the "TEXT" argument, or else from a BundleCache entry that is written with a 180-second
 * expiry when the view is destroyed. The listener is cleared on view destruction, so a recreated
 * view needs setListener again.
 */
package app.findbar;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.cache.BundleCache;
import app.ui.util.ResourceUtils;

import java.util.Locale;

import mark.viz.gp.R;

public class FindInPageFragment extends GravityFragment {
    public static final String TAG = FindInPageFragment.class.getSimpleName();
    public FindListener listener;
    public EditText inputField;
    public TextView counterView;

    /**
     * The listener is read again on each call, so the anonymous TextWatcher sees a listener set
     * after onViewCreated.
     */
    @Nullable
    public static FindListener getListener(FindInPageFragment self) {
        return self.listener;
    }

    private void onPrevClicked(View v) {
        if (this.listener != null) {
            this.listener.onNavigate(false);
        }
    }

    private void onNextClicked(View v) {
        if (this.listener != null) {
            this.listener.onNavigate(true);
        }
    }

    private void onCloseClicked(View v) {
        if (this.listener != null) {
            this.listener.onClose(true);
        }
    }

    /**
     * The text is saved before the listener is cleared. onClose(false) marks teardown, as opposed
     * to the close button's onClose(true).
     */
    @Override
    public void onDestroyView() {
        saveSearchText();

        if (this.listener != null) {
            this.listener.onClose(false);
            this.listener = null;
        }

        super.onDestroyView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new FindBarView(requireContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ResourceUtils.getDimen(requireContext(), R.dimen.dimen0001)
        );

        content.setLayoutParams(params);
        // Making the bar clickable stops taps on its empty areas from reaching views underneath.
        content.setClickable(true);
        content.setFocusable(false);

        if (Build.VERSION.SDK_INT >= 16) {
            content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        return content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The children are found by FindBarView's static ids, so createContentView must return a
        // FindBarView.
        inputField = view.findViewById(FindBarView.inputId);
        counterView = view.findViewById(FindBarView.counterId);
        ImageView prevBtn = view.findViewById(FindBarView.prevId);
        ImageView nextBtn = view.findViewById(FindBarView.nextId);
        ImageView closeBtn = view.findViewById(FindBarView.closeId);

        inputField.requestFocus();
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (getListener(FindInPageFragment.this) != null) {
                    getListener(FindInPageFragment.this).onTextChanged2(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence src, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence src, int start, int before, int count) {
            }
        });

        prevBtn.setOnClickListener(this::onPrevClicked);
        nextBtn.setOnClickListener(this::onNextClicked);
        closeBtn.setOnClickListener(this::onCloseClicked);

        // Restoring after the watcher is attached makes setText fire afterTextChanged, so an
        // existing listener searches the restored query at once.
        restoreSearchText();
    }

    /**
     * A non-empty "TEXT" argument wins over the cache. An empty or missing value in both sources
     * leaves the field untouched.
     */
    public final void restoreSearchText() {
        if (inputField == null) {
            return;
        }

        String argText = null;
        Bundle extrasBundle = getArguments();

        if (extrasBundle != null && !TextUtils.isEmpty(argText = extrasBundle.getString("TEXT", null))) {
            inputField.setText(argText);
            return;
        }

        Bundle cached = BundleCache.getInstance().get("FIND_CACHE");
        if (cached == null) {
            return;
        }

        argText = cached.getString("CACHED_TEXT", "");
        if (argText.isEmpty()) {
            return;
        }

        inputField.setText(argText);
    }

    /**
     * The text is stored even when empty, and restoreSearchText then skips that empty value.
     */
    public final void saveSearchText() {
        if (this.inputField == null) {
            return;
        }

        BundleCache.newBuilder()
            .setKey("FIND_CACHE")
            .setExpirySeconds(180)
            .putString("CACHED_TEXT", this.inputField.getText().toString())
            .commit();
    }

    /**
     * Pushing the current text at once lets a listener attached after the view exists start
     * searching without waiting for an edit.
     */
    public void setListener(FindListener listener) {
        this.listener = listener;

        if (listener != null && this.inputField != null) {
            listener.onTextChanged2(this.inputField.getText().toString());
        }
    }

    /**
     * Partial results before counting finishes are ignored. The counter hides when the query is
     * empty or activeMatch is -1. For example, activeMatch 0 of 5 shows "1/5", while with zero
     * total matches activeMatch shows as is, so 0 gives "0/0".
     */
    public void updateCounter(int activeMatch, int totalMatches, boolean isDoneCounting) {
        if (this.inputField == null) {
            return;
        } else if (!isDoneCounting) {
            return;
        }

        boolean shouldHide = this.inputField.getText().length() == 0 || activeMatch == -1;
        this.counterView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);

        if (!shouldHide) {

            int display = totalMatches > 0 ?
                activeMatch + 1 :
                activeMatch;

            this.counterView.setText(String.format(Locale.ROOT, "%1$s/%2$s",
                display, totalMatches
            ));
        }
    }

    /**
     * onClose receives true from the close button and false when the view is being destroyed.
     */
    public interface FindListener {
        void onNavigate(boolean forward);

        void onTextChanged2(String text);

        void onClose(boolean success);
    }
}
