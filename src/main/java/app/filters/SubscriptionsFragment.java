/*
 * Manages the list of filter subscriptions: adding, editing, removing, enabling and downloading
 * them, plus the update interval. The mutable subscriptions list is the shared state. Edits change
 * it, set changed, and refresh the rows through buildItems and submitItems or notifyItemChanged.
 * Downloads run on IO threads via checkUpdate and report an index back on the main thread.
 * flushPrefs is called on pause and after a full update; when changed is set, it hands the list to
 * FilterEngine.updateSubscriptions in the background.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.url.UrlHelper;
import app.dialog.DialogBuilder;
import app.filter.FilterEngine;
import app.filter.model.Subscription;
import app.filter.util.SubscriptionLists;
import app.filter.util.UrlUtils;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemLongClickListener;
import app.ui.rows.SubscriptionItemBinder;
import app.ui.util.FragmentUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.util.LocaleUtils;
import app.util2.FileUtils2;
import app.util2.MenuItemHelper;
import app.util2.UiThreads;
import inject.AppComponent2;
import mark.viz.gp.R;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import autodispose2.ObservableSubscribeProxy;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class SubscriptionsFragment extends PlaceholderListFragment {
    public FilterEngine prefs;
    public ReaderSettings settings;
    public List<Subscription> subscriptions;
    public ItemAdapter adapter;
    /**
     * Set by edits to subscriptions and by successful downloads. flushPrefs clears it before
     * writing, so one batch of edits is applied once.
     */
    public boolean changed = false;
    /**
     * Guards updateAll so that a second tap while downloads run does not start another batch.
     */
    public boolean updating = false;

    /**
     * buildItems makes one ListItem, with id 2, and tapping it opens the interval dialog. Id 1
     * would start a full update instead.
     */
    private void onItemClicked(View view, int position, ListItem item) {
        if (item.getId() == 1) {
            this.updateAll();
        } else {
            this.showIntervalDialog(item, position);
        }
    }

    private void applyChanges() {
        this.prefs.updateSubscriptions(this.subscriptions);
    }

    private void onIntervalPicked(AdapterView parent, View view, int position, long id) {
        // position indexes the same day presets that currentIntervalIndex uses, and the value is
        // stored in milliseconds. Position 2 is 3 days: 3*24*60*60*1000 = 259200000. The largest,
        // 15 days, is 1296000000, which still fits in int arithmetic.
        this.settings.setLongSetting("filter_subscriptions", (new int[]{0, 1, 3, 7, 15})[position] * 24 * 60 * 60 * 1000);
        this.submitItems(this.buildItems());
    }

    private void onAddClicked(View view) {
        this.fetchRecommended();
    }

    private void onUpdateClicked(View view) {
        this.updateAll();
    }

    /**
     * Each successful download in updateAll lands here, so rows refresh as downloads finish rather
     * than once at the end.
     */
    private void onRefreshed(Integer result) {
        this.changed = true;
        this.submitItems(this.buildItems());
    }

    /**
     * Called only when the download stream completes. The popup depends on changed, which
     * flushPrefs then clears.
     */
    private void onUpdateDone() {
        if (this.changed) {
            UiMessages.showPopupRes(this.requireContext(), R.string.str03d2);
        }

        this.flushPrefs();
        this.updating = false;
    }

    /**
     * Runs on an IO thread. The index is found again by URL because the list may have changed
     * during the download. -1 means the download failed or the URL is no longer listed.
     */
    private Integer updateSubscription(Subscription subscription) {
        int index;
        if (UrlUtils.download(subscription.getUrl(), subscription.getFilePath())) {
            UrlUtils.updateMetadata(subscription);
            index = this.indexOfSubscription(subscription.getUrl());
        } else {
            index = -1;
        }

        return index;
    }

    private boolean isNotSubscribed(Subscription subscription) {
        return !this.subscriptions.contains(subscription);
    }

    /**
     * With no suggestions left, this goes straight to the URL dialog. Otherwise the chooser lists
     * their titles plus one last entry for a custom URL. For 3 suggestions, titles has 4 entries,
     * and position 3 opens the URL dialog.
     */
    private void showAddChooser(List list) {
        int size = list.size();
        if (size == 0) {
            this.showEditDialog(-1, null);
            return;
        }
        String[] titles = new String[size + 1];
        for (int i = 0; i < size; i++) {
            titles[i] = ((Subscription) list.get(i)).getTitle();
        }
        titles[size] = this.getString(R.string.str00cc);
        DialogBuilder.create(this.requireContext()).setTitle2(R.string.str0041).setItems2(
            titles,
            (parent, view, position, id) -> this.onChooserItemPicked(size, list, parent, view, position, id)
        ).show();
    }

    /**
     * Rejects invalid URLs and any normalized URL already in the list, compared ignoring case. The
     * old URL's index decides between replacing and appending. A new subscription has no old URL,
     * so it gets index -1, is appended, and receives a random file name in the filters directory.
     */
    private void onEditConfirmed(Subscription subscription, boolean isNew, View view, DialogBuilder.DialogResult result) {
        String input = result.edit[0];
        UrlHelper urlHelper = UrlHelper.instance;
        if (!urlHelper.isValidUrl(input)) {
            UiMessages.showPopupRes(this.requireContext(), R.string.a05);
            return;
        }
        String oldUrl = subscription == null ? null : subscription.getUrl();
        String newUrl = urlHelper.normalizeUrl(input, null);
        if (this.indexOfSubscription(newUrl) >= 0) {
            UiMessages.showPopupRes(this.requireContext(), R.string.str016a);
            return;
        }
        int index = this.indexOfSubscription(oldUrl);
        if (isNew) {
            subscription = new Subscription();
            subscription.setFilePath(FileUtils2.getFiltersFile(this.requireContext(), UUID.randomUUID() + ".txt"));
        }
        subscription.setUrl(newUrl);
        List<Subscription> subscriptions = this.subscriptions;
        if (index < 0) {
            subscriptions.add(subscription);
        } else {
            subscriptions.set(index, subscription);
        }
        this.submitItems(this.buildItems());
        this.changed = true;
    }

    /**
     * count is the number of suggestions, so a position at or past it means the custom-URL entry.
     */
    private void onChooserItemPicked(int count, List list, AdapterView parent, View view, int position, long id) {
        if (position >= count) {
            this.showEditDialog(-1, null);
            return;
        }
        this.subscriptions.size();
        ((List) this.subscriptions).add(list.get(position));
        this.submitItems(this.buildItems());
        this.changed = true;
    }

    /**
     * A negative result means the download failed or the URL is gone, so the rows are left as they
     * are.
     */
    private void onCheckDone(Integer result) {
        if (result.intValue() < 0) {
            return;
        }
        this.submitItems(this.buildItems());
    }

    /**
     * Looks the subscription up again by URL, because the list may have changed while the dialog
     * was open; if it is gone, nothing is removed. The downloaded file is deleted along with the
     * entry.
     */
    private void onRemoveConfirmed(Subscription subscription, View view, DialogBuilder.DialogResult result) {
        int index = this.indexOfSubscription(subscription.getUrl());
        if (index < 0) {
            return;
        }
        this.subscriptions.remove(index);
        FileUtils2.deletePath(subscription.getFilePath());
        this.changed = true;
        this.submitItems(this.buildItems());
    }

    /**
     * option follows the order of the labels built in onLongClick. 0 opens PathListFragment for
     * the subscription's file, 1 downloads this one subscription, 2 edits it, 3 copies its URL and
     * 4 asks to remove it.
     */
    private void onOptionSelected(Subscription subscription, int position, AdapterView parent, View view, int option, long id) {
        if (option != 0) {
            if (option != 1) {
                if (option != 2) {
                    if (option != 3) {
                        if (option == 4) {
                            // Falls back to the URL's host name when the subscription has no
                            // title.
                            String title = subscription.getTitle() != null ? subscription.getTitle() : UrlHelper.instance.getHostname(subscription.getUrl());
                            UiMessages.showDialogWithTitleRes(
                                this.requireContext(), R.string.str0013,
                                this.getString(R.string.str00e4, title),
                                (dialogView, result) -> this.onRemoveConfirmed(subscription, dialogView, result)
                            );
                        }
                    } else {
                        UiMessages.copyWithMessageRes(this.requireContext(), subscription.getUrl(), R.string.str03aa);
                    }
                } else {
                    this.showEditDialog(position, subscription);
                }
            } else {
                UiMessages.showPopupRes(this.requireContext(), R.string.str03d8);
                this.checkUpdate(subscription).observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
                    .subscribe(result -> this.onCheckDone(result), Timber::e);
            }
        } else {
            FragmentUtils.replaceWithArgs(
                this, PathListFragment.class,
                PathListFragment.createArguments(subscription.getFilePath(), subscription.getTitle())
            );
        }
    }

    @Override
    public void onPause() {
        // Writes pending changes whenever the screen pauses, not only after an update.
        this.flushPrefs();
        super.onPause();
    }

    /**
     * When prefs.isEnabled is true, the list comes from the subscribed-list file for the current
     * locale; otherwise it comes from the engine's stored subscriptions. Clearing first keeps a
     * reload from doubling entries.
     */
    public final void loadSubscriptions() {
        this.subscriptions.clear();
        if (this.prefs.isEnabled()) {
            this.subscriptions.addAll(
                SubscriptionLists.load(
                    FileUtils2.getSubscribedFile(this.requireContext()),
                    LocaleUtils.getLocale(this.requireContext())
                )
            );
        } else {
            this.subscriptions.addAll(this.prefs.getSubscriptions());
        }

        this.submitItems(this.buildItems());
    }

    /**
     * Flips enabled in place. buildItems adds the same references held in subscriptions, so only
     * this row is redrawn, and the change is written later by flushPrefs.
     */
    public final void onToggle(View view, int position, Subscription subscription) {
        this.changed = true;
        subscription.setEnabled(!subscription.isEnabled());
        this.adapter.notifyItemChanged(position);
    }

    public final boolean onLongClick(View view, int position, Subscription subscription) {
        DialogBuilder.create(this.requireContext()).setItems2(
            new String[]{
                this.getString(R.string.str002b),
                this.getString(R.string.str03d1),
                this.getString(R.string.str0018),
                this.getString(R.string.str000e),
                this.getString(R.string.str0013)
            },
            (parent, itemView, option, id) -> this.onOptionSelected(subscription, position, parent, itemView, option, id)
        ).showAsDropDown(view);
        return false;
    }

    public final void flushPrefs() {
        if (this.changed) {
            // Cleared before the background apply, so a later call, such as onPause after
            // onUpdateDone, does not apply the same list again.
            this.changed = false;
            UiThreads.runInBackground(() -> this.applyChanges());
        }
    }

    public final void showIntervalDialog(ListItem item, int position) {
        DialogBuilder.create(this.requireContext()).setTitle2(R.string.str03d3).setSingleChoiceItems(
            R.array.array0009,
            this.currentIntervalIndex(),
            (parent, view, index, id) -> this.onIntervalPicked(parent, view, index, id)
        ).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is created here, so the methods that read subscriptions depend on the view
        // having been created.
        this.subscriptions = new ArrayList<>();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder listItemBinder = new ActionItemAdapter();
        // Rows are bound by class: the interval row, the header text, and each Subscription, which
        // gets tap-to-toggle and a long-press menu.
        listItemBinder.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) -> this.onItemClicked(itemView, position, item));
        this.adapter.register(ListItem.class, listItemBinder);
        TextItemBinder2 headerBinder = new TextItemBinder2();
        this.adapter.register(TextItem2.class, headerBinder);
        SubscriptionItemBinder subscriptionBinder = new SubscriptionItemBinder();
        subscriptionBinder.setClickListener((ItemClickListener<Subscription>) (itemView, position, subscription) -> this.onToggle(itemView, position, subscription));
        subscriptionBinder.setLongClickListener((ItemLongClickListener<Subscription>) (itemView, position, subscription) -> this.onLongClick(itemView, position, subscription));
        this.adapter.register(Subscription.class, subscriptionBinder);
        this.recyclerView.setAdapter(this.adapter);
        this.loadSubscriptions();
    }

    public final void submitItems(List<Object> items) {
        // The diff must be computed against the adapter's old items before setItems replaces them.
        // It is then dispatched so that only changed rows update.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(this.adapter.getItems(), items));
        this.adapter.setItems(items);
        diff.dispatchUpdatesTo(this.adapter);
        this.setShowPlaceholder(items.isEmpty());
    }

    /**
     * Only enabled subscriptions are downloaded, and the last-update time is recorded before the
     * downloads start. checkUpdate subscribes each one on IO, so flatMap may run them at once and
     * results can arrive in any order. Negative results are filtered out, and errors are only
     * logged.
     */
    public final void updateAll() {
        if (this.updating) {
            return;
        }
        this.updating = true;
        List<Subscription> enabled = new ArrayList<>();
        for (Subscription subscription : this.subscriptions) {
            if (subscription.isEnabled()) {
                enabled.add(subscription);
            }
        }

        if (enabled.size() == 0) {
            this.updating = false;
            return;
        }

        this.settings.setTimestampFor("filter_subscriptions", System.currentTimeMillis());
        UiMessages.showPopupRes(this.requireContext(), R.string.str011a);
        ((ObservableSubscribeProxy) Observable.fromIterable(enabled)
            .flatMap(subscription -> this.checkUpdate(subscription))
            .filter(result -> result.intValue() >= 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(this)))
            .subscribe((Consumer<Integer>) result -> this.onRefreshed(result), (Consumer<Throwable>) Timber::e, () -> this.onUpdateDone());
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str016c);
        toolbar.addMenuItem(
            TopBar.TopBarItem.create(ThemeDrawables.getIcon(this.requireContext(), R.drawable.draw001e, R.string.str0328), this.getString(R.string.str0022)),
            view -> this.onAddClicked(view)
        );
        toolbar.addMenuItem(
            new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, this.getString(R.string.str03d1)),
            view -> this.onUpdateClicked(view)
        );
    }

    public final Observable<Integer> checkUpdate(Subscription subscription) {
        return Observable.just(subscription).map(item -> this.updateSubscription(item)).subscribeOn(Schedulers.io());
    }

    public final void fetchRecommended() {
        Observable.fromIterable(
            SubscriptionLists.load(
                FileUtils2.getSubscribedFile(this.requireContext()),
                LocaleUtils.getLocale(this.requireContext())
            )
        )
            .filter(subscription -> this.isNotSubscribed(subscription))
            .toList()
            .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
            .subscribe(list -> this.showAddChooser(list), Timber::e);
    }

    /**
     * When the list is not empty, the interval row goes at index 0 and a header at index 1, so
     * subscriptions start at adapter position 2. An empty list yields no rows, and submitItems
     * then shows the placeholder.
     */
    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();
        if (this.subscriptions.size() > 0) {
            items.add(
                0,
                new ListItem(
                    2,
                    this.getString(R.string.str03d3),
                    ThemeUtils.getStringArrayItem(this.requireContext(), R.array.array0009, this.currentIntervalIndex())
                )
            );
            items.add(1, new TextItem2(this.getString(R.string.str016c)));
        }

        items.addAll(this.subscriptions);
        return items;
    }

    /**
     * A negative position or a null subscription means adding a new one. Editing prefills the
     * current URL.
     */
    public final void showEditDialog(int position, Subscription subscription) {
        boolean isNew;
        if (position >= 0 && subscription != null) {
            isNew = false;
        } else {
            isNew = true;
        }

        int title;
        if (isNew) {
            title = R.string.str0041;
        } else {
            title = R.string.str0125;
        }

        String initialUrl;
        if (isNew) {
            initialUrl = "https://";
        } else {
            initialUrl = subscription.getUrl();
        }

        DialogBuilder.create(this.requireContext()).setTitle2(title).addEditText(1, initialUrl, R.string.str0196, 3).setCanceledOnTouchOutside(false).setPositiveButton(
            android.R.string.ok,
            (view, result) -> this.onEditConfirmed(subscription, isNew, view, result)
        ).setNegativeButton(android.R.string.cancel, null).show();
    }

    public final int currentIntervalIndex() {
        // For a stored 5 days, 432000000 ms, the presets 0, 1 and 3 days pass, so the index is 2.
        // A value below one day gives 0.
        long interval = this.settings.getLongSetting("filter_subscriptions");
        int[] days = new int[]{0, 1, 3, 7, 15};
        int index = 0;

        // Picks the largest preset that does not exceed the stored interval
        for (int i = 0; i < 5; ++i) {
            if (interval >= (long) days[i] * 24L * 60L * 60L * 1000L) {
                index = i;
            }
        }

        return index;
    }

    /**
     * Matches URLs ignoring case and returns the first hit. Null or empty input gives -1, which
     * callers treat as not listed.
     */
    public final int indexOfSubscription(String url) {
        if (url != null && !url.isEmpty()) {
            int size = this.subscriptions.size();

            for (int i = 0; i < size; ++i) {
                if (url.equalsIgnoreCase(this.subscriptions.get(i).getUrl())) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // prefs and settings must be in place before onViewCreated and loadSubscriptions read
        // them.
        AppComponent2.get(context).inject(this);
    }
}
