/*
 * Shows stored accounts in a width-limited dialog as a list grouped under a header for each
 * distinct name, and returns the id of the tapped entry to the parent fragment manager. Accounts
 * are read from the password repository on an io thread, grouped by buildGroupedList and applied
 * through submitItems, which either redraws everything or dispatches a computed diff. A debounced
 * search box swaps in repository search results, and an empty query reloads the full list. On the
 * first non-empty load the list scrolls to the header matching the origin passed to newInstance,
 * falling back to the first header that contains the origin's site name.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.itemlist.ItemAdapter;
import app.cache.PerViewClickListener;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.theme.ThemeDrawables;
import app.browser.url.UrlHelper;
import app.ui.accounts.AccountBinder;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.theme.TextStyles;
import app.ui.util.ViewUtils;
import app.ui2.ClassNameComparator;
import app.ui2.WidthLimitedDialogFragment;
import app.util2.KeyboardUtils;
import app.util2.ViewStyles;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mark.viz.gp.R;

import timber.log.Timber;

public class AccountListFragment extends WidthLimitedDialogFragment {

    public TextView titleLabel;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public EditText searchBox;
    public ImageView searchToggle;

    public ItemAdapter adapter;
    public PasswordRepository accountStore;
    /**
     * Becomes true after the first load result, so the scroll to the origin happens at most once
     * and later reloads or searches keep the user's position.
     */
    public boolean loadedOnce = false;

    /**
     * Creates a new instance that will scroll to the entries for the given origin.
     *
     * @param origin the site name to scroll to
     */
    public static AccountListFragment newInstance(String origin) {
        Bundle args = new Bundle();
        AccountListFragment f = new AccountListFragment();
        args.putString("name", origin);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout000a, container, false);
    }

    private List<PasswordEntry> currentAccounts() {
        return accountStore.getAllEntries();
    }

    private void onAccountsLoaded(List<PasswordEntry> all) {
        // buildGroupedList sorts the incoming list in place before adding header rows.
        List<Object> merged = buildGroupedList(all);
        submitItems(merged);

        if (!loadedOnce && !all.isEmpty()) {
            // Must run before loadedOnce is set below, because scrollToMatch returns at once once
            // the flag is true.
            scrollToMatch();
        }

        updateEmptyState(all.isEmpty());
        loadedOnce = true;
    }

    public final void reloadAccounts() {
        Single.fromCallable(this::currentAccounts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(
                        this::onAccountsLoaded,
                        Timber::w
                );
    }

    public final void updateEmptyState(boolean empty) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the first header whose key equals the origin; if none matches, it derives a site name
     * from the origin and takes the first header containing it.
     */
    public final void scrollToMatch() {
        if (loadedOnce)
            return;

        String origin = null;

        if (getArguments() != null)
            origin = getArguments().getString("name", null);

        if (origin == null || origin.isEmpty())
            return;

        List<?> items = adapter.getItems();
        int idx = -1;
        int size = items.size();

        for (int i = 0; i < size; i++) {
            Object item = items.get(i);

            if (item instanceof TextItem2) {
                String text = ((TextItem2) item).getKey();

                if (origin.equals(text)) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx < 0) {
            // If getSiteName turned "login.example.com" into "example.com", the second pass would
            // pick the first header containing "example.com"; an unchanged result means a second
            // pass could not find anything new, so it stops.
            String site = UrlHelper.instance.getSiteName("https://" + origin);

            if (site.equals(origin))
                return;

            size = items.size();

            for (int i = 0; i < size; i++) {
                Object item = items.get(i);

                if (item instanceof TextItem2 && ((TextItem2) item).getKey().contains(site)) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= 0)
            recyclerView.scrollToPosition(idx);
    }

    private List findAccounts(String q) {
        return accountStore.searchEntries(q);
    }

    private void onFilteredAccounts(List all) {
        List<Object> merged = buildGroupedList(all);
        submitItems(merged);
        updateEmptyState(all.isEmpty());
    }

    public final void filterAccounts(String query) {
        // Clearing the search restores the full list through the normal load path rather than
        // searching for an empty string.
        if (query == null || query.isEmpty()) {
            reloadAccounts();
            return;
        }

        Single.fromCallable(() -> findAccounts(query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(
                        this::onFilteredAccounts,
                        Timber::w
                );
    }

    public final boolean isSearchShown() {
        return searchBox.getVisibility() == View.VISIBLE;
    }

    /**
     * True fades the title out and the search box in, switches the icon to a cancel action and
     * opens the keyboard; false reverses each of these.
     */
    public final void setSearchMode(boolean btn) {
        if (btn) {
            // The title becomes INVISIBLE rather than GONE once the fade ends, so it keeps its
            // place in the header layout.
            ViewCompat.animate(titleLabel)
                    .alpha(0f)
                    .setDuration(100L)
                    .withEndAction(this::hideTitleLabel)
                    .start();

            searchBox.setAlpha(0f);
            searchBox.setVisibility(View.VISIBLE);
            ViewCompat.animate(searchBox)
                    .alpha(1f)
                    .setDuration(100L)
                    .start();

            ViewUtils.fadeIn(searchToggle, true);
            searchToggle.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw002a, R.string.str032b));
            searchToggle.setContentDescription(getString(android.R.string.cancel));
            KeyboardUtils.showKeyboard(searchBox);
        } else {
            // Clearing the text also feeds an empty query into the search stream, which reloads
            // the full list.
            searchBox.setText("");
            KeyboardUtils.hideKeyboard(searchBox);
            titleLabel.setVisibility(View.VISIBLE);

            ViewCompat.animate(titleLabel)
                    .alpha(1f)
                    .setDuration(100L)
                    .start();

            ViewCompat.animate(searchBox)
                    .alpha(0f)
                    .setDuration(100L)
                    .withEndAction(this::hideSearchBox)
                    .start();

            ViewUtils.fadeIn(searchToggle, true);
            searchToggle.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw008a, R.string.str0373));
            searchToggle.setContentDescription(getString(R.string.str02bb));
        }
    }

    private void hideTitleLabel() {
        titleLabel.setVisibility(View.INVISIBLE);
    }

    private void hideSearchBox() {
        searchBox.setVisibility(View.GONE);
    }

    public final void submitItems(List<Object> items) {
        // A switch between empty and non-empty uses a full refresh; otherwise the diff is computed
        // against the old items before they are replaced, since it must see both lists.
        boolean wasEmpty = adapter.getItems().isEmpty();
        boolean isEmpty = items.isEmpty();

        if (wasEmpty != isEmpty) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            return;
        }

        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));

        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog takes 4/5 of the smaller screen side, capped at 450 dp wide and 600 dp high;
        // with a 1080 px side and 3 px per dp, both sides are min(864, 1350 or 1800) = 864 px.
        int maxW = ViewUtils.dpToPx(requireContext(), 450);
        int maxH = ViewUtils.dpToPx(requireContext(), 600);
        int w = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5, maxW);
        int h = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5, maxH);

        // The size is applied only when the fragment is shown as a dialog that has a window.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;

        getDialog().getWindow().setLayout(w, h);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        accountStore = AppComponent2.getPasswordRepository();

        searchBox = root.findViewById(R.id.id003d);
        searchToggle = root.findViewById(R.id.id0074);
        searchToggle.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw008a, R.string.str0373));

        searchToggle.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The toggle reads the current visibility of the search box each time, so its
                // state and the icon can't drift apart.
                boolean newState = !AccountListFragment.this.isSearchShown();
                AccountListFragment.this.setSearchMode(newState);
            }
        });

        titleLabel = root.findViewById(R.id.id00e4);

        titleLabel.setText(R.string.str026c);
        TextStyles.refreshTypeface(titleLabel);

        emptyView = root.findViewById(R.id.id00cd);
        ViewStyles.setShrugPlaceholder(emptyView);
        TextStyles.refreshTypeface(emptyView);

        recyclerView = root.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ViewStyles.styleEdgeEffect(recyclerView);

        adapter = new ItemAdapter(Collections.emptyList());
        // Header rows and entry rows each have their own binder, chosen by the class of the item
        // in the adapter list.
        adapter.register(TextItem2.class, new TextItemBinder2());

        ItemBinder delegate = new AccountBinder();
        delegate.setClickListener((ItemClickListener<PasswordEntry>) (v, pos, item) -> {
            Bundle result = new Bundle();
            result.putString("id", item.getId());

            // The picked id goes out under the request key "passresult" and the dialog closes
            // right away.
            getParentFragmentManager().setFragmentResult("passresult", result);
            dismiss();
        });

        adapter.register(PasswordEntry.class, delegate);
        recyclerView.setAdapter(adapter);

        // skip(1) drops the stream's first value and the 100 ms debounce turns a burst of typing
        // into a single repository search.
        TextViewObservables.textChanges(searchBox)
                .skip(1)
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(
                        query -> AccountListFragment.this.filterAccounts(query.toString()),
                        Timber::w
                );

        reloadAccounts();
    }

    /**
     * After sorting by name with ClassNameComparator, a header is inserted wherever the name
     * differs from the previous entry's name; names "x","x","y" give header x, entry, entry,
     * header y, entry.
     */
    public final List<Object> buildGroupedList(List<PasswordEntry> accounts) {
        if (accounts.isEmpty())
            return Collections.emptyList();

        ClassNameComparator cmp = new ClassNameComparator();

        Collections.sort(accounts, (a1, a2) -> cmp.compare(a1.getName(), a2.getName()));

        List<Object> merged = new ArrayList<>();
        String lastName = null;

        for (PasswordEntry item : accounts) {
            if (!item.getName().equals(lastName)) {
                lastName = item.getName();
                // The header key is the account name itself, which is the value that scrollToMatch
                // compares with the origin.
                merged.add(new TextItem2(lastName));
            }

            merged.add(item);
        }

        return merged;
    }
}
