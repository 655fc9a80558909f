/*
 * Builds a search and address bar screen in code: a toolbar with an engine button, a scrollable
 * text input, and clear, options and go buttons, with a suggestion list shown above or below it
 * depending on the floating flag in the arguments. Typed text passes through a debounced stream
 * into the suggestion loader, and the returned lists fill the shared suggestions list that the
 * adapter displays. Submitting by Enter, the go button or a suggestion tap pops this fragment off
 * the back stack and posts the text as an "input" fragment result to the parent fragment manager.
 * A click on the root layout also leaves, but first caches the unsent text for a short time. The
 * options button stacks a URL editor fragment whose result is fed back into the input, and focus
 * is blocked here while that editor is shown.
 */
package app.bind;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.data.model.HistoryItem;
import app.flags.BitFlags;
import app.flags.ReaderSettings;
import app.storage.sync.SearchEngine;
import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionLoader;
import app.pages.PackageUtils;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.fragment.FragmentAttachListener;
import app.ui.fragment.ReloadableFragment;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.ui.theme.TextStyles;
import app.util2.KeyboardUtils;
import app.util2.SearchEngines;
import app.util2.SystemBarUtils;
import app.util2.ViewStyles;
import app.browser.url.UrlUtils;
import app.anchor.ViewAnchor;
import app.cache.BundleCache;
import app.dialog.DialogBuilder;
import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class SearchBarFragment extends ReloadableFragment implements FragmentAttachListener {

   /**
    * Pairs with requestCount: showSuggestions compares the two to tell the first result list for
    * new input from later lists for the same input.
    */
   public int lastSeenRequestCount = 0;
   /**
    * Incremented in fetchSuggestions once for each debounced text value that reaches switchMap.
    */
   public int requestCount = 0;
   public RelativeLayout rootLayout;
   public LinearLayout toolbarLayout;
   public RecyclerView suggestionList;
   public View suggestionBackground;
   public ImageView engineButton;
   public ImageView clearButton;
   public ImageView optionsButton;
   public ImageView goButton;
   public EditText urlInput;
   public SingleLayoutAdapter<SearchSuggestion> suggestionAdapter;
   public String originalUrl;
   /**
    * Passed to the adapter at construction, so every clear or addAll on it must be followed by
    * notifyDataSetChanged for the screen to match.
    */
   public final List<SearchSuggestion> suggestions = new ArrayList<>();
   /**
    * When false, submitInput drops a submission that equals originalUrl. It is set when a page
    * title seeds the input or when a different engine is picked.
    */
   public boolean inputChanged = false;
   public SuggestionLoader suggestionProvider;
   public ReaderSettings tabSession;
   public List<HistoryItem> historyItems = null;
   /**
    * Set when the first result for new input was empty and the old list stayed on screen;
    * showSuggestions then clears before adding any later list.
    */
   public boolean keptOldList = false;
   /**
    * Bit 0x1 is the floating layout, 0x2 applies the caller's color, and 0x4 enables rounded
    * corners; bits are read from the "uiflags" argument in onCreateView.
    */
   public final BitFlags uiFlags = new BitFlags(0);
   /**
    * Starts true to match the empty suggestions list, so the first non-empty result changes it and
    * redraws the background.
    */
   public boolean emptyState = true;

   /**
    * May be called before onCreate, while suggestionProvider is still null. The list is kept in
    * historyItems and handed to the provider in onCreate.
    */
   public void setHistory(final List<HistoryItem> history) {
      this.historyItems = history;
      if (suggestionProvider != null) {
         suggestionProvider.setBrowserHistory(history);
      }
   }

   /**
    * Passes tabSession's getTopPadding value as the provider mode. It runs at creation and again
    * after an engine change.
    */
   public final void refreshSuggestionSource() {
      suggestionProvider.setMode(tabSession.getTopPadding());
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The injector call comes first because the next lines use suggestionProvider, which nothing
      // else in this class assigns.
      AppComponent2.get(requireContext()).inject(this);
      suggestionProvider.setBrowserHistory(historyItems);
      refreshSuggestionSource();
   }

   /**
    * Packs the three booleans into one int under "uiflags". For example, overlayEnabled true,
    * fullView false and compressLayout true give 0x1 | 0x4 = 0x5. "incognito" is written only when
    * externalTrigger is true, and a missing key reads as false in initView.
    */
   public static Bundle buildArguments(String title, String url, String keyword, boolean overlayEnabled, boolean fullView, @ColorInt int themeColor, boolean compressLayout, boolean externalTrigger) {
      Bundle result = new Bundle();
      int opacity = overlayEnabled ? 0x1 : 0x0;
      opacity |= (fullView ? 0x2 : 0x0);
      opacity |= (compressLayout ? 0x4 : 0x0);
      result.putInt("uiflags", opacity);
      result.putString("keyword", keyword);
      result.putString("title", title);
      result.putString("url", url);
      result.putInt("bg", themeColor);
      if (externalTrigger) {
         result.putBoolean("incognito", true);
      }
      return result;
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      Bundle args = getArguments();
      // uiFlags must be set here, before any view is built, because both layout choices below and
      // initView read it.
      this.uiFlags.setFlags(args == null ? 0 : args.getInt("uiflags", 0));
      boolean floatingEnabled = this.uiFlags.hasFlags(0x1);
      int iconSize = ResourceUtils.getDimen(requireContext(), R.dimen.dimen0054);
      int padding = ResourceUtils.getDimen(requireContext(), R.dimen.dimen0053);
      // The root fills its parent and carries the cancel label, since a click on it leaves the
      // screen in onBarClicked.
      rootLayout = new ViewAnchor<>(new RelativeLayout(requireContext()), new ViewGroup.LayoutParams(-1, -1)).setContentDescription(getString(android.R.string.cancel)).getView();
      toolbarLayout = new ViewAnchor<>(new LinearLayout(requireContext()), new RelativeLayout.LayoutParams(-1, -2)).setId(View.generateViewId()).setCenter(floatingEnabled ? 1 : 128).apply(linearLayout -> linearLayout.setOrientation(LinearLayout.HORIZONTAL)).getView();
      engineButton = new ViewAnchor<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(iconSize, iconSize)).setId(View.generateViewId()).setPadding(padding).setBackgroundRes(R.drawable.draw0010).apply(imageView -> styleBackButton(imageView)).getView();
      clearButton = new ViewAnchor<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(iconSize, iconSize)).setId(View.generateViewId()).setPadding(padding).setBackgroundRes(R.drawable.draw0010).apply(imageView -> styleClearButton(imageView)).getView();
      optionsButton = new ViewAnchor<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(iconSize, iconSize)).setId(View.generateViewId()).setPadding(padding).setBackgroundRes(R.drawable.draw0010).apply(imageView -> styleOptionsButton(imageView)).getView();
      goButton = new ViewAnchor<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(iconSize, iconSize)).setId(View.generateViewId()).setPadding(padding).setBackgroundRes(R.drawable.draw0010).apply(imageView -> styleSearchButton(imageView)).getView();
      // Width 0 with weight 1 makes the scroller take whatever toolbar width the four fixed-size
      // icons leave, and the input inside it can scroll sideways when the text is long.
      HorizontalScrollView buttonScroll = new ViewAnchor<>(new HorizontalScrollView(requireContext()), new LinearLayout.LayoutParams(0, iconSize)).setWeight(1.0f).apply(horizontalScrollView -> configureScrollView(horizontalScrollView)).getView();
      urlInput = new ViewAnchor<>(new EditText(requireContext()), new FrameLayout.LayoutParams(-2, iconSize)).setBackgroundColor(0).setGravity(16).apply(editText -> configureUrlInput(editText)).getView();
      // The rule verb and the zero margins depend on floating, so the list is anchored to the
      // toolbar on one side or the other.
      suggestionList = new ViewAnchor<>(new RecyclerView(requireContext()), new RelativeLayout.LayoutParams(-1, -2)).setBackgroundColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001c)).setRules(floatingEnabled ? 32 : 64, toolbarLayout.getId()).setAllMargins(1, 0, floatingEnabled ? 0 : 72, 0, floatingEnabled ? 72 : 0).apply(recyclerView -> configureList(floatingEnabled, recyclerView)).getView();
      suggestionBackground = new ViewAnchor<>(new View(requireContext()), new RelativeLayout.LayoutParams(-1, -2)).setRules(16, toolbarLayout.getId()).setRules(128, toolbarLayout.getId()).setBackgroundColor(app.ui.theme.ThemeDrawables.getThemeAccentColor(requireContext())).getView();
      toolbarLayout.addView(engineButton);
      buttonScroll.addView(urlInput);
      toolbarLayout.addView(buttonScroll);
      toolbarLayout.addView(clearButton);
      toolbarLayout.addView(optionsButton);
      toolbarLayout.addView(goButton);
      // Children added later draw on top, so the toolbar is added last and sits above the list and
      // the background view.
      rootLayout.addView(suggestionBackground);
      rootLayout.addView(suggestionList);
      rootLayout.addView(toolbarLayout);
      return rootLayout;
   }

   /**
    * Create and run the flow handling search suggestions as input changes
    */
   public final void setupSuggestionStream() {
      // clear-button visibility is updated on every keystroke, before the 200 ms debounce.
      // switchMap drops a pending load when newer text arrives, results are delivered on the main
      // thread, and the subscription is bound to the view lifecycle. Errors are only logged, which
      // ends the stream.
      TextViewObservables.textChanges(urlInput).doOnNext(charSequence -> updateClearVisibility(charSequence)).debounce(200L, TimeUnit.MILLISECONDS).switchMap(charSequence -> fetchSuggestions(charSequence)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(results -> showSuggestions(results), Timber::e);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      // initView must run before the stream starts, because the stream subscribes to urlInput and
      // its results go to the adapter that initView creates.
      super.onViewCreated(view, savedInstanceState);
      initView(view);
      setupSuggestionStream();
   }

   /**
    * Applies window insets to the layout on API 21 and above
    */
   public final void setupInsets() {
      // Below API 21 no listener is installed and the layout keeps its default padding.
      if (Build.VERSION.SDK_INT < 21) {
         return;
      }
      ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, windowInsets) -> applyWindowInsets(view, windowInsets));
   }

   public final void initView(@NonNull View view) {
      // An empty Bundle stands in for missing arguments, so the getters below return their
      // defaults instead of failing on null.
      Bundle bundle = getArguments() == null ? new Bundle() : getArguments();
      boolean floating = uiFlags.hasFlags(1);
      int accentColor = bundle.getInt("bg", 0);
      boolean applyColors = uiFlags.hasFlags(2);
      // The anonymous adapter reads the floating flag and the input field from the enclosing
      // fragment, so it is rebuilt for each view.
      suggestionAdapter = new SingleLayoutAdapter<SearchSuggestion>(ViewFactory.layoutResType(R.layout.layout001c), suggestions) {
         @Override
         public void onViewCreated(@NonNull View view) {
            super.onViewCreated(view);
            ((ImageView) view.findViewById(R.id.id0067)).setImageDrawable(ThemeDrawables.getIcon(view.getContext(), R.drawable.draw0047, R.string.str0333));
            TextView titleView = view.findViewById(R.id.id00e1);
            TextView urlView = view.findViewById(R.id.id00e2);
            ViewStyles.setFadingEdge(titleView);
            ViewStyles.setFadingEdge(urlView);
            ViewStyles.setTextDirectionRtl(titleView);
            ViewStyles.setTextDirectionRtl(urlView);
            TextStyles.refreshTypeface(titleView);
            TextStyles.refreshTypeface(urlView);
         }

         @Override
         public void bindItem(@NonNull ItemViewHolder holder, @NonNull SearchSuggestion item, int position) {
            // Title and URL are cut to 256 characters, and each row is hidden when its source text
            // is empty, so a suggestion with only a URL shows a single line.
            holder.setText2(R.id.id00e1, StringUtils.truncate(item.getTitle(), 256));
            holder.setText2(R.id.id00e2, StringUtils.truncate(item.getUrl(), 256));
            holder.setVisible(R.id.id00e1, !TextUtils.isEmpty(item.getTitle()));
            holder.setVisible(R.id.id00e2, !TextUtils.isEmpty(item.getUrl()));
            int iDraw;
            int iStr;
            // The suggestion type selects the row icon. Types 8 and 32 share one icon, and any
            // type not listed here falls back to the default icon.
            switch (item.getType()) {
               case 1:
                  iDraw = R.drawable.draw003f;
                  iStr = R.string.str0332;
                  break;
               case 2:
                  iDraw = R.drawable.draw0027;
                  iStr = R.string.str032a;
                  break;
               case 4:
                  iDraw = R.drawable.draw009c;
                  iStr = R.string.str0378;
                  break;
               case 8:
               case 32:
                  iDraw = R.drawable.draw0052;
                  iStr = R.string.str0338;
                  break;
               default:
                  iDraw = R.drawable.draw008a;
                  iStr = R.string.str0373;
                  break;
            }
            holder.setImageDrawable2(R.id.id0078, ThemeDrawables.getIcon(SearchBarFragment.this.requireContext(), iDraw, iStr));
            // floating is fixed for the fragment, so recycled rows never need the rotation reset.
            if (!floating) {
               holder.findView(R.id.id0067).setRotation(-90.0f);
            }
            // The fill icon copies the suggestion text into the input for editing instead of
            // submitting it.
            holder.findView(R.id.id0067).setOnClickListener(v -> fillUrlInput(item, v));
         }

         private void fillUrlInput(SearchSuggestion item, View v) {
            String value = item.getDisplayText();
            // Null or empty display text leaves the input unchanged. Otherwise the caret moves to
            // the end of the new text.
            if (value != null && !value.isEmpty()) {
               urlInput.setText(value);
               urlInput.setSelection(value.length());
            }
         }
      };
      suggestionList.setAdapter(suggestionAdapter);
      suggestionAdapter.setClickListener((v, p) -> onSuggestionClicked(v, p));
      suggestionAdapter.setLongClickListener((v, p) -> onSuggestionLongClick(v, p));
      String pageTitle = bundle.getString("title", "");
      // originalUrl must be set before restoreCachedInput, which compares the cached entry against
      // it.
      originalUrl = resolveDisplayUrl(bundle.getString("url", ""), bundle.getString("keyword", ""), pageTitle);
      String value = restoreCachedInput();
      if (bundle.getBoolean("incognito", false)) {
         // Adds an extra option bit to the current IME options. On API 26 and above, personalized
         // learning is also turned off for this input.
         int options = urlInput.getImeOptions() | 0x80000;
         if (Build.VERSION.SDK_INT >= 26) {
            options = options | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
         }
         urlInput.setImeOptions(options);
      }
      // Cached text wins over originalUrl when both exist. Setting the text also feeds the first
      // value into the suggestion stream started later.
      urlInput.setText(value == null || value.isEmpty() ? originalUrl : value);
      urlInput.setOnKeyListener((v, k, e) -> onKeyPressed(v, k, e));
      // Syncs the clear button with the starting text, because the stream only updates it after it
      // subscribes.
      clearButton.setVisibility(urlInput.length() == 0 ? View.GONE : View.VISIBLE);
      clearButton.setOnClickListener(v -> onClearClicked(v));
      engineButton.setOnClickListener(v -> showEngineChooser(v));
      goButton.setOnClickListener(v -> onGoClicked(v));
      optionsButton.setOnClickListener(v -> onOptionsClicked(v));
      view.setOnClickListener(v -> onBarClicked(v));
      if (applyColors) {
         // Icon and text colors are chosen by the accent's lightness: a light accent gets darker
         // resources, and a dark accent gets white.
         boolean lightTheme = ViewUtils.isLightColor(accentColor);
         @ColorInt int themeColor = ResourceUtils.getColor(requireContext(), lightTheme ? R.color.color001f : android.R.color.white);
         ViewUtils.tintAll(ResourceUtils.getColor(requireContext(), lightTheme ? R.color.color0017 : android.R.color.white), engineButton, clearButton, optionsButton, goButton);
         urlInput.setTextColor(themeColor);
         urlInput.setHintTextColor(themeColor);
         suggestionBackground.setBackgroundColor(accentColor);
      } else {
         updateBackground();
      }
      int radius = ResourceUtils.getDimen(requireContext(), R.dimen.dimen002b);
      // Only the list's outer side is rounded. Floating gives radii (0, 0, r, r) and docked gives
      // (r, r, 0, 0).
      Drawable listBg = new ShapeBuilder().setColor(app.ui.theme.ThemeDrawables.getThemeAccentColor(requireContext())).setCornerRadii(floating ? 0 : radius, floating ? 0 : radius, floating ? radius : 0, floating ? radius : 0).build();
      ViewUtils.setBackground(suggestionList, listBg);
      // Root corners are rounded only when flag 0x4 is set; otherwise menuRadius is 0 and every
      // corner stays square.
      int menuRadius = uiFlags.hasFlags(4) ? radius : 0;
      Drawable menuBg = new ShapeBuilder().setColor(ResourceUtils.getColor(requireContext(), R.color.color0026)).setFocusedColor(0x70808080).setCornerRadii(floating ? menuRadius : 0, floating ? menuRadius : 0, floating ? 0 : menuRadius, floating ? 0 : menuRadius).build();
      ViewUtils.setBackground(rootLayout, menuBg);
      // Posted so the keyboard request runs after the input is attached and laid out.
      urlInput.post(() -> showKeyboard());
      setupInsets();
   }

   /**
    * Priority is title, then keywords, then a non-internal URL, and otherwise the empty string.
    * For a URL, a keyword is extracted using the template that onEngineSelected stores through
    * setFontFamilyName; if nothing is extracted, the normalized URL is shown instead.
    */
   public final String resolveDisplayUrl(String url, String keywords, String title) {
      if (!TextUtils.isEmpty(title)) {
         // A title is not the address itself, so inputChanged is set and a submission of that text
         // is still sent.
         inputChanged = true;
         return title;
      }
      if (!TextUtils.isEmpty(keywords)) {
         return keywords;
      } else if (!TextUtils.isEmpty(url) && !PackageUtils.isInternalUrl(requireContext(), url)) {
         String searchTemplate = AppComponent2.getReaderSettings().getFontFamilyName();
         UrlUtils urlUtils = UrlUtils.INSTANCE;
         String recovered = urlUtils.extractKeyword(url, searchTemplate);
         if (TextUtils.isEmpty(recovered)) {
            return urlUtils.normalizeUrl(url);
         }
         return recovered;
      } else {
         return "";
      }
   }

   public final void updateBackground() {
      // Without flag 0x4 the background view keeps whatever was set earlier, either the accent
      // color or nothing.
      if (!uiFlags.hasFlags(4)) {
         return;
      }
      boolean empty = suggestions.isEmpty();
      boolean floating = uiFlags.hasFlags(1);
      int radius = ResourceUtils.getDimen(requireContext(), R.dimen.dimen002b);
      // The corners facing the list are squared only while the list has items. For example,
      // floating and non-empty gives radii (r, r, 0, 0), while empty gives r on all four.
      int radius2 = !floating && !empty ? 0 : radius;
      int radius3 = floating && !empty ? 0 : radius;
      Drawable listBg = new ShapeBuilder().setColor(app.ui.theme.ThemeDrawables.getThemeAccentColor(requireContext())).setCornerRadii(radius2, radius2, radius3, radius3).build();
      ViewUtils.setBackground(suggestionBackground, listBg);
   }

   /**
    * Handles the URL editor's reply. When resultGo is set, the text is submitted and the cache
    * cleared. Otherwise only the selection is restored, and it is posted so it runs after setText
    * has been applied.
    */
   private void onResultReceived(String key, Bundle result) {
      String newUrl = result.getString("resultUrl", null);
      boolean submitted = result.getBoolean("resultGo", false);
      int[] selection = result.getIntArray("resultSelection");
      if (newUrl != null) {
         urlInput.setText(newUrl);
         if (submitted) {
            cacheInput(null);
            submitInput(newUrl);
         } else {
            urlInput.post(() -> {
               restoreSelection(selection);
            });
         }
      }
      // The listener is removed even when no URL came back, so each openSearchPage call registers
      // a fresh one-shot listener.
      getParentFragmentManager().clearFragmentResultListener("resultUrl");
   }

   /**
    * Opens the URL editor and listens for the result it sends back
    */
   public final void openSearchPage() {
      // Passing this fragment as lifecycle owner means the result is delivered only while this
      // fragment is at least started.
      getParentFragmentManager().setFragmentResultListener("resultUrl", this, (key, result) -> onResultReceived(key, result));
      // The editor is added on top rather than replacing this fragment, and goes on the back
      // stack, so popping it returns here with this view intact.
      getParentFragmentManager().beginTransaction().setReorderingAllowed(true).setCustomAnimations(R.animator.anim0000, R.animator.anim000c, R.animator.anim000c, R.animator.anim0001).add(FragmentUtils.containerId, UrlEditorFragment.class, UrlEditorFragment.createArguments(urlInput.getText().toString(), new int[] { urlInput.getSelectionStart(), urlInput.getSelectionEnd() }), null).addToBackStack(null).commit();
   }

   /**
    * Return to the previous fragment.
    */
   public final void goBack() {
      // Pops synchronously, so code after the call, such as setFragmentResult in submitInput, runs
      // once the stack has changed.
      getParentFragmentManager().popBackStackImmediate();
   }

   private void onEngineSelected(final List<SearchEngine> engines, int fontSelection, AdapterView<?> adapter, View view, int position, long id) {
      SearchEngine selectedFont = engines.get(position);
      // fontSelection is the engine id captured when the dialog opened, so choosing the current
      // engine again changes nothing.
      if (selectedFont.getId() == fontSelection) {
         return;
      }
      // The search template is stored only for ids the engine list accepts, but the id itself is
      // stored in either case.
      if (SearchEngines.isValidEngineId(selectedFont.getId())) {
         tabSession.setFontFamilyName(selectedFont.getValue());
      }
      tabSession.setOpacity(selectedFont.getId());
      refreshSuggestionSource();
      // Marks the input as changed so that resubmitting the same text afterward runs again with
      // the new engine.
      inputChanged = true;
   }

   private void showKeyboard() {
      KeyboardUtils.showKeyboard(urlInput);
   }

   private void restoreSelection(int[] selection) {
      KeyboardUtils.showKeyboard(urlInput);
      // Expects a two-element {start, end} array. A null array, a different length, or start -1
      // puts the caret at the end of the text instead.
      if (selection != null && selection.length == 2 && selection[0] != -1) {
         urlInput.setSelection(selection[0], selection[1]);
      } else {
         urlInput.setSelection(urlInput.getText().length());
      }
   }

   public final void cacheInput(final String url) {
      // Null or empty input removes the cached entry, so the next opening starts from the page's
      // own text.
      if (url == null || url.isEmpty()) {
         BundleCache.getInstance().remove("URL_INPUT_CACHE");
         return;
      }
      // Stores the typed text under "title" and the page text under "url", valid for 180 seconds.
      // restoreCachedInput uses "url" to check that the entry belongs to the same page.
      BundleCache.newBuilder().setKey("URL_INPUT_CACHE").setExpirySeconds(180).putString("url", originalUrl).putString("title", url).commit();
   }

   public final String restoreCachedInput() {
      Bundle cached = BundleCache.getInstance().get("URL_INPUT_CACHE");
      if (cached == null) {
         return null;
      }
      String savedUrl = cached.getString("url");
      String savedTitle = cached.getString("title");
      // The entry is returned only when its saved url equals originalUrl, or when both are empty.
      // For example, text cached on one page is ignored when the bar opens on another page.
      if (!TextUtils.isEmpty(savedUrl) || !TextUtils.isEmpty(originalUrl)) {
         if (originalUrl == null || !originalUrl.equals(savedUrl)) {
            return null;
         }
      }
      return savedTitle;
   }

   public final void submitInput(@NonNull String input) {
      KeyboardUtils.hideKeyboard(urlInput);
      goBack();
      // Leaving happens first, so an unchanged submission still closes the bar; it just posts no
      // result.
      if (!inputChanged && originalUrl.equals(input)) {
         return;
      }
      // Sent text is kept as a recent query; a tab switch is not one.
      if (!input.startsWith("VIA-SWITCH-TAB:")) suggestionProvider.addToHistory(input);
      Bundle data = new Bundle();
      data.putString("input", input);
      // The result is posted on the parent fragment manager under "input", where the screen that
      // opened this bar can listen for it.
      getParentFragmentManager().setFragmentResult("input", data);
   }

   public final void showEngineChooser(View view) {
      KeyboardUtils.hideKeyboard(urlInput);
      final List<SearchEngine> engines = SearchEngines.getAllEngines(requireContext());
      int count = engines.size();
      final String[] fontLabels = new String[count];
      // Stays -1 when no engine id matches the stored one, so the dialog opens with nothing
      // checked.
      int selectedIndex = -1;
      int currentFont = tabSession.getOpacity();
      for (int i = 0; i < count; i++) {
         fontLabels[i] = engines.get(i).getName();
         if (engines.get(i).getId() == currentFont) {
            selectedIndex = i;
         }
      }
      DialogBuilder.create(requireContext()).setTitle2(R.string.str02bb).setSingleChoiceItems(fontLabels, selectedIndex, (dialog, which, x, y) -> onEngineSelected(engines, currentFont, dialog, which, x, y)).show();
   }

   private void onSuggestionClicked(View view, int position) {
      SearchSuggestion suggestion = suggestions.get(position);
      // A type-4 suggestion becomes a tab-switch string built from its relevance value. For
      // example, relevance 7 gives "VIA-SWITCH-TAB:7", which submitInput keeps out of history.
      String url = suggestion.getType() == 4 ? "VIA-SWITCH-TAB:" + suggestion.getRelevance() : suggestion.getDisplayText();
      submitInput(url);
   }

   private boolean onSuggestionLongClick(View view, int position) {
      SearchSuggestion suggestion = suggestions.get(position);
      // Only type-32 rows respond to a long press, with a confirm dialog. Returning false for
      // every other type leaves the event unconsumed.
      if (suggestion.getType() == 32) {
         DialogBuilder.create(requireContext()).setTitle2(R.string.str00a1).setMessage(R.string.str00a2).setPositiveButton(android.R.string.ok, (result, which) -> clearHistory(result, which)).setNeutralButton(android.R.string.cancel, null).show();
         return true;
      }
      return false;
   }

   private void onGoClicked(View v) {
      cacheInput(null);
      submitInput(urlInput.getText().toString());
   }

   private void onLifecycleChanged(LifecycleOwner source, Lifecycle.Event event) {
      // The editor's destruction ends the focus block set in attach. The null check covers the
      // case where this view is already gone.
      if (event == Lifecycle.Event.ON_DESTROY) {
         if (rootLayout != null) {
            rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
         }
      }
   }

   private WindowInsetsCompat applyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
      if (!SystemBarUtils.shouldApplyInsets(insets, v)) {
         // With flag 0x4 neither view is passed. Otherwise the toolbar goes in the first slot when
         // floating and in the second when docked.
         LinearLayout target = uiFlags.hasFlags(4) ? null : uiFlags.hasFlags(1) ? toolbarLayout : null;
         LinearLayout list = uiFlags.hasFlags(4) ? null : uiFlags.hasFlags(1) ? null : toolbarLayout;
         SystemBarUtils.applyPaddingForInsets(insets, true, v, target, list);
         return insets;
      }
      // Cutout and system bar insets are merged into one value for the cases below.
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
      // Without any bar or cutout insets, the same helper runs with false and without the flag-0x4
      // check.
      if (Insets.NONE.equals(bars)) {
         LinearLayout target = uiFlags.hasFlags(1) ? toolbarLayout : null;
         LinearLayout list = uiFlags.hasFlags(1) ? null : toolbarLayout;
         SystemBarUtils.applyPaddingForInsets(insets, false, v, target, list);
         return insets;
      }
      // In landscape, pad the root horizontally by the bars and clear the toolbar padding.
      if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         v.setPadding(bars.left, 0, bars.right, 0);
         toolbarLayout.setPadding(0, 0, 0, 0);
         return insets;
      }
      DisplayCutoutCompat cutoutInsets = insets.getDisplayCutout();
      // Cutout rectangles are compared with the root's measured size. Before the first measure
      // both sizes are 0, and the padding is left as it was.
      int viewWidth = v.getMeasuredWidth();
      int viewHeight = v.getMeasuredHeight();
      if (cutoutInsets == null || viewWidth <= 0 || viewHeight <= 0) {
         return insets;
      }
      // Only the IME bottom value is used: bottom cutouts are skipped while the keyboard takes
      // space at the bottom.
      Insets extraInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
      List<Rect> cutouts = cutoutInsets.getBoundingRects();
      int[] topValues = {0, 0, 0, 0}; // left, top, right, bottom
      int[] bottomValues = {0, 0, 0, 0}; // left, top, right, bottom
      // Cutouts within 16dp of the top count as top ones, and those within 32dp of a side count as
      // corner ones. For example, at 3 px per dp on a 1080 px wide root, the threshold is 48 px,
      // and a cutout (500, 0, 580, 90) is central, giving top padding 90.
      int SIDE_THRESHOLD = ViewUtils.dpToPx(v.getContext(), 16f);
      for (Rect cutout : cutouts) {
         if (cutout.top <= SIDE_THRESHOLD) {
            // top side
            if (cutout.left < SIDE_THRESHOLD * 2) {
               // cutout in the left corner
               topValues[0] = Math.max(topValues[0], cutout.right);
            } else if (cutout.right >= viewWidth - SIDE_THRESHOLD * 2) {
               // cutout in the right corner
               topValues[2] = Math.max(topValues[2], viewWidth - cutout.left);
            } else {
               // A central top cutout pads the toolbar down to the cutout's lower edge, keeping
               // the largest value when there are several cutouts.
               topValues[1] = Math.max(topValues[1], cutout.bottom);
            }
         } else if (extraInsets.bottom <= 0 && cutout.bottom >= viewHeight - SIDE_THRESHOLD) {
            if (cutout.left < SIDE_THRESHOLD * 2) {
               bottomValues[0] = Math.max(bottomValues[0], cutout.right);
            } else if (cutout.right >= viewWidth - SIDE_THRESHOLD * 2) {
               bottomValues[2] = Math.max(bottomValues[2], viewWidth - cutout.left);
            } else {
               // A central bottom cutout pads by its own height instead of its position.
               bottomValues[3] = Math.max(bottomValues[3], cutout.bottom - cutout.top);
            }
         }
      }
      // Only the values for the toolbar's side are applied. The root's own padding is then cleared
      // so the insets are not counted twice.
      if (uiFlags.hasFlags(1)) {
         toolbarLayout.setPadding(topValues[0], topValues[1], topValues[2], topValues[3]);
      } else {
         toolbarLayout.setPadding(bottomValues[0], bottomValues[1], bottomValues[2], bottomValues[3]);
      }
      v.setPadding(0, 0, 0, 0);
      return insets;
   }

   private void onBarClicked(View v) {
      String value = urlInput.getText().toString();
      // Text that is empty or equal to the page's own text is not worth restoring, so the cache is
      // cleared instead.
      if (value.isEmpty() || value.equals(originalUrl)) {
         value = null;
      }
      cacheInput(value);
      goBack(); // also applied when not changed
   }

   private void onOptionsClicked(View v) {
      openSearchPage();
   }

   /**
    * The list is emptied here directly, and setText("") then starts a new query through the
    * stream.
    */
   private void onClearClicked(View v) {
      clearButton.setVisibility(View.GONE);
      suggestions.clear();
      suggestionAdapter.notifyDataSetChanged();
      urlInput.setText("");
      updateEmptyState();
   }

   private ObservableSource<List<SearchSuggestion>> fetchSuggestions(CharSequence input) {
      // Runs before the load starts, so showSuggestions sees the new count when the first list for
      // this text arrives.
      requestCount += 1; // attach an id to track changing input states
      return suggestionProvider.loadAllAsync(input.toString(), tabSession.getMaxLines()).subscribeOn(Schedulers.io());
   }

   private void showSuggestions(final List<SearchSuggestion> results) {
      // requestCount grows by one per debounced text change and lastSeenRequestCount holds the last count
      // seen here, so a mismatch marks the first result for new input. Example: typing "ab" then
      // "abc" moves requestCount from 1 to 2; the first list for "abc" finds 2 != 1 and replaces
      // the old suggestions instead of appending to them.
      if (requestCount != lastSeenRequestCount) {
         lastSeenRequestCount = requestCount;
         // An empty first result for new input keeps the old list on screen and sets keptOldList,
         // so the next non-empty result for the same input clears before adding.
         if (results.isEmpty()) {
            keptOldList = true;
            return; // keep the old list until a non-empty result arrives
         }
         keptOldList = false;
         suggestions.clear();
      }
      // keptOldList is not reset here, so every later list for the same request replaces the
      // current one instead of being appended.
      if (keptOldList) {
         suggestions.clear();
      }
      // Without those resets, further lists for one request are added after the earlier ones.
      suggestions.addAll(results);
      suggestionAdapter.notifyDataSetChanged();
      // Position 0 is the first suggestion in both layouts, whether the list runs top-down or is
      // reversed.
      suggestionList.scrollToPosition(0);
      updateEmptyState();
   }

   public final void updateEmptyState() {
      boolean empty = suggestions.isEmpty();
      // The background is redrawn only when the list switches between empty and non-empty, not on
      // each result.
      if (emptyState == empty) {
         return;
      }
      emptyState = empty;
      updateBackground();
   }

   private void updateClearVisibility(CharSequence s) {
      // The text stream can emit before or after the view exists, so a missing button is skipped.
      if (clearButton != null) {
         clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
      }
   }

   @Override
   public void onPause() {
      // The keyboard is hidden before the fragment pauses, so it does not stay open over the next
      // screen.
      KeyboardUtils.hideKeyboard(urlInput);
      super.onPause();
   }

   /**
    * Removes the stored history entries and resets the input
    */
   private void clearHistory(View view, DialogBuilder.DialogResult btnType) {
      suggestionProvider.removeFromHistory(null);
      // Setting null text empties the input, and that change runs a new suggestion query through
      // the stream.
      urlInput.setText(null);
   }

   private void configureUrlInput(@NonNull EditText textInput) {
      TextStyles.disableLocalePreferredLineHeight(textInput);
      textInput.setHint(R.string.str02c4);
      textInput.setImeOptions(EditorInfo.IME_ACTION_GO);
      // Keyboard suggestions are turned off, and Enter is handled in onKeyPressed.
      textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      textInput.setGravity(Gravity.CENTER_VERTICAL);
      textInput.setSelectAllOnFocus(true);
      textInput.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
      textInput.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      }
      textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(requireContext(), R.dimen.dimen0050));
      textInput.setSingleLine(true);
      // Replaces any existing filters with a single length filter of Integer.MAX_VALUE, which
      // places no practical limit on the text.
      textInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.MAX_VALUE) });
      ViewStyles.setTextDirectionRtl(textInput);
      TextStyles.refreshTypeface(textInput);
   }

   private void configureList(boolean flag, @NonNull RecyclerView list) {
      ViewStyles.styleEdgeEffect(list);
      if (Build.VERSION.SDK_INT >= 16) {
         list.setScrollBarSize(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0021));
      }
      list.setVerticalScrollBarEnabled(true);
      ViewUtils.setScrollbarThumb(list, ResourceUtils.getDrawable(list.getContext(), R.color.color001b));
      list.setFadingEdgeLength(ViewUtils.dpToPx(requireContext(), 32f));
      list.setVerticalFadingEdgeEnabled(true);
      LinearLayoutManager layout = new LinearLayoutManager(list.getContext());
      // When not floating, the list is reversed and stacked from the end, so item 0 sits at the
      // bottom and later items appear above it.
      layout.setStackFromEnd(!flag);
      layout.setReverseLayout(!flag);
      list.setLayoutManager(layout);
      list.setItemAnimator(new DefaultItemAnimator());
   }

   private void configureScrollView(@NonNull HorizontalScrollView scroller) {
      // Fill-viewport lets the input stretch to the scroller's width while the text is short.
      scroller.setFillViewport(true);
      scroller.setHorizontalScrollBarEnabled(false);
      scroller.setHorizontalFadingEdgeEnabled(true);
      scroller.setFadingEdgeLength(ViewUtils.dpToPx(requireContext(), 12f));
      ViewStyles.applyOverScrollMode(scroller);
   }

   private void styleSearchButton(@NonNull ImageView imageView) {
      ViewStyles.tintImageAccent(imageView);
      imageView.setImageDrawable(ThemeDrawables.getIcon(imageView.getContext(), R.drawable.draw004e, R.string.str0337));
      imageView.setContentDescription(getString(R.string.str02c4));
   }

   private void styleOptionsButton(@NonNull ImageView imageView) {
      ViewStyles.tintImageAccent(imageView);
      imageView.setImageDrawable(ThemeDrawables.getIcon(imageView.getContext(), R.drawable.draw0038, R.string.str032f));
      imageView.setContentDescription(getString(R.string.str00eb));
   }

   private void styleClearButton(@NonNull ImageView imageView) {
      ViewStyles.tintImageAccent(imageView);
      imageView.setImageDrawable(ThemeDrawables.getIcon(imageView.getContext(), R.drawable.draw002a, R.string.str032b));
      imageView.setContentDescription(getString(R.string.str00e9));
   }

   private void styleBackButton(@NonNull ImageView imageView) {
      ViewStyles.tintImageAccent(imageView);
      imageView.setImageDrawable(ThemeDrawables.getIcon(imageView.getContext(), R.drawable.draw008a, R.string.str0373));
      imageView.setContentDescription(getString(R.string.str02bb));
   }

   private boolean onKeyPressed(View v, int key, KeyEvent event) {
      // Only the key-up of Enter submits. The key-down and every other key return false, so the
      // EditText handles them normally.
      if (key != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_UP) {
         return false;
      }
      cacheInput(null);
      submitInput(urlInput.getText().toString());
      return true;
   }

   @Override
   public void attach(FragmentManager manager, Fragment resource) {
      // Only a UrlEditorFragment attaching triggers the focus block; any other fragment is
      // ignored.
      if (!(resource instanceof UrlEditorFragment)) {
         return;
      }
      // Block focus in this layout while the editor is shown; it is restored when the editor is destroyed.
      UrlEditorFragment dialogController = (UrlEditorFragment) resource;
      // Blocking descendants and clearing focus stops this input from keeping focus or the
      // keyboard behind the editor.
      rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      rootLayout.clearFocus();
      dialogController.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> onLifecycleChanged(owner, event));
   }
}
