/*
 * Builds a list of three setting rows: the selected engine's name, a summary of chosen options
 * from a bitmask, and the clip flag state. refreshSettings resolves the engine name off the main
 * thread on view creation and each time the fragment is shown again, then rebuilds every row and
 * diffs them into the adapter. Tapping row 1 or 3 opens EngineListFragment or ItemOrderFragment;
 * row 2 opens a multi-choice dialog whose result is stored back as bits through setMaxLines.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DiffUtil;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.util2.SearchEngines;
import app.rx.bind.Observables;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import inject.AppComponent2;
import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.progress.TopBar;
import app.ui.util.FragmentUtils;
import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class LanguageSettingsFragment extends PlaceholderListFragment {
    public ReaderSettings prefs;
    public ItemAdapter adapter;
    /**
     * Set by refreshSettings; null until the first load finishes.
     */
    public String languageName;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder itemAdapter = new ActionItemAdapter();
        itemAdapter.setClickListener((ItemClickListener<ListItem>) (view1, position, data) -> onSettingClick(view1, position, data));
        adapter.register(ListItem.class, itemAdapter);

        recyclerView.setAdapter(adapter);

        refreshSettings();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str02ca));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-reads settings whenever the fragment is shown again, so values changed on a sub-page
        // appear.
        if (!hidden) {
            refreshSettings();
        }
    }

    public final void refreshSettings() {
        Single.fromCallable(() -> formatLanguage()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(lang -> setLanguageName(lang), Timber::w);
    }

    private String formatLanguage() {
        // getOpacity holds the selected engine id, turned here into a display name.
        int id = prefs.getOpacity();
        return SearchEngines.getEngineName(requireContext(), id);
    }

    private void setLanguageName(String value) {
        languageName = value;
        updateAdapter(buildSettingItems());
    }

    public final List<Object> buildSettingItems() {
        List<Object> list = new ArrayList<>();
        list.add(new ListItem(1, getString(R.string.str02bb), languageName));

        String[] ranges = new String[]{
                getString(R.string.str0019),
                getString(R.string.str0007),
                getString(R.string.str039b),
                getString(R.string.str001c),
                getString(R.string.str02bb),
                getString(R.string.str02c5)
        };
        StringBuilder sb = new StringBuilder();
        // Bit i of the stored value selects ranges[i], and only the six low bits are read; e.g. 5
        // (bits 0 and 2) gives ranges[0] + "/" + ranges[2].
        int options = prefs.getMaxLines();
        for (int i = 0; i < ranges.length; i++) {
            int mask = 1 << i;
            if ((options & mask) != 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(ranges[i]);
            }
        }
        // An empty selection gives a null summary instead of an empty string.
        list.add(new ListItem(2, getString(R.string.str03a1), sb.length() > 0 ? sb.toString() : null));

        boolean clipEnabled = prefs.getLayoutFlags().isClipEnabled();
        String status = getString(clipEnabled ? R.string.str0134 : R.string.str0102);
        list.add(new ListItem(3, getString(R.string.str02cb), status));

        return list;
    }

    private void onSettingClick(View view, int position, ListItem data) {
        openSettingPage(data);
    }

    public final void openSettingPage(ListItem data) {
        // Ids 1 and 3 open a page, id 2 shows a dialog and returns before navigation, and other
        // ids do nothing.
        Class cls;
        int id = data.getId();
        switch (id) {
            case 1: {
                cls = EngineListFragment.class;
                break;
            }
            case 2: {
                showMultiChoiceDialog();
                return;
            }
            case 3: {
                cls = ItemOrderFragment.class;
                break;
            }
            default:
                return;
        }
        FragmentUtils.replaceWithClass(LanguageSettingsFragment.this, cls);
    }

    public final void showMultiChoiceDialog() {
        String[] ranges = new String[]{
                getString(R.string.str0019),
                getString(R.string.str0007),
                getString(R.string.str039b),
                getString(R.string.str001c),
                getString(R.string.str02bb),
                getString(R.string.str02c5)
        };

        int options = prefs.getMaxLines();
        // Collects the indexes of set bits; the array has 10 slots for six options and copyOf
        // trims it to the count found.
        int[] checked = new int[10];
        int count = 0;
        for (int i = 0; i < ranges.length; i++) {
            int mask = 1 << i;
            if ((options & mask) != 0) {
                checked[count] = i;
                count++;
            }
        }

        DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str03a1))
                .setMessage(getString(R.string.str0203))
                .setChoiceItems(ranges, Arrays.copyOf(checked, count))
                .setPositiveButton(android.R.string.ok, (view, result) -> onMultiChoiceConfirmed(view, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private void onMultiChoiceConfirmed(View view, DialogBuilder.DialogResult result) {
        // each selected index is stored as one bit
        int value = 0;
        int[] choices = result.selected;
        // Indexes are summed as bits, e.g. {0, 2} gives 1 + 4 = 5; a null or empty result stores
        // 0.
        if (choices != null && choices.length > 0) {
            for (int i : choices) {
                value += 1 << i;
            }
        }

        prefs.setMaxLines(value);
        // After saving, an OptionFlags flag is raised and the rows are rebuilt so the summary
        // updates without a reload.
        OptionFlags.getInstance().setSansSerif(true);

        updateAdapter(buildSettingItems());
    }


    public final void updateAdapter(List<Object> list) {
        if (adapter == null) {
            return;
        }

        // The diff is computed before the items are replaced so DiffCallback sees both the old and
        // new lists.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), list));
        adapter.setItems(list);
        diff.dispatchUpdatesTo(adapter);
    }
}
