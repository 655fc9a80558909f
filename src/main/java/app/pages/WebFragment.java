/*
 * Loads one URL, passed in under the arguments "url" and "title", into a WebView built in code
 * together with a thin progress bar and a bottom OK button. createContentView creates the views
 * and wraps the bar in a ProgressAnimator. onViewCreated then wires the clients that feed that
 * animator and the toolbar captured in configureHeader. A back callback steps through WebView
 * history first and otherwise disables itself and re-sends back to the activity. With no URL the
 * fragment pops itself at once. The WebView is paused and resumed with the fragment and destroyed
 * with its view.
 */
package app.pages;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.anchor.ViewAnchor;
import app.browser.url.UrlHelper;
import app.progress.ProgressAnimator;
import app.progress.TopBar;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.webview.util.WebViewHelper;

import mark.viz.gp.R;

public class WebFragment extends BaseListFragment {
    /**
     * Created in createContentView and set to null in onDestroyView, so code that runs later must
     * check it for null.
     */
    public WebView webView;
    public ProgressAnimator progressBar;
    public TopBar toolbar;

    /**
     * These keys must match the ones onViewCreated reads.
     */
    public static Bundle buildArguments(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        return bundle;
    }

    /**
     * Enabled from the start, but it is registered only when a URL is present.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Disabling first keeps the dispatcher from routing this back press into the same
                // callback again, so the press reaches the next handler.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // destroy frees the WebView's resources, and the null lets backCallback fall through
            // to a normal back press.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        WebViewHelper.pauseWebView(webView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewHelper.resumeWebView(webView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = (getArguments() == null) ? null : getArguments().getString("url");
        if (url != null && !url.isEmpty()) {
            // Tied to the view lifecycle owner, so the callback is removed automatically when this
            // view is destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Chrome progress runs from 0 to 100, which matches the bar's maximum of 100.
                    progressBar.setProgress2(newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    toolbar.setTitle(title);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Forcing 100 here fills the bar even when the last progress event reported
                    // less.
                    progressBar.setProgress2(100);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    super.onPageStarted(view, url, icon);
                    // Each new page, redirects included, resets the bar to 0.
                    progressBar.setProgress2(0);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The URL is read from the request when getUrl() returns one, and a null URL
                    // falls through to the default handling.
                    String url = (Build.VERSION.SDK_INT >= 21 || request != null) && request.getUrl() != null ? request.getUrl().toString() : null;
                    // Links that are neither web URLs nor file URIs return true, so the WebView
                    // stays on the current page instead of navigating.
                    if (url != null && (!UrlHelper.instance.isWebUrl(url) && !UrlHelper.instance.isFileUri(url))) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // This String overload applies the same filter for platform versions that call
                // this variant instead of the request one.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!UrlHelper.instance.isWebUrl(url) && !UrlHelper.instance.isFileUri(url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            WebViewHelper.configureWebView(webView);
            WebSettings settings = webView.getSettings();
            // -1 is WebSettings.LOAD_DEFAULT, the normal cache behaviour.
            settings.setCacheMode(-1);
            settings.setLoadWithOverviewMode(false);
            settings.setJavaScriptEnabled(true);
            // Scripts may run but cannot open windows by themselves.
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            ViewStyles.applyOverScrollMode(webView);
            webView.setHorizontalScrollBarEnabled(false);
            webView.loadUrl(url);
            // Arguments are non-null on this path, so the header text comes from the "title"
            // argument.
            String title = (getArguments() == null) ? getString(R.string.str03d0) : getArguments().getString("title");
            MenuItemHelper.setupItem(toolbar, title);
        } else {
            // Without a URL there is nothing to show, so the fragment removes itself from the back
            // stack synchronously.
            getParentFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // -1 is MATCH_PARENT; the bottom margin equals the close button's height, so page content
        // does not sit under the button.
        webView = new ViewAnchor<>(new WebView(requireContext()), new FrameLayout.LayoutParams(-1, -1))
                .setBottomMargin(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0052)).getView();
        // The bar is 2 dp high, and visibility 0 is View.VISIBLE.
        ProgressBar progress = new ViewAnchor<>(new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal),
                new FrameLayout.LayoutParams(-1, ViewUtils.dpToPx(requireContext(), 2.0F)))
                .setVisibility(0).apply(bar -> {
            bar.setProgress(0);
            bar.setMax(100);
            bar.setIndeterminate(false);
            bar.setProgressDrawable(ThemeDrawables.createTrackDrawable(bar.getContext()));
        }).getView();
        // The close button is pinned to the bottom and uses the same dimension as the WebView's
        // bottom margin.
        TextView closeBtn = new ViewAnchor<>(new TextView(requireContext()), new FrameLayout.LayoutParams(-1, ResourceUtils.getDimen(requireContext(), R.dimen.dimen0052), Gravity.BOTTOM))
                .setBackgroundRes(R.drawable.draw000f).apply(this::styleCloseButton).getView();
        FrameLayout layout = new ViewAnchor<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(-1, -1)).getView();
        // Children are drawn in the order they are added, so the progress bar and the button sit
        // on top of the WebView.
        layout.addView(webView);
        layout.addView(progress);
        layout.addView(closeBtn);
        // Assigned before onViewCreated runs, because the WebView callbacks there write progress
        // through it.
        progressBar = new ProgressAnimator(progress);
        return layout;
    }

    private void onCloseClicked(View view) {
        closePage();
    }

    private void styleCloseButton(TextView button) {
        button.setText(android.R.string.ok);
        button.setTextColor(ThemeDrawables.getBorderColor(requireContext()));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is given in raw pixels.
        button.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
        button.setOnClickListener(view -> onCloseClicked(view));
    }

    @Override
    public void configureHeader(TopBar bar) {
        super.configureHeader(bar);
        // Kept so the chrome client and MenuItemHelper can set the header title later.
        toolbar = bar;
    }

    public final void closePage() {
        // Disabling the callback first skips the WebView history, so closing leaves the page even
        // when it could still go back.
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }
}
