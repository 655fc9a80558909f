package app.bookmark2;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.e.l.t;
import c.k.w;
import c.m.e.e_2;
import c.m.e.f_2;

import app.cache.PerViewClickListener;
import shared.kit.ui.adapter.ItemAdapter;

import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import app.bookmark.folder.BookmarkFolderWrapper;
import app.bookmark.folder.FileDiffCallback;
import app.bookmark.folder.FolderTreeAdapter;

import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;

import app.core.icon.IconDrawables;
import app.core.ui.theme.ThemeDrawables;

import app.ui.theme.TextStyles;

import app.util2.KeyboardUtils;
import app.util2.ViewStyles;

import app.ui.fragment.ReloadableFragment;

import inject.AppComponent2;

import mark.viz.gp.R;

import o.a.a;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Screen for searching bookmark folders. A header row swaps between a title with a search button
 * and a live search field, and an options panel slides down over the result list to take a key.
 */
public class SearchFragment extends ReloadableFragment {

    public EditText searchInput;
    public TextView titleView;
    public TextView emptyView;
    public ImageView closeIcon;
    public ImageView searchButton;
    public View optionsPanel;
    public EditText panelInput;
    public BookmarkViewModel viewModel;
    public ItemAdapter adapter;
    public RecyclerView resultList;


    private void hideTitleView() {
        titleView.setVisibility(View.GONE);
    }

    private void hideSearchButton() {
        searchButton.setVisibility(View.GONE);
    }

    /**
     * Collapses an open panel first so the panel and the search field never animate at once. Each
     * fade-out hides its view only in the end callback, so a view stays tappable until its fade
     * finishes.
     */
    public final void setSearchMode(boolean searching) {
        if (isPanelShown()) {
            hidePanel();
        }
        if (searching) {
            t.c(titleView)
                    .a(0)
                    .d(100L)
                    .j(this::hideTitleView)
                    .g();
            t.c(searchButton)
                    .a(0)
                    .d(100L)
                    .j(this::hideSearchButton)
                    .g();
            // Alpha is reset before the view becomes visible so the field fades in from nothing
            // instead of flashing at full opacity.
            searchInput.setAlpha(0);
            searchInput.setVisibility(View.VISIBLE);
            t.c(searchInput)
                    .a(1)
                    .d(100L)
                    .g();
            t.c(closeIcon)
                    .c(45)
                    .d(80L)
                    .g();
            searchInput.requestFocus();
            KeyboardUtils.showKeyboard(searchInput);
        } else {
            // Clearing the text also sends an empty query through the text-change stream, so the
            // results reset to the unfiltered state.
            searchInput.setText("");
            KeyboardUtils.hideKeyboard(searchInput);
            titleView.setVisibility(View.VISIBLE);
            t.c(titleView)
                    .a(1)
                    .d(100L)
                    .g();
            searchButton.setVisibility(View.VISIBLE);
            t.c(searchButton).a(1)
                    .d(100L)
                    .g();
            t.c(searchInput)
                    .a(0)
                    .d(100L)
                    .j(this::hideSearchInput)
                    .g();
            t.c(closeIcon)
                    .c(0)
                    .d(80L)
                    .g();
        }
    }

    private void hideSearchInput() {
        searchInput.setVisibility(View.GONE);
    }

    /**
     * The list starts shifted up by the panel's height and slides down to zero while the panel
     * fades in, which reads as the panel pushing the list down.
     */
    public final void showPanel() {
        optionsPanel.setAlpha(0);
        optionsPanel.setVisibility(View.VISIBLE);
        resultList.setTranslationY(-ResourceUtils.getDimen(i0(), R.dimen.dimen0052));
        t.c(closeIcon)
                .c(45)
                .d(80L)
                .g();
        t.c(optionsPanel)
                .a(1)
                .d(150L)
                .e(ThemeDrawables.getInterpolator())
                .g();
        t.c(resultList)
                .i(0)
                .e(ThemeDrawables.getInterpolator())
                .d(150L)
                .g();
    }


    private void hidePanelView() {
        optionsPanel.setVisibility(View.GONE);
    }

    /**
     * Reverses showPanel. The list offset is reset only after the slide ends, so the list does not
     * jump back in the middle of the animation.
     */
    public final void hidePanel() {
        t.c(closeIcon)
                .c(0)
                .d(80L)
                .g();
        t.c(optionsPanel)
                .a(0)
                .d(150L)
                .e(ThemeDrawables.getInterpolator())
                .j(this::hidePanelView)
                .g();
        t.c(resultList)
                .i(-ResourceUtils.getDimen(i0(), R.dimen.dimen0052))
                .e(ThemeDrawables.getInterpolator())
                .d(150L)
                .j(this::resetResultsOffset)
                .g();
    }

    private void resetResultsOffset() {
        resultList.setTranslationY(0);
    }

    @Override
    public View C1(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout000c, parent, false);
    }

    public final boolean isPanelShown() {
        return optionsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * While the search field is open, the same icon closes search rather than opening the panel.
     */
    public final void togglePanel() {
        if (isSearchInputShown()) {
            setSearchMode(false);
            return;
        }
        // Only GONE counts as closed. A panel still fading out is VISIBLE, so a tap during that
        // fade hides it again instead of reopening it.
        boolean shouldShowPanel = optionsPanel.getVisibility() == View.GONE;
        if (shouldShowPanel) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    /**
     * An empty key is refused with a shake and a hint, and the panel stays open so the user can
     * retype.
     */
    public final void submitQuery() {
        KeyboardUtils.hideKeyboard(closeIcon);
        String key = panelInput.getText().toString();

        if(key.isEmpty()){
            ViewUtils.shakeHorizontally(panelInput);
            UiMessages.showHint(panelInput);
            return;
        }

        viewModel.submit(key);
        panelInput.setText("");
        hidePanel();
    }

    @Override
    public void X1(View rootView, Bundle savedInstanceState) {
        super.X1(rootView, savedInstanceState);
        TextStyles.apply(rootView);

        emptyView = rootView.findViewById(R.id.id00cd);

        ImageView goBackButton = rootView.findViewById(R.id.id0061);
        goBackButton.setImageDrawable(IconDrawables.getIcon(i0(), R.drawable.draw0022, R.string.str0329));
        goBackButton.setOnClickListener((v) -> onBackClick(v));

        titleView = rootView.findViewById(R.id.id00e4);
        closeIcon = rootView.findViewById(R.id.id006c);
        closeIcon.setImageDrawable(IconDrawables.getIcon(i0(), R.drawable.draw001e, R.string.str0328));
        closeIcon.setOnClickListener((v) -> onSearchIconClick(v));
        panelInput = rootView.findViewById(R.id.id0039);
        panelInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        optionsPanel = rootView.findViewById(R.id.id00be);

        ImageView okButton = rootView.findViewById(R.id.id006d);
        okButton.setImageDrawable(IconDrawables.getIcon(i0(), R.drawable.draw004a, R.string.str0335));
        rootView.findViewById(R.id.id00d9).setOnClickListener((v) -> onClearClick(v));

        searchInput = rootView.findViewById(R.id.id003d);
        searchButton = rootView.findViewById(R.id.id0074);
        searchButton.setImageDrawable(IconDrawables.getIcon(i0(), R.drawable.draw008a, R.string.str0373));
        // The throttled listener keeps a quick double tap from starting two opposite header
        // animations.
        searchButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                toggleSearchMode(SearchFragment.this, !isSearchMode(SearchFragment.this));
            }
        });

        resultList = rootView.findViewById(android.R.id.list);
        resultList.setItemAnimator(new e_2());
        resultList.setLayoutManager(new LinearLayoutManager(i0()));
        ViewStyles.styleEdgeEffect(resultList);
        ViewStyles.addDividerDecoration(resultList);

        adapter = new ItemAdapter(Collections.emptyList());
        FolderTreeAdapter itemAdapter = new FolderTreeAdapter();
        itemAdapter.setOnItemClickListener((v, p, item) -> onItemSelected(v, p, item));
        adapter.registerType(BookmarkFolderWrapper.class, itemAdapter);
        resultList.setAdapter(adapter);

        // Keystrokes are debounced by 100 ms, delivered on the main scheduler and tied to the view
        // lifecycle, so no query arrives after the view is destroyed. Errors go to the logger, not
        // to the user.
        TextViewObservables.textChanges(searchInput)
                .g(100, TimeUnit.MILLISECONDS)
                .z(g.b.a.a.d.b_2.b())
                .I(Observables.fromLiveData(d1()))
                .a(
                        (text) -> onQueryChanged(text),
                        a::j
                );

        viewModel.getResults().g(d1(), (wrapper) -> onResultsChanged(itemAdapter, wrapper));
    }

    private void onItemSelected(View view, int position, BookmarkFolderWrapper item) {
        viewModel.openFolder(item.getFolder().getId());
    }

    private void onQueryChanged(CharSequence text) {
        viewModel.setQuery(text.toString());
    }

    /**
     * Runs on every result emission. Only the first selected item is scrolled to.
     */
    private void onResultsChanged(FolderTreeAdapter adapter, List<BookmarkFolderWrapper> result) {
        int itemCount = result.size();
        boolean isEmpty = itemCount == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        resultList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        int selectedIndex = -1;
        for (int i = 0; i < itemCount; i++) {
            if (result.get(i).isSelected()) {
                selectedIndex = i;
                break;
            }
        }
        // The diff is taken against the old items before they are replaced. Computing it after
        // setItems would compare the list with itself and dispatch no changes.
        f_2.e_2 diffResult = f_2.b(new FileDiffCallback(this.adapter.getItems(), result));
        this.adapter.setItems(result);
        // Row padding shrinks as the list grows, by one step for every two items past six, with at
        // most 8 steps. For example, 10 items give 14 - 2 = 12, and 22 or more items give 14 - 8 =
        // 6.
        int padding = 14;
        if(itemCount > 6) {
            padding -= Math.min((itemCount - 6) / 2, 8);
        }
        adapter.setVerticalPadding(padding);
        diffResult.c(this.adapter);
        if (selectedIndex >= 0) {
            int positionToScroll = selectedIndex;
            // The scroll is posted so it runs after the diff updates have been laid out. Scrolling
            // at once could target positions that do not exist yet.
            resultList.post(() -> scrollToResult(positionToScroll));
        }
    }

    private void scrollToResult(int position) {
        resultList.q1(position);
    }

    private boolean onEnterKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitQuery();
            return true;
        }
        return false;
    }

    public final boolean isSearchInputShown() {
        return searchInput.getVisibility() == View.VISIBLE;
    }

    private void onSearchIconClick(View view) {
        togglePanel();
    }

    private void onClearClick(View view) {
        submitQuery();
    }

    private void onBackClick(View view) {
        if (isPanelShown()) {
            hidePanel();
        }
        viewModel.goBack(0);
    }

    @Override
    public void y1(Bundle savedInstanceState) {
        super.y1(savedInstanceState);
        w viewModelProvider = new w(B2(), AppComponent2.getInstance());
        viewModel = viewModelProvider.a(BookmarkViewModel.class);
    }

    public static boolean isSearchMode(SearchFragment fragment) {
        return fragment.isSearchInputShown();
    }

    public static void toggleSearchMode(SearchFragment fragment, boolean searchMode) {
        fragment.setSearchMode(searchMode);
    }
}
