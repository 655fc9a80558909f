/*
 * Drives a folder search screen inside a parent fragment and shares BookmarkViewModel with that
 * parent. The header switches between a title with a search button and a search field. The corner
 * icon either leaves search mode or slides an options panel in and out over the result list. Text
 * typed in the search field is debounced and passed to searchFolders, and the view model's folder
 * rows come back through onResultsChanged, which diffs them into the list, shows the empty view
 * when there are none and scrolls to the selected row. Text typed in the panel goes to
 * createFolder instead.
 */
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

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.cache.PerViewClickListener;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.ui.itemlist.ItemAdapter;

import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import app.bookmark.folder.BookmarkFolderWrapper;
import app.bookmark.folder.FileDiffCallback;
import app.bookmark.folder.FolderTreeAdapter;

import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;

import app.ui.theme.ThemeDrawables;

import app.ui.theme.TextStyles;

import app.util2.KeyboardUtils;
import app.util2.ViewStyles;

import app.ui.fragment.ReloadableFragment;

import inject.AppComponent2;

import mark.viz.gp.R;

import timber.log.Timber;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends ReloadableFragment {

    public EditText searchInput;
    public TextView titleView;
    public TextView emptyView;
    public ImageView closeIcon;
    public ImageView searchButton;
    public View optionsPanel;
    public EditText panelInput;
    /**
     * Obtained in onCreate, so it is ready before onViewCreated observes it; the view fields here
     * are assigned only in onViewCreated.
     */
    public BookmarkViewModel viewModel;
    /**
     * Outer list adapter bound to resultList; it holds the current rows that onResultsChanged
     * diffs against.
     */
    public ItemAdapter adapter;
    public RecyclerView resultList;


    private void hideTitleView() {
        titleView.setVisibility(View.GONE);
    }

    private void hideSearchButton() {
        searchButton.setVisibility(View.GONE);
    }

    /**
     * Both directions use 100 ms fades and turn the corner icon to 45 degrees while searching and
     * back to 0 afterwards. An open panel is hidden first so the panel and the search field never
     * show together.
     */
    public final void setSearchMode(boolean searching) {
        if (isPanelShown()) {
            hidePanel();
        }
        if (searching) {
            ViewCompat.animate(titleView)
                    .alpha(0)
                    .setDuration(100L)
                    .withEndAction(this::hideTitleView)
                    .start();
            ViewCompat.animate(searchButton)
                    .alpha(0)
                    .setDuration(100L)
                    .withEndAction(this::hideSearchButton)
                    .start();
            // Setting zero alpha before making the field visible lets it fade in instead of
            // appearing at full opacity.
            searchInput.setAlpha(0);
            searchInput.setVisibility(View.VISIBLE);
            ViewCompat.animate(searchInput)
                    .alpha(1)
                    .setDuration(100L)
                    .start();
            ViewCompat.animate(closeIcon)
                    .rotation(45)
                    .setDuration(80L)
                    .start();
            // Focus must land on the field before the keyboard opens so that typing goes into it.
            searchInput.requestFocus();
            KeyboardUtils.showKeyboard(searchInput);
        } else {
            // Clearing here means the next entry into search mode starts from an empty field.
            searchInput.setText("");
            KeyboardUtils.hideKeyboard(searchInput);
            titleView.setVisibility(View.VISIBLE);
            ViewCompat.animate(titleView)
                    .alpha(1)
                    .setDuration(100L)
                    .start();
            searchButton.setVisibility(View.VISIBLE);
            ViewCompat.animate(searchButton).alpha(1)
                    .setDuration(100L)
                    .start();
            // The field stays VISIBLE until its fade ends, so isSearchInputShown still reports
            // true during these 100 ms.
            ViewCompat.animate(searchInput)
                    .alpha(0)
                    .setDuration(100L)
                    .withEndAction(this::hideSearchInput)
                    .start();
            ViewCompat.animate(closeIcon)
                    .rotation(0)
                    .setDuration(80L)
                    .start();
        }
    }

    private void hideSearchInput() {
        searchInput.setVisibility(View.GONE);
    }

    /**
     * The list is first shifted up by the panel dimension and then slides back to zero offset over
     * 150 ms while the panel fades in, so the results move together with the panel.
     */
    public final void showPanel() {
        optionsPanel.setAlpha(0);
        optionsPanel.setVisibility(View.VISIBLE);
        resultList.setTranslationY(-ResourceUtils.getDimen(requireContext(), R.dimen.dimen0052));
        ViewCompat.animate(closeIcon)
                .rotation(45)
                .setDuration(80L)
                .start();
        ViewCompat.animate(optionsPanel)
                .alpha(1)
                .setDuration(150L)
                .setInterpolator(ThemeDrawables.getInterpolator())
                .start();
        ViewCompat.animate(resultList)
                .translationY(0)
                .setInterpolator(ThemeDrawables.getInterpolator())
                .setDuration(150L)
                .start();
    }


    private void hidePanelView() {
        optionsPanel.setVisibility(View.GONE);
    }

    /**
     * Mirrors showPanel: the list slides up by the same offset while the panel fades out. The end
     * actions then set the panel GONE and return the list to zero offset, so the list is not left
     * shifted once the panel is gone.
     */
    public final void hidePanel() {
        ViewCompat.animate(closeIcon)
                .rotation(0)
                .setDuration(80L)
                .start();
        ViewCompat.animate(optionsPanel)
                .alpha(0)
                .setDuration(150L)
                .setInterpolator(ThemeDrawables.getInterpolator())
                .withEndAction(this::hidePanelView)
                .start();
        ViewCompat.animate(resultList)
                .translationY(-ResourceUtils.getDimen(requireContext(), R.dimen.dimen0052))
                .setInterpolator(ThemeDrawables.getInterpolator())
                .setDuration(150L)
                .withEndAction(this::resetResultsOffset)
                .start();
    }

    private void resetResultsOffset() {
        resultList.setTranslationY(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout000c, parent, false);
    }

    /**
     * A panel counts as shown until its fade-out end action sets it GONE, so a call during the 150
     * ms fade still returns true.
     */
    public final boolean isPanelShown() {
        return optionsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * While the search field is visible, the corner icon closes search mode and leaves the panel
     * alone; otherwise it opens a GONE panel and hides a panel in any other state.
     */
    public final void togglePanel() {
        if (isSearchInputShown()) {
            setSearchMode(false);
            return;
        }
        boolean shouldShowPanel = optionsPanel.getVisibility() == View.GONE;
        if (shouldShowPanel) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    /**
     * The panel text becomes the name of a new folder through createFolder. An empty entry only
     * shakes the field and shows a hint, and the panel stays open.
     */
    public final void submitQuery() {
        // The keyboard is hidden before validation, so it also closes when the entry is rejected.
        KeyboardUtils.hideKeyboard(closeIcon);
        String key = panelInput.getText().toString();

        if(key.isEmpty()){
            ViewUtils.shakeHorizontally(panelInput);
            UiMessages.showHint(panelInput);
            return;
        }

        // The field is cleared only after a successful submit, so a rejected empty entry never
        // reaches the view model.
        viewModel.createFolder(key);
        panelInput.setText("");
        hidePanel();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        TextStyles.applyTypefaceRecursive(rootView);

        emptyView = rootView.findViewById(R.id.id00cd);

        ImageView goBackButton = rootView.findViewById(R.id.id0061);
        goBackButton.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw0022, R.string.str0329));
        goBackButton.setOnClickListener((v) -> onBackClick(v));

        titleView = rootView.findViewById(R.id.id00e4);
        closeIcon = rootView.findViewById(R.id.id006c);
        closeIcon.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328));
        closeIcon.setOnClickListener((v) -> onSearchIconClick(v));
        panelInput = rootView.findViewById(R.id.id0039);
        panelInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        optionsPanel = rootView.findViewById(R.id.id00be);

        ImageView okButton = rootView.findViewById(R.id.id006d);
        okButton.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw004a, R.string.str0335));
        rootView.findViewById(R.id.id00d9).setOnClickListener((v) -> onClearClick(v));

        searchInput = rootView.findViewById(R.id.id003d);
        searchButton = rootView.findViewById(R.id.id0074);
        searchButton.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw008a, R.string.str0373));
        // Each tap flips search mode to the opposite of the search field's current visibility.
        searchButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                toggleSearchMode(SearchFragment.this, !isSearchMode(SearchFragment.this));
            }
        });

        resultList = rootView.findViewById(android.R.id.list);
        resultList.setItemAnimator(new DefaultItemAnimator());
        resultList.setLayoutManager(new LinearLayoutManager(requireContext()));
        ViewStyles.styleEdgeEffect(resultList);
        ViewStyles.addDividerDecoration(resultList);

        // Starts empty; the first folder-rows emission fills it through onResultsChanged.
        // FolderTreeAdapter renders every BookmarkFolderWrapper row and reports taps to
        // onItemSelected.
        adapter = new ItemAdapter(Collections.emptyList());
        FolderTreeAdapter itemAdapter = new FolderTreeAdapter();
        itemAdapter.setClickListener((v, p, item) -> onItemSelected(v, p, item));
        adapter.register(BookmarkFolderWrapper.class, itemAdapter);
        resultList.setAdapter(adapter);

        // A query is sent only after the text has been still for 100 ms, and it is handled on the
        // main thread. The stream is bound using the view lifecycle owner, and errors are only
        // logged.
        TextViewObservables.textChanges(searchInput)
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(
                        (text) -> onQueryChanged(text),
                        Timber::w
                );

        // The FolderTreeAdapter is passed along so onResultsChanged can set its padding; the rows
        // themselves go to the outer ItemAdapter.
        viewModel.getFolderRows().observe(getViewLifecycleOwner(), (wrapper) -> onResultsChanged(itemAdapter, wrapper));
    }

    private void onItemSelected(View view, int position, BookmarkFolderWrapper item) {
        viewModel.markSelectedFolder(item.getFolder().getId());
    }

    private void onQueryChanged(CharSequence text) {
        viewModel.searchFolders(text.toString());
    }

    /**
     * The parameter adapter is the FolderTreeAdapter and shadows the field, which is why the row
     * list is read and written through this.adapter.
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
        // The diff must be computed against the old rows before setItems replaces them and
        // dispatched afterwards, so the list animates from the old rows to the new ones.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FileDiffCallback(this.adapter.getItems(), result));
        this.adapter.setItems(result);
        // Rows get tighter as the list grows: padding is 14 for up to 6 rows, then 1 less for
        // every 2 extra rows, at most 8 less. For 10 rows, (10-6)/2 = 2 gives 12. For 30 rows, 12
        // is capped to 8, giving 6.
        int padding = 14;
        if(itemCount > 6) {
            padding -= Math.min((itemCount - 6) / 2, 8);
        }
        adapter.setVerticalPadding(padding);
        diffResult.dispatchUpdatesTo(this.adapter);
        if (selectedIndex >= 0) {
            int positionToScroll = selectedIndex;
            // Posted so the scroll runs after the dispatched updates are laid out; only the first
            // selected row is used.
            resultList.post(() -> scrollToResult(positionToScroll));
        }
    }

    private void scrollToResult(int position) {
        resultList.scrollToPosition(position);
    }

    /**
     * Enter is consumed on both key down and key up, but only the up event submits, so one press
     * creates one folder.
     */
    private boolean onEnterKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                submitQuery();
            }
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

    /**
     * The confirm row runs the same path as pressing Enter in the panel field.
     */
    private void onClearClick(View view) {
        submitQuery();
    }

    /**
     * Closes an open panel first, then asks the view model to switch to tab 0.
     */
    private void onBackClick(View view) {
        if (isPanelShown()) {
            hidePanel();
        }
        viewModel.setTabIndex(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory());
        viewModel = viewModelProvider.get(BookmarkViewModel.class);
    }

    /**
     * Static form of isSearchInputShown, used by the search button listener.
     */
    public static boolean isSearchMode(SearchFragment fragment) {
        return fragment.isSearchInputShown();
    }

    public static void toggleSearchMode(SearchFragment fragment, boolean searchMode) {
        fragment.setSearchMode(searchMode);
    }
}
