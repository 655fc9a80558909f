/*
 * Shows reader settings as rows, each with a title and a summary of the current value, grouped
 * under section headers. loadItems builds the list off the main thread from ReaderSettings and
 * hands it to submitItems, which diffs it into the adapter; it runs when the view is created and
 * whenever the fragment becomes visible again. A tap opens the sub-screen chosen by the row's id
 * in onItemClick, so ids in buildItems and that switch must stay in step.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.rx.bind.Observables;
import app.util2.MenuItemHelper;
import app.util2.EntryHelper;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.storage.sync.SearchEngine;
import inject.AppComponent2;
import app.ui.settings.BookmarkFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.progress.TopBar;
import app.ui.util.FragmentUtils;
import mark.viz.gp.R;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReadingSettingsFragment extends PlaceholderListFragment {

    /**
     * Fetched in onViewCreated before the first loadItems, which then reads it on a background
     * thread.
     */
    public ReaderSettings settings;
    /**
     * Created in onViewCreated; submitItems reads its current items as the old side of each diff.
     */
    public ItemAdapter adapter;

    /**
     * The list is reloaded when the fragment is shown again after a sub-screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadItems();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read current settings
        settings = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty until the first load is delivered.
        adapter = new ItemAdapter(Collections.emptyList());

        ActionItemAdapter actionAdapter = new ActionItemAdapter();
        actionAdapter.setClickListener((itemView, position, item) -> onItemClick(itemView, position, item));
        adapter.register(ListItem.class, actionAdapter);

        TextItemBinder2 textItemAdapter2 = new TextItemBinder2();
        adapter.register(TextItem2.class, textItemAdapter2);

        recyclerView.setAdapter(adapter);

        loadItems();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        final String text = getString(R.string.str02eb);
        MenuItemHelper.setupItem(topBar, text);
    }

    /**
     * Reads the flags once so all summaries come from one snapshot. Each ListItem id is the key
     * onItemClick switches on, and TextItem2 entries are headers with no click handler.
     */
    public final List<Object> buildItems() {
        final ReaderOptions flags = settings.getReadingFlags();

        final List<Object> items = new ArrayList<>();
        items.add(new ListItem(1, getString(R.string.str005e)));

        final String mainTitle = getString(R.string.str0095);
        items.add(new TextItem2(mainTitle));
        items.add(new ListItem(14, getString(R.string.str02f0),
                String.format(Locale.ROOT, "%d%%", settings.getSelectionEnd())));

        // The summary is the name of the entry whose id equals settings.getSpacing(); when none
        // matches, engineName stays null and the row gets a null summary.
        final List<SearchEngine> engines = EntryHelper.loadEntries(requireContext());
        final int engineId = settings.getSpacing();
        String engineName = null;
        for (SearchEngine engine : engines) {
            if (engine.getId() == engineId) {
                engineName = engine.getName();
                break;
            }
        }
        items.add(new ListItem(3, getString(R.string.str004b), engineName));
        items.add(new ListItem(17, getString(R.string.str0028),
                flags.isLetterSpaced() ? getString(R.string.str022f) : getString(R.string.str022b)));

        final String hyphenEnabled = boolLabel(flags.isHyphenated());
        // Italic takes precedence: when set the row shows its own label, otherwise it shows the
        // hyphenation state through boolLabel.
        String italicEnabled = flags.isItalicText() ? getString(R.string.str01a6) : hyphenEnabled;
        items.add(new ListItem(2, getString(R.string.str01a1),
                italicEnabled));
        items.add(new ListItem(8, getString(R.string.str01c9),
                boolLabel(flags.isUnderlineText())));

        // The separate label appears only for compact mode on with isRecentlyUsed off; compact on
        // with it on shows boolLabel(true), and compact off shows boolLabel(false).
        String compactStr = flags.isCompactMode() && !flags.isRecentlyUsed() ?
                getString(R.string.str00bc) : boolLabel(flags.isCompactMode());
        items.add(new ListItem(9, getString(R.string.str00ba),
                compactStr));

        items.add(new ListItem(10, getString(R.string.str0278),
                getString(flags.isAnimatedTransition() ? R.string.str006f : R.string.str0066)));

        final String networkTitle = getString(R.string.str0094);
        items.add(new TextItem2(networkTitle));
        items.add(new ListItem(12, getString(R.string.str007b),
                flags.isPrimary() ? getString(R.string.str022f) : getString(R.string.str022b)));

        final String siteTitle = getString(R.string.str0096);
        items.add(new TextItem2(siteTitle));
        items.add(new ListItem(4, getString(R.string.str00a5),
                levelLabel(flags.getDisplayMode())));
        items.add(new ListItem(11, getString(R.string.str0236),
                levelLabel(flags.getTouchMode())));
        items.add(new ListItem(5, getString(R.string.str01dd),
                enabledLabel(flags.isStrikeText())));
        items.add(new ListItem(6, getString(R.string.str0088),
                enabledLabel(flags.isHighContrast())));
        items.add(new ListItem(7, getString(R.string.str0208),
                enabledLabel(flags.isPreferLocal())));
        // When the flag is off a dedicated string is shown instead of boolLabel(false).
        items.add(new ListItem(13, getString(R.string.str025d),
                flags.isLightTheme() ? boolLabel(true) : getString(R.string.str0262)));
        items.add(new ListItem(15, getString(R.string.a0l),
                boolLabel(flags.isTapScrollEnabled())));

        final String optTitle = getString(R.string.str02d8);
        items.add(new TextItem2(optTitle));
        items.add(new ListItem(16, getString(R.string.str0280),
                flags.isKerning() ? getString(R.string.str022f) : getString(R.string.str022b)));

        return items;
    }

    /**
     * enabledLabel and boolLabel share str007f for false and differ only in the text for true.
     */
    public final String enabledLabel(boolean enabled) {
        return getString(enabled ? R.string.str006f : R.string.str007f);
    }

    public final String boolLabel(boolean enabled) {
        return getString(enabled ? R.string.str0066 : R.string.str007f);
    }

    /**
     * Level 1 gives boolLabel(true), level 2 gives boolLabel(false), level 3 gives the same text
     * as enabledLabel(true), and any other value gives an empty summary.
     */
    public final String levelLabel(int level) {
        switch (level) {
            case 1:
            case 2:
                return boolLabel(level == 1);
            case 3:
                return getString(R.string.str006f);
            default:
                return "";
        }
    }

    /**
     * buildItems runs through the scheduler set by subscribeOn, and results are delivered through the one
     * set by observeOn. The to call ties the stream to the view lifecycle owner. Errors go to Timber.w.
     */
    public final void loadItems() {
        Single.fromCallable(() -> buildItems())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(items -> submitItems(items), Timber::w);
    }

    /**
     * Ids 1 to 17 each open one fragment class through FragmentUtils.replaceWithClass; any other
     * id returns without navigating.
     */
    public final void onItemClick(View view, int position, ListItem item) {
        Class cls;
        switch (item.getId()) {
            case 1:
                cls = BookmarkFragment.class;
                break;
            case 2:
                cls = HyphenSettingsFragment.class;
                break;
            case 3:
                cls = UserAgentFragment.class;
                break;
            case 4:
                cls = CookieSettingsFragment.class;
                break;
            case 5:
                cls = HostModeFragment.class;
                break;
            case 6:
                cls = SiteToggleFragment.class;
                break;
            case 7:
                cls = ChoiceListFragment.class;
                break;
            case 8:
                cls = DomainSettingsFragment.class;
                break;
            case 9:
                cls = MultiToggleFragment.class;
                break;
            case 10:
                cls = SingleToggleFragment.class;
                break;
            case 11:
                cls = SitePermissionFragment.class;
                break;
            case 12:
                cls = ToggleListFragment.class;
                break;
            case 13:
                cls = SiteSettingsFragment.class;
                break;
            case 14:
                cls = FontSettingsFragment.class;
                break;
            case 15:
                cls = SingleSwitchFragment.class;
                break;
            case 16:
                cls = SiteSettingsFragment3.class;
                break;
            case 17:
                cls = SiteSettingsFragment2.class;
                break;
            default:
                return;
        }

        FragmentUtils.replaceWithClass(this, cls);
    }

    /**
     * The diff is computed before setItems so the adapter still holds the old list when rows are
     * compared.
     */
    public final void submitItems(List<Object> items) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

}
