/*
 * Shows a live preview of the generated homepage in a scaled-down WebView that ignores touches,
 * with a radio-button tab strip that opens settings panels as child fragments. onViewCreated
 * builds the WebView, loads the URL from HomepageGenerator and observes four HomeViewModel
 * signals. A change signal regenerates and reloads the page, a refresh re-decodes the background,
 * a reset clears the WebView cache, and a reload closes the tab panel. The WebView background
 * stacks the user's image or a color under a black overlay, and the overlay's last alpha is kept
 * so unchanged settings do not rebuild it.
 */
package app.homepage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.cache.PerViewClickListener;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.homepage2.HomepageGenerator;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui.fragment.BaseListFragment;
import app.ui.prefs.BackgroundFragment;
import app.ui.prefs.EditSettingsFragment;
import app.ui.prefs.LogoFragment;
import app.ui.prefs.SliderSettingsFragment;
import app.ui.prefs.TextStyleFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.BitmapUtils;
import app.util2.MenuItemHelper;
import app.util2.SystemBarUtils;
import app.webview.util.WebViewHelper;
import inject.AppComponent2;

import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class HomeFragment extends BaseListFragment {

	public ReaderSettings settings;
	public HomeViewModel viewModel;
	public WebView webView;
	public FrameLayout webContainer;
	public FrameLayout tabPanel;
	public RadioGroup tabGroup;
	/**
	 * System bar colors captured by saveColors before this screen overrides them; restoreColors
	 * hands the same array back.
	 */
	public int[] savedColors;
	/**
	 * Id of the open tab, or -1 when the panel is closed; onViewCreated checks it on the new
	 * RadioGroup, where check(-1) clears the selection.
	 */
	public int selectedTabId = -1;
	/**
	 * Bottom layer of the WebView background, either the decoded image or a plain color; while
	 * null, applyBackgroundLayers falls back to a theme color.
	 */
	public Drawable backgroundDrawable;
	/**
	 * Overlay alpha last applied, 0 to 255 for opacities up to 100; -1 never matches a computed
	 * value, so it forces the next applyBackgroundLayers call to rebuild the layers.
	 */
	public int overlayAlpha = -1;
	/**
	 * Opaque dark gray shared by the top bar, the status bar and the content background.
	 */
	public final int baseColor = 0xFF222222;

	@Override
	public void configureHeader(TopBar topBar) {
		super.configureHeader(topBar);
		MenuItemHelper.setupItemFromResource(topBar, R.string.str02de);
		topBar.setBackgroundColor(baseColor);
		topBar.setContentColor(Color.WHITE);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.layout0011, container, false);
	}

	@Override
	public boolean wantsBottomInset() {
		return false;
	}

	/**
	 * No list is built here; the content area holds the WebView container and the tab panel
	 * instead.
	 */
	@Override
	public void setupRecycler() {}

	/**
	 * Runs at the end of the collapse animation and puts back the rounded-corner tab strip
	 * background that applyTabBackground replaced with a flat one while the panel was open.
	 */
	private void hideTabPanel() {
		ViewUtils.setBackground(tabGroup, new ShapeBuilder().setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d)).setRadiusXY(ThemeDrawables.getDefaultCornerRadius(requireContext()), 0).build());
		tabPanel.setVisibility(View.GONE);
	}

	private void showTabPanel() {
		tabPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Streams homepage.css from the files directory with a no-cache header so each page load reads
	 * the current file. If the file is missing it returns null, and the WebView then loads the
	 * request itself. Response headers are only set on API 21 and up, where setResponseHeaders
	 * exists.
	 */
	public final WebResourceResponse buildCssResponse() {
		WebResourceResponse response = null;
		try {
			response = new WebResourceResponse("text/css", "UTF-8", new BufferedInputStream(new FileInputStream(new File(requireContext().getFilesDir(), "homepage.css").getAbsolutePath())));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Map<String, String> headers = new HashMap<>();
				headers.put("Cache-Control", "no-cache");
				headers.put("Access-Control-Allow-Origin", "*");
				headers.put("Content-Type", "text/css");
				response.setResponseHeaders(headers);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Reapplies the background layers first, so overlay changes show at once, then regenerates the
	 * homepage and reloads when generation emits.
	 */
	public final void fetchHomepage() {
		applyBackgroundLayers();
		HomepageGenerator.loadHomepageUrl(requireContext())
			.observeOn(AndroidSchedulers.mainThread())
			.to(Observables.fromLiveData(getViewLifecycleOwner()))
			.subscribe(this::reloadWebView, Timber::e);
	}

	/**
	 * The emitted path is ignored; reload re-requests the URL already loaded in onViewCreated, and
	 * with LOAD_NO_CACHE it fetches fresh content.
	 */
	private void reloadWebView(String path) {
		webView.reload();
	}

	@SuppressLint({
		"SetJavaScriptEnabled",
		"ClickableViewAccessibility"
	})
	public final void setupWebView() {
		// Any earlier instance goes to WebViewHelper.destroyWebView before the field is replaced.
		if (webView != null) WebViewHelper.destroyWebView(webView);
		webView = new WebView(requireContext());
		webContainer.addView(webView);
		// Consuming every touch, along with the non-clickable and non-focusable flags below, makes
		// the preview display-only.
		webView.setOnTouchListener((touched, rawEvent) -> true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Shrinks the view and its background to 95% around its center, so the container's dark
		// background shows as a margin.
		webView.setScaleX(0.95f);
		webView.setScaleY(0.95f);
		webView.setClickable(false);
		webView.setFocusable(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) settings.setAllowFileAccessFromFileURLs(true);
		// The homepage stylesheet is served from the app's files directory
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// This request-based overload and the string-based one below both route the
				// stylesheet. Matching is by suffix, so a URL like ".../homepage.css?v=2" is not
				// intercepted and loads normally.
				if (request.getUrl().toString().endsWith("homepage.css")) {
					return buildCssResponse();
				}
				return null;
			}
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Older platforms call this overload; a null URL is passed through untouched.
				if (url == null) return null;
				else if (url.endsWith("homepage.css")) return buildCssResponse();
				return null;
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					// The rounded rectangle is rebuilt from the current size each time, and
					// clipToOutline below rounds both the page and its background layers.
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ResourceUtils.getDimen(requireContext(), R.dimen.dimen002b));
				}
			});
			webView.setClipToOutline(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to this fragment, so the same ViewModel and its signals survive configuration
		// changes.
		viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
		settings = AppComponent2.getReaderSettings();
		OptionFlags.getInstance().setSansSerif(true).setMonospace(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The system bar colors are saved before they are overridden, so that onDestroyView can restore them.
		saveColors();
		// Status bar matches the top bar, and the navigation bar takes the same theme color as the
		// tab strip.
		SystemBarUtils.setStatusBarColor(requireContext(), baseColor);
		int navigationColor = ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d);
		SystemBarUtils.setNavigationBarColor(requireContext(), navigationColor);
  	ViewUtils.setBackground(contentLayout, new ColorDrawable(baseColor));
		webContainer = view.findViewById(R.id.id0050);
		tabPanel = view.findViewById(R.id.id0051);
		tabGroup = view.findViewById(R.id.id0092);
		// Reselects the tab that was open before the view was recreated, because the field
		// outlives the view.
		tabGroup.check(selectedTabId);
		tabGroup.setClipToPadding(true);
		SystemBarUtils.applyPaddingToViews(contentLayout, null, tabGroup);
		// One rounded drawable instance is set on both the tab strip and the panel.
		Drawable safeBackground = new ShapeBuilder().setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d)).setRadiusXY(ThemeDrawables.getDefaultCornerRadius(requireContext()), 0).build();
		ViewUtils.setBackground(tabGroup, safeBackground);
		ViewUtils.setBackground(tabPanel, safeBackground);
		int childCount = tabGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton child = (RadioButton) tabGroup.getChildAt(i);
			TextStyles.refreshTypeface(child);
			// Tapping the open tab closes the panel and clears the check; any other tab opens its
			// panel. For example, with tab A open, tapping A passes -1, and tapping B switches to
			// B.
			child.setOnClickListener(new PerViewClickListener() {
				@Override
				public void onThrottledClick(View view) {
					if (selectedTabId == view.getId()) {
						selectTabById(-1);
						tabGroup.clearCheck();
					} else {
						selectTabById(view.getId());
						tabGroup.check(view.getId());
					}
				}
			});
		}
		setupWebView();
		// The first load uses loadUrl; later change signals go through fetchHomepage, which
		// reloads instead.
		HomepageGenerator.loadHomepageUrl(requireContext())
			.observeOn(AndroidSchedulers.mainThread())
			.to(Observables.fromLiveData(getViewLifecycleOwner()))
			.subscribe(this::loadUrl, Timber::e);
		viewModel.changes.observe(getViewLifecycleOwner(), this::onRefreshRequested);
		viewModel.refreshes.observe(getViewLifecycleOwner(), this::onBackgroundRefresh);
		viewModel.resets.observe(getViewLifecycleOwner(), this::onClearCacheRequested);
		viewModel.reloads.observe(getViewLifecycleOwner(), this::onTabReset);
		webView.post(this::updateBackground);
		// A cover path other than "about:home" shows the banner. Dismissing it stores
		// "about:home", so the banner stays hidden on later visits.
		if (!"about:home".equals(settings.getCoverPath())) {
			view.findViewById(R.id.id0080).setVisibility(View.VISIBLE);
			view.findViewById(R.id.id00db).setOnClickListener(new PerViewClickListener() {
				@Override
				public void onThrottledClick(View view) {
					View parent = getView();
					if (parent != null) {
						View progress = parent.findViewById(R.id.id0080);
						// Fades out and slides up 100 px over 240 ms, then becomes GONE so it no
						// longer takes layout space.
						ViewCompat.animate(progress).alpha(0.0f).translationY(-100.0f).setDuration(240).withEndAction(() -> {
							progress.setVisibility(View.GONE);
						}).start();
					}
					settings.setCoverPath("about:home");
					OptionFlags.getInstance().setHighlighted(true);
				}
			});
		} else view.findViewById(R.id.id0080).setVisibility(View.GONE);
	}

	private void loadUrl(String path) {
		webView.loadUrl(path);
	}

	private void onTabReset(Boolean refresh) {
		selectTabById(-1);
	}

	public final void saveColors() {
		savedColors = SystemBarUtils.getSystemBarColors(requireContext());
	}

	/**
	 * Passing -1 slides the panel down by its own height and hides it, and it clears the selection
	 * even when the panel is already hidden. The panel keeps that translation, so reopening
	 * animates it back to 0 and then flattens the tab strip corners. An id not in the mapping
	 * below leaves selectedTabId and the child fragment unchanged.
	 */
	public final void selectTabById(int tabId) {
	if (tabId == -1) {
		if (tabPanel.getVisibility() == View.VISIBLE)
			ViewCompat.animate(tabPanel).translationY(tabPanel.getHeight()).withEndAction(() -> {
				hideTabPanel();
			}).setDuration(200).setInterpolator(ThemeDrawables.getInterpolator()).start();
		selectedTabId = tabId;
		return;
	} if (tabPanel.getVisibility() == View.GONE) {
		ViewCompat.animate(tabPanel).translationY(0.0f).withStartAction(() -> showTabPanel()).withEndAction(() -> {
			applyTabBackground();
		}).setDuration(200).setInterpolator(ThemeDrawables.getInterpolator()).start();
	} Class fragmentClass = null;
		if (tabId == R.id.id0090) fragmentClass = LogoFragment.class;
		else if (tabId == R.id.id008e) fragmentClass = BackgroundFragment.class;
		else if (tabId == R.id.id008f) fragmentClass = TextStyleFragment.class;
		else if (tabId == R.id.id0091) fragmentClass = SliderSettingsFragment.class;
		else if (tabId == R.id.id008d) fragmentClass = EditSettingsFragment.class;
		if (fragmentClass == null) return;
		selectedTabId = tabId;
		// The class-based replace creates a new settings fragment in the panel container on each
		// selection.
		getChildFragmentManager().beginTransaction()
			.replace(R.id.id0051, fragmentClass, null, null)
			.commit();
	}

	private void applyTabBackground() {
		Drawable drawable = new ShapeBuilder()
			.setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d)).build();
		ViewUtils.setBackground(tabGroup, drawable);
	}

	private void onBackgroundRefresh(Void refresh) {
		updateBackground();
	}

	/**
	 * Passing false clears only the in-memory cache, not files on disk.
	 */
	private void onClearCacheRequested(Boolean signal) {
		webView.clearCache(false);
	}

	private void onRefreshRequested(Boolean signal) {
		fetchHomepage();
	}

	public final void updateBackground() {
		// The web view is created in onViewCreated and destroyed in onDestroy, so a post or signal that arrives
		// outside that window returns without doing anything.
		if (webView == null || webView.getParent() == null) return;
    // The profile name setting holds the background image path; if it is null, empty, or points to
    // no file, a color background is used instead.
    File file;
    String path = settings.getProfileName();
    if (path == null || path.isEmpty()) file = null;
    else file = new File(path);
    if ((file == null) || !file.exists()) {
    	int defaultColor = settings.getHomepageBackgroundColor();
    	// A stored color of -1 means none was chosen, so the theme color is used.
    	if (defaultColor == -1) defaultColor = ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001c);
      backgroundDrawable = new ColorDrawable(defaultColor);
      // Reset so applyBackgroundLayers rebuilds even when the overlay alpha is unchanged, because
      // the bottom layer has changed.
      overlayAlpha = -1;
    	applyBackgroundLayers();
    	return;
    }
		// The size is read on the main thread before the background work starts; updateBackground
		// is posted from onViewCreated so that layout has already given these values.
		int height = webView.getHeight();
		int width = webView.getWidth();
		// Decode the background image off the main thread, scaled to the web view
		Maybe.fromCallable(() -> {
			// Sampled to the WebView's size. A null bitmap makes the Maybe complete empty, so
			// applyBackground is skipped and the previous background stays.
			Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, width, height);
			return (bitmap != null)
				? new BitmapDrawable(bitmap)
				: null;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.to(Observables.fromLiveData(getViewLifecycleOwner()))
			.subscribe(this::applyBackground, Timber::e);
	}

	private void applyBackground(BitmapDrawable drawable) {
  	backgroundDrawable = drawable;
  	overlayAlpha = -1;
  	applyBackgroundLayers();
	}

	public final void applyBackgroundLayers() {
		if (webView == null) return;
		if (backgroundDrawable == null) {
			ViewCompat.setBackground(webView, new ColorDrawable(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001c)));
			return;
		}
		// Minimum dim is 128 over a light stored color and 64 otherwise. With a light color,
		// isAnimating true and opacity 20, the overlay is max(128, 51) = 128. With isAnimating
		// false it is 51.
		int bottomAlpha = ViewUtils.isLightColor(settings.getHomepageBackgroundColor())
			? 128
			: 64;
		// Dark overlay: the larger of the minimum dim (when enabled) and the configured percentage
		int overlayValue = Math.max((!settings.isAnimating()) ? 0 : bottomAlpha,
			(int) (viewModel.getBackgroundDesign().getOverlayOpacity() / 100.0f * 255.0f));
		// Change signals call this on every edit, so an unchanged overlay skips setting a new
		// LayerDrawable.
		if (overlayAlpha == overlayValue) return;
		overlayAlpha = overlayValue;
		Drawable[] array = new Drawable[] {
			backgroundDrawable,
			new ColorDrawable(Color.argb(overlayValue, 0, 0, 0))
		};
		LayerDrawable layerDrawable = new LayerDrawable(array);
		ViewCompat.setBackground(webView, layerDrawable);
	}

	@Override
	public void onPause() {
		// Forwards the lifecycle so page processing pauses and resumes with the fragment.
		if (webView != null) {
  		webView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (webView != null) {
  		webView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The WebView is detached before being destroyed, and the field is cleared so late posts
		// and signals return early in updateBackground and applyBackgroundLayers.
		OptionFlags.getInstance().setSansSerif(true);
		webContainer.removeAllViews();
    WebViewHelper.destroyWebView(webView);
    webView = null;
		super.onDestroy();
	}

	public final void restoreColors() {
		SystemBarUtils.setSystemBarColors(requireContext(), savedColors);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		restoreColors();
	}
}
