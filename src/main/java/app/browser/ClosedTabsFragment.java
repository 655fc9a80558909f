/*
 * Shows the tabs held in the TabStore, newest first under date headers, and lets the user search,
 * reopen, queue, delete, copy, share or clear them. Every store access runs on the io scheduler,
 * and results return on the main thread bound to the view lifecycle. Ids the user picks build up
 * in tabOrder, and onDestroy hands them to the parent fragment as the "restore_tabs" result. The
 * search query and scroll position are cached on pause for 180 seconds and restored by the first
 * list load.
 */
package app.browser;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.browser.url.UrlUtils;
import app.cache.BundleCache;
import app.date.group.ContextDateLabelFormatter;
import app.date.group.DateGroups;
import app.dialog.DialogBuilder;
import app.progress.TabBar;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.tabs3.TabEntry;
import app.tabs3.TabStore;
import app.tabs5.SearchPanel;
import app.theme.ThemeDrawables;
import app.ui.fragment.BaseListFragment;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.list.SectionInfo;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.settings.OptionListFragment;
import ui.stickyheader.StickyHeaderDecoration;
import app.ui.util.DrawableUtils;
import app.ui.util.FragmentUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.FaviconStore;
import app.util2.IntentUtils;
import app.util2.MenuItemHelper;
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

public class ClosedTabsFragment extends BaseListFragment {
   public TabBar actionBar;
   public TabBar.TabItem clearAllItem;
   public Drawable searchIcon;
   public SearchPanel emptyView;
   public View emptyContainer;
   public EditText searchField;
   public TabStore tabRepository;
   public RecyclerView tabList;
   public BaseAdapter2<TabEntry> tabAdapter;
   /**
    * Ids picked for reopening, in the order picked; both adding paths keep each id in the list at
    * most once.
    */
   public final List<String> tabOrder = new ArrayList<>();
   public TabBar.TabItem moreItem;
   /**
    * Makes the cached scroll position apply only on the first list shown, so later searches or
    * reloads keep the user's scroll.
    */
   public boolean positionRestored;
   /**
    * Last empty state pushed to the view; it starts false, which matches the clear-all item
    * starting enabled.
    */
   public boolean showingEmpty;
   /**
    * Date grouping for the sticky headers; it must be rebuilt in the same order as the adapter
    * items, or headers land on the wrong rows.
    */
   public final DateGroups selectionTracker = new DateGroups();
   /**
    * Stays null unless a tab was opened directly; a tab only queued through the menu does not set
    * it.
    */
   public String selectedTabId = null;

   public ClosedTabsFragment() {
   }

   @Override
   public void onPause() {
      // Saved before the superclass pause while the list and search field still hold their current
      // state.
      this.saveScrollState();
      super.onPause();
   }

   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      AppComponent2.get(this.requireContext()).inject(this);
   }

   @Override
   public View createContentView(LayoutInflater inflater, ViewGroup container) {
      // -1 is MATCH_PARENT for both width and height.
      SearchPanel view = new ViewAnchor<>(new SearchPanel(this.requireContext()), new ViewGroup.LayoutParams(-1, -1)).getView();
      tabList = view.resultList;
      tabList.setHasFixedSize(true);
      emptyContainer = view.emptyView;
      searchField = view.searchInput;
      actionBar = view.bottomBar;
      clearAllItem = new TabBar.TabItem(R.id.id00b0, this.getString(R.string.str0014));
      clearAllItem.setPrimary(true);
      clearAllItem.setDisabled(false);
      moreItem = new TabBar.TabItem(R.id.id00b4, this.getString(R.string.str020f));
      actionBar.addLeftItem(moreItem);
      actionBar.addRightItem(clearAllItem);
      this.emptyView = view;
      return view;
   }

   @Override
   public void onViewCreated(View view, Bundle savedState) {
      super.onViewCreated(view, savedState);
      Drawable clearIcon = ThemeDrawables.getIcon(this.requireContext(), R.drawable.draw002a, R.string.str032b);
      if (clearIcon != null) {
         clearIcon.setColorFilter(ThemeUtils.resolveThemeData(this.requireContext(), R.attr.attr0023), PorterDuff.Mode.SRC_IN);
      }

      ViewUtils.setBackground(this.searchField, clearIcon);
      // The cached query goes back into the field before the text-change subscription below is set
      // up.
      Bundle cache = BundleCache.getInstance().get("CLOSED_TABS_CACHE");
      if (cache != null) {
         this.searchField.setText(cache.getString("query", ""));
      }

      // Debouncing by 100 ms runs one search per pause in typing instead of one per keystroke.
      TextViewObservables.textChanges(this.searchField)
              .debounce(100L, TimeUnit.MILLISECONDS)
              .observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner()))
              .subscribe(
                      text -> this.onSearchTextChanged(text),
                      Timber::w
              );
      actionBar.setOnActionClickListener(
              (v, item) -> this.onToolbarAction(v, item)
      );
      // Fallback icon for rows whose URL has no stored favicon.
      searchIcon = ThemeDrawables.getIcon(this.requireContext(), R.drawable.draw0052, R.string.str0338);
      int iconColor = ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0023);
      DrawableUtils.setTint(searchIcon, iconColor);
      ViewStyles.styleEdgeEffect(tabList);
      ViewStyles.applyOverScrollMode(tabList);
      selectionTracker.setLabelFormatter(new ContextDateLabelFormatter(this.requireContext()));
      // Headers come from selectionTracker by adapter position, so they follow whatever list the
      // tracker last rebuilt.
      StickyHeaderDecoration headerDecoration = new StickyHeaderDecoration(
              ClosedTabsFragment.this.requireContext(), selectionTracker::getHeaderForPosition
      );
      headerDecoration.setRoundedMode(1);
      headerDecoration.setHeaderColor(
              ThemeUtils.resolveThemeData(ClosedTabsFragment.this.requireContext(), R.attr.attr0008)
      );
      tabList.addItemDecoration(headerDecoration);
      tabList.setLayoutManager(new LinearLayoutManager(this.requireContext()));

      tabAdapter = new SingleLayoutAdapter<TabEntry>(ViewFactory.checkboxType(), new ArrayList<>()) {
         @Override
         public void bindItem(ItemViewHolder holder, TabEntry item, int position) {
            ImageView favicon = (ImageView) holder.findView(ViewFactory.ICON_ID);
            Uri faviconUri = FaviconStore.getFaviconUri(ClosedTabsFragment.this.requireContext(), item.getUrl());
            if (faviconUri == null) {
               favicon.setImageDrawable(searchIcon);
            } else {
               favicon.setImageURI(faviconUri);
            }
            // Titles are cut to 256 characters; an empty result shows a placeholder string
            // instead.
            String title = StringUtils.truncate(item.getTitle(), 256);
            String display = StringUtils.isEmpty(title) ? ClosedTabsFragment.this.getString(R.string.str03d0) : title;
            holder.setText2(ViewFactory.TITLE_ID, display);
            holder.setText2(ViewFactory.SUBTITLE_ID, UrlUtils.INSTANCE.getDisplayUrl(item.getUrl()));
         }

         @Override
         public void onViewCreated(View view) {
            TextView subtitle = (TextView) view.findViewById(ViewFactory.SUBTITLE_ID);
            ViewStyles.setFadingEdge(subtitle);
         }
      };
      tabAdapter.setClickListener(
              (v, pos) -> this.onTabClicked(v, pos)
      );
      tabAdapter.setLongClickListener(
              (v, pos) -> this.onTabLongClick(v, pos)
      );
      tabList.setAdapter(tabAdapter);
      // Starts with the full list; searching replaces it through the same showTabs path.
      this.reloadTabs();
   }

   @Override
   public void configureHeader(TopBar bar) {
      super.configureHeader(bar);
      MenuItemHelper.setupItem(bar, this.getString(R.string.str028c));
   }

   /**
    * Loads every tab on the io thread and shows it on the main thread; binding to the view
    * lifecycle owner ties the subscription to the view's lifetime.
    */
   public final void reloadTabs() {
      ClosedTabsFragment self = this;
      Single.fromCallable(
              () -> self.loadTabs()
      ).subscribeOn(
              Schedulers.io()
      ).observeOn(
              AndroidSchedulers.mainThread()
      ).to(
              Observables.fromLiveData(self.getViewLifecycleOwner())
      ).subscribe(
              tabs -> self.showTabs((List<TabEntry>) tabs),
              Timber::w
      );
   }

   private List loadTabs() {
      return this.tabRepository.getAllTabs();
   }

   /**
    * Shared by the full load and by search, so both get the same ordering, headers and empty
    * state. The list passed in is sorted in place.
    */
   public final void showTabs(List<TabEntry> tabs) {
      // newest first
      Collections.sort(tabs, (a, b) -> {
         // The operands are swapped, so the order is descending: tabs visited at 9 and at 5 come
         // out as 9, then 5.
         long aTime = b.getLastVisitedAt();
         long bTime = a.getLastVisitedAt();
         return aTime < bTime ? -1 : (aTime == bTime ? 0 : 1);
      });
      // Rebuilt before the adapter is notified, so header lookups made during the redraw already
      // match the new positions.
      selectionTracker.rebuild(tabs, TabEntry::getLastVisitedAt);
      this.tabAdapter.setItems(tabs);
      this.tabAdapter.notifyDataSetChanged();
      this.setEmptyState(tabs.isEmpty());
      // The flag is set before the cache is read, so a missing cache or layout manager still
      // counts as restored.
      if (!this.positionRestored) {
         this.positionRestored = true;
         Bundle cache = BundleCache.getInstance().get("CLOSED_TABS_CACHE");
         if (cache != null && this.tabList != null && this.tabList.getLayoutManager() != null) {
            int scrollPos = cache.getInt("position", 0);
            int topOffset = cache.getInt("offset", 0);
            ((LinearLayoutManager) this.tabList.getLayoutManager()).scrollToPositionWithOffset(scrollPos, topOffset);
         }
      }
   }

   /**
    * Skips the work when the state has not changed, so the empty view and the clear-all item are
    * touched only on a real change.
    */
   public final void setEmptyState(boolean isEmpty) {
      if (isEmpty == this.showingEmpty) {
         return;
      }
      this.emptyView.setEmpty(isEmpty);
      this.showingEmpty = isEmpty;
      this.updateClearItem(isEmpty);
   }

   /**
    * The clear-all item is disabled exactly when the list is empty.
    */
   public final void updateClearItem(boolean disabled) {
      clearAllItem.setDisabled(disabled);
      actionBar.updateItems(clearAllItem);
   }

   /**
    * Search results are capped at 1024 tabs.
    */
   private List searchTabs(String query) {
      return tabRepository.findTabs(query, 1024);
   }

   /**
    * A result is sent only if at least one tab was picked; "selected" may be null when tabs were
    * only queued.
    */
   @Override
   public void onDestroy() {
      if (!this.tabOrder.isEmpty()) {
         String[] orderArray = this.tabOrder.toArray(new String[0]);
         Bundle result = new Bundle();
         result.putStringArray("tabs", orderArray);
         result.putString("selected", this.selectedTabId);
         this.getParentFragmentManager().setFragmentResult("restore_tabs", result);
      }

      super.onDestroy();
   }

   /**
    * Records the tab, makes it the selected one and leaves through the back action, which finally
    * reaches onDestroy and sends the result.
    */
   private void onTabClicked(View view, int position) {
      TabEntry tab = this.tabAdapter.getItem(position);
      if (!this.tabOrder.contains(tab.getId())) {
         this.tabOrder.add(tab.getId());
      }

      this.selectedTabId = tab.getId();
      this.requireActivity().onBackPressed();
   }

   /**
    * The order of these five labels fixes the meaning of indexes 0 to 4 in onTabMenuSelected.
    */
   private boolean onTabLongClick(View view, int position) {
      String[] options = new String[]{
         getString(R.string.str0025), getString(R.string.str0026),
         getString(R.string.str0013), getString(R.string.str000e), getString(R.string.str0032)
      };
      DialogBuilder.create(view.getContext())
              .setItems2(
                      options,
                      (parent, v, which, id) -> onTabMenuSelected(position, parent, v, which, id)
              )
              .showAsDropDown(view);
      // Returning true consumes the long press, so no normal click follows it.
      return true;
   }

   /**
    * position is the row that was long-pressed and is used for both the lookup and any later
    * removal.
    */
   private void onTabMenuSelected(int position, AdapterView parent, View v, int which, long id) {
      TabEntry tab = this.tabAdapter.getItem(position);
      switch (which) {
         case 0:
         case 1:
            // Removing before adding moves an already queued id to the end instead of listing it
            // twice.
            this.tabOrder.remove(tab.getId());
            this.tabOrder.add(tab.getId());
            if (which == 1) {
               this.selectedTabId = tab.getId();
               this.requireActivity().onBackPressed();
            } else {
               UiMessages.showPopupRes(this.requireContext(), R.string.str0242);
            }
            break;
         case 2:
            // The delete runs on the io thread; the row is removed only after the store reports
            // success.
            Single.fromCallable(
                    () -> deleteTab(tab)
            ).subscribeOn(
                    Schedulers.io()
            ).observeOn(
                    AndroidSchedulers.mainThread()
            ).to(
                    Observables.fromLiveData(this.getViewLifecycleOwner())
            ).subscribe(
                    deleted -> this.onTabDeleted(position, (Boolean) deleted),
                    Timber::w
            );
            break;
         case 3:
            UiMessages.copyWithMessageRes(this.requireContext(), tab.getUrl(), R.string.str03aa);
            break;
         case 4:
            IntentUtils.shareText(this.requireContext(), tab.getUrl());
      }

   }

   private Boolean deleteTab(TabEntry tab) {
      return this.tabRepository.deleteTab(tab.getId());
   }

   /**
    * A false result leaves the list and headers unchanged.
    */
   private void onTabDeleted(int position, Boolean deleted) {
      if (deleted) {
         // The header is read before removal, because afterwards this position belongs to the next
         // tab.
         SectionInfo oldSection = this.selectionTracker.getHeaderForPosition(position);
         this.selectionTracker.removeTimestamp(position);
         this.tabAdapter.removeItem(position);
         // When the removed row began a date section, the row just above it is redrawn.
         if (oldSection.isFirst()) {
            this.tabAdapter.notifyItemChanged(position - 1, false);
         }

         // Deleting the last row switches to the empty view and disables clear-all.
         this.setEmptyState(this.tabAdapter.getItemCount() == 0);
      }

   }

   /**
    * Clearing happens only after the user confirms in this dialog.
    */
   public final void showClearDialog() {
      UiMessages.showDialogRes(this.requireContext(), R.string.str0014, R.string.str00fb, (v, dialog) -> confirmClearAllAndReload((View)v, (DialogBuilder.DialogResult)dialog));
   }

   private void confirmClearAllAndReload(View view, DialogBuilder.DialogResult dialog) {
      ClosedTabsFragment self = this;
      Single.fromCallable(
              () -> this.clearAllTabs()
      ).subscribeOn(
              Schedulers.io()
      ).observeOn(
              AndroidSchedulers.mainThread()
      ).to(
              Observables.fromLiveData(self.getViewLifecycleOwner())
      ).subscribe(
              cleared -> self.onClearedAll((Boolean) cleared),
              Timber::w
      );
   }

   private Boolean clearAllTabs() {
      return this.tabRepository.deleteAllTabs();
   }

   /**
    * The list is reloaded only when the store reports the clear succeeded.
    */
   private void onClearedAll(Boolean cleared) {
      if (cleared) {
         this.reloadTabs();
      }

   }

   private void onSearchTextChanged(CharSequence text) {
      this.search(text.toString());
   }

   /**
    * Dispatches on the item ids given to clear-all and the left item in createContentView.
    */
   private void onToolbarAction(View view, TabBar.TabItem item) {
      int itemId = item.getId();
      if (itemId == R.id.id00b0) {
         this.showClearDialog();
      } else if (itemId == R.id.id00b4) {
         FragmentUtils.replaceWithClass(this, OptionListFragment.class);
      }
   }

   /**
    * A null or empty query falls back to the full list, so clearing the search field shows every
    * tab again.
    */
   public final void search(String query) {
      if (query != null && !query.isEmpty()) {
         ClosedTabsFragment self = this;
         Single.fromCallable(
                 () -> {
                    return self.searchTabs(query);
                 }
         ).subscribeOn(
                 Schedulers.io()
         ).observeOn(
                 AndroidSchedulers.mainThread()
         ).to(
                 Observables.fromLiveData(self.getViewLifecycleOwner())
         ).subscribe(
                 tabs -> self.showTabs((List<TabEntry>) tabs),
                 Timber::w
         );
      } else {
         this.reloadTabs();
      }

   }

   /**
    * Needs both the list and its layout manager; without them nothing is cached, not even the
    * query.
    */
   public final void saveScrollState() {
      if (this.tabList != null) {
         if (this.tabList.getLayoutManager() != null) {
            // The cache entry expires after 180 seconds, after which the screen opens with an
            // empty query at the top of the list.
            BundleCache.Builder cacheBuilder = BundleCache.newBuilder().setKey("CLOSED_TABS_CACHE").setExpirySeconds(180);
            if (this.searchField != null) {
               cacheBuilder.putString("query", this.searchField.getText().toString());
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) this.tabList.getLayoutManager();
            // The first child's adapter position plus its top pixel offset lets
            // scrollToPositionWithOffset put the same row back at the same spot; with no child,
            // only the query is saved.
            View firstVisible = layoutManager.getChildAt(0);
            if (firstVisible != null) {
               cacheBuilder.putInt("position", layoutManager.getPosition(firstVisible)).putInt("offset", firstVisible.getTop());
            }

            cacheBuilder.commit();
         }
      }
   }
}
