/*
 * Shows a URL from its arguments in a WebView inside a dialog, with an OK bar along the bottom
 * that dismisses it. Back first walks the page history and dismisses only when there is nowhere to
 * go back, reaching backCallback both from the activity's dispatcher and from the dialog's key
 * listener. Link loads inside the page are allowed only for web and file URLs. The WebView is
 * resumed and paused with the fragment and destroyed with its view, and on each resume the window
 * is centred, sized to the screen and made to ignore outside touches.
 */
package app.ui.settings;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.ui2.WidthLimitedDialogFragment;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.webview.util.WebViewHelper;
import app.browser.url.UrlHelper;
import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import mark.viz.gp.R;

/**
 * 网页弹窗
 */
public class WebDialogFragment extends WidthLimitedDialogFragment {
    public WebView webView;

    /**
     * Packs the URL and title under the keys "url" and "title"; onViewCreated reads the URL back
     * under "url".
     */
    public static Bundle createArguments(String url, String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        return args;
    }

    public static WebDialogFragment newInstance(String url, String title) {
        Bundle args = createArguments(url, title);
        WebDialogFragment dialog = new WebDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new ViewAnchor<>(new WebView(requireContext()), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                .setAllMargins(1, 0, 14, 0, 48)
                .getView();
        // Kept in a field so the lifecycle callbacks and backCallback can reach the same WebView.
        this.webView = webView;

        // A 48 dp bar pinned to the bottom of the frame that closes the dialog when tapped.
        TextView btnClose = new ViewAnchor<>(new TextView(requireContext()), new FrameLayout.LayoutParams(MATCH_PARENT, ViewUtils.dpToPx(requireContext(), 48), Gravity.BOTTOM))
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000f))
                .apply(this::styleCloseButton)
                .getView();

        FrameLayout frameLayout = new ViewAnchor<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                .getView();
        frameLayout.addView(webView);
        // Added after the WebView so it is drawn on top of it.
        frameLayout.addView(btnClose);
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        // Destroyed with the view and the field cleared, so backCallback's null check treats any
        // later Back as having no page to go back to.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private void styleCloseButton(TextView btnClose) {
        btnClose.setText(android.R.string.ok);
        btnClose.setTextColor(ThemeDrawables.getBorderColor(requireContext()));
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTypeface(Typeface.DEFAULT_BOLD);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(requireContext()));
        btnClose.setOnClickListener(this::dismissOnClick);
    }

    @Override
    public void onPause() {
        WebViewHelper.pauseWebView(webView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        final WebView webView = this.webView;
        WebViewHelper.resumeWebView(webView);
        // These dialog settings are applied again on every resume; without a dialog there is
        // nothing to configure.
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Touches outside do nothing, but Back can still close the dialog once backCallback is
        // disabled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // The dialog's own window gets the Back key, not the activity's dispatcher, so Back is
        // handed to backCallback here to walk the page history first.
        dialog.setOnKeyListener(this::onDialogKey);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is the smaller of 95% of the screen's shorter side and 400 dp; e.g. a 1080 px side
        // at density 2.625 gives 1026 px against 1050 px, so 1026 px is used.
        params.width = Math.min((int) (ViewUtils.getScreenMinSize(requireContext()) * 0.95), ViewUtils.dpToPx(requireContext(), 400));
        params.height = MATCH_PARENT;
        window.setAttributes(params);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing or empty URL closes the dialog before any callback or WebView setup is done.
        final String url = getArguments() == null ? null : getArguments().getString("url");
        if (url == null || url.isEmpty()) {
            dismiss();
            return;
        }
        // Registered with the view lifecycle owner, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the link, so any URL that is neither a
            // web nor a file URL is refused; the rest go to the default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只放行网页地址和文件地址
                return (!UrlHelper.instance.isWebUrl(url)
                        && !UrlHelper.instance.isFileUri(url))
                        || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // When the request carries no URL, uri is null and the decision falls through to
                // the default handling.
                final String uri = (Build.VERSION.SDK_INT < 21 && request == null) || request.getUrl() == null ? null : request.getUrl().toString();
                return (uri != null && !UrlHelper.instance.isWebUrl(uri) && !UrlHelper.instance.isFileUri(uri)) || super.shouldOverrideUrlLoading(view, request);
            }
        });
        WebViewHelper.configureWebView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(false);
        // These follow configureWebView, so for the same options these values are the ones left in
        // effect.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        ViewStyles.applyOverScrollMode(webView);
        webView.setHorizontalScrollBarEnabled(false);
        webView.loadUrl(url);
    }

    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Each Back steps one page back in the WebView history; only on the first page is the
            // callback disabled and the dialog dismissed.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Disabled first so this callback stops intercepting Back while the dialog is
                // going away.
                setEnabled(false);
                dismiss();
            }
        }
    };

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Non-Back keys, and Back once the callback is disabled, are left to the dialog's default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !backCallback.isEnabled()) {
            return false;
        }
        // Both key-down and key-up are consumed, but the action runs only on key-up, so one press
        // moves back one page.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            backCallback.handleOnBackPressed();
        }
        return true;
    }

    private void dismissOnClick(View v) {
        dismiss();
    }
}
