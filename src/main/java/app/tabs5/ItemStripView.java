/*
 * Shows a horizontal, scrollable strip of search engines followed by one trailing action icon, and
 * tracks which engine is highlighted. setItems and selectByName choose the highlighted engine by
 * pulling a keyword out of a search URL with each engine's search template. Taps go to an
 * ItemStripCallback, which must accept an engine before the selection moves. Every list is built
 * by buildItemList and applied through updateList, which diffs it against the adapter's current
 * items. setColors restyles rows through a payload rebind instead of a full one.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pages.PackageUtils;
import app.storage.sync.SearchEngine;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.theme.ThemeDrawables;
import app.util2.SearchEngines;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;

import app.browser.url.UrlUtils;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.progress.SpacingDecoration;
import app.progress.TopBar;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class ItemStripView extends FrameLayout {

	/**
	 * Engines in display order; buildItemList puts them first, so an engine's index here equals
	 * its adapter position.
	 */
	public final List<SearchEngine> items = new ArrayList<>();
	public RecyclerView recyclerView;
	public ItemAdapter adapter;
	/**
	 * Adapter position of the highlighted engine, or -1 when none matches; the engine binder reads
	 * it on every bind.
	 */
	public int selectedIndex = -1;
	/**
	 * Tint for the action icon and color for engine text; change them through setColors so the
	 * rows are rebound.
	 */
	public int iconColor, textColor;

	public ItemStripView(Context context) 
	{
		this(context, null);
	}

	public ItemStripView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public ItemStripView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initViews();
	}

	private void setupRecycler(RecyclerView recycler)
	{
		recycler.setClipToPadding(false);
		recycler.setItemAnimator(new DefaultItemAnimator());
		recycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		recycler.addItemDecoration(new SpacingDecoration(ViewUtils.dpToPx(getContext(), 6), ViewUtils.dpToPx(getContext(), 4)));
		ViewStyles.styleEdgeEffect(recycler);
	}

	/**
	 * Moves the highlight only when a different engine is tapped and the callback returns true;
	 * with no callback set, the tap does nothing. Both the old and the new position are rebound,
	 * so one row loses the selected state and the other gains it.
	 */
	private void onItemClick(View v, int position, SearchEngine item)
	{
		if (position != selectedIndex && callback != null && callback.onItemSelected(item)) {
			int prev = selectedIndex;
			selectedIndex = position;
			adapter.notifyItemChanged(prev);
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Every tap on the trailing action is forwarded, whatever the current selection.
	 */
	private void onFooterClick(View v, int position, TopBar.TopBarItem item)
	{
		if (callback != null) {
			callback.onActionClick();
		}
	}

	/**
	 * Returns a fresh list of the engines with one action item appended, so the action always sits
	 * at position items.size(); with three engines it lands at position 3.
	 */
	public final List<Object> buildItemList()
	{
		List<Object> list = new ArrayList<>(items);
		list.add(new TopBar.TopBarItem(
				1,
				0,
				ThemeDrawables.getIcon(getContext(), R.drawable.draw008e, R.string.str0375),
				getContext().getString(R.string.str02ca)
		));
		return list;
	}

	/**
	 * Returns only the keyword half of findMatch against the current engines; this is null when
	 * nothing matches or the URL is null or empty.
	 */
	public String findValue(String searchUrl)
	{
		return findMatch(items, searchUrl).second;
	}

	/**
	 * Tries each engine in order: builds its search URL, then asks UrlUtils to extract the keyword
	 * from searchUrl using that template. The first non-empty keyword wins and is returned with
	 * its index, so when two engines could match, the earlier one is chosen. A null or empty list
	 * or URL, or no match at all, gives (-1, null).
	 */
	public final Pair<Integer, String> findMatch(List<SearchEngine> items, String searchUrl)
	{
		if (items != null && !items.isEmpty() && searchUrl != null && !searchUrl.isEmpty()) {
			for (int i = 0, s = items.size(); i < s; i++) {
				SearchEngine item = items.get(i);
				String search = SearchEngines.createEngine(item.getId(), item.getValue()).getSearchUrl();
				String value = UrlUtils.INSTANCE.extractKeyword(searchUrl, search);
				if (value != null && !value.isEmpty()) {
					return Pair.create(i, value);
				}
			}
		}
		return Pair.create(-1, null);
	}

	public final void initViews()
	{
		// RecyclerView
		recyclerView = new ViewAnchor<>(new RecyclerView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
				.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
				.apply(this::setupRecycler)
				.getView();
		addView(recyclerView);

		adapter = new ItemAdapter(Collections.emptyList());

		// SearchEngine binder
		ItemBinder<SearchEngine> itemBinder = new ItemBinder<SearchEngine>() {
			@Override
			public long getItemId(SearchEngine item)
			{
				return item.getId();
			}

			@Override
			public void bind(ItemViewHolder holder, SearchEngine item)
			{
				super.bindBase(holder, item);
				// Selection is read from the holder's position at bind time, which is why taps and
				// selectByName notify both the old and the new position.
				final boolean selected = holder.getAdapterPosition() == selectedIndex;
				TextView textView = (TextView) holder.itemView;
				textView.setText(item.getName());
				textView.setSelected(selected);
				updateTextColor(holder);
				TextStyles.refreshTypeface(textView);
			}

			@Override
			public void bindWithPayloads(ItemViewHolder holder, SearchEngine item, List<Object> payloads)
			{
				// An empty payload list means a full rebind; any payload, such as the one
				// setColors sends, only refreshes the color.
				if (payloads.isEmpty()) {
					bind(holder, item);
				} else {
					updateTextColor(holder);
				}
			}

			@Override
			public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
			{
				TextView v = new ViewAnchor<>(new TextView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
						.setBackgroundDrawable(app.ui.theme.ThemeDrawables.createOutlineDrawable(context))
						.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
						.apply(textView -> {
							// Text takes the theme's icon size and is capped at 96dp with an end
							// ellipsis, so a long engine name stays on one line.
							TextStyles.setTextSizePx(textView, app.ui.theme.ThemeDrawables.getIconSize(textView.getContext()));
							textView.setGravity(Gravity.CENTER);
							textView.setSingleLine();
							textView.setLines(1);
							textView.setMaxLines(1);
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setMaxWidth(ViewUtils.dpToPx(textView.getContext(), 96));
							textView.setTypeface(Typeface.DEFAULT);
						})
						.getView();
				return new ItemViewHolder(v);
			}

			// Builds a new color state list only when the default text color differs from
			// textColor, so repeated payload rebinds with an unchanged color do no work.
			public final void updateTextColor(ItemViewHolder holder)
			{
				TextView textView = (TextView) holder.itemView;
				if (textView.getTextColors().getDefaultColor() != textColor) {
					textView.setTextColor(app.ui.theme.ThemeDrawables.createColorStateList(ItemStripView.this.getContext(), textColor));
				}
			}
		};
		itemBinder.setClickListener((ItemClickListener<SearchEngine>) this::onItemClick);

		// TopBarItem binder
		ItemBinder<TopBar.TopBarItem> actionBinder = new ItemBinder<TopBar.TopBarItem>() {
			@Override
			public long getItemId(TopBar.TopBarItem item)
			{
				return item.id;
			}

			@Override
			public void bind(ItemViewHolder holder, TopBar.TopBarItem item)
			{
				super.bindBase(holder, item);
				ImageView imgView = (ImageView) holder.itemView;
				imgView.setContentDescription(item.title);
				imgView.setImageDrawable(item.icon);
				updateIcon(holder);
			}

			@Override
			public void bindWithPayloads(ItemViewHolder holder, TopBar.TopBarItem item, List<Object> payloads)
			{
				if (payloads.isEmpty()) {
					bind(holder, item);
				} else {
					updateIcon(holder);
				}
			}

			@Override
			public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
			{
				ImageView v = new
						ViewAnchor<>(new ImageView(ItemStripView.this.getContext()), new LinearLayout.LayoutParams(ViewUtils.dpToPx(ItemStripView.this.getContext(), 48),
						LinearLayout.LayoutParams.MATCH_PARENT))
						.setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
						.setBackgroundRes(R.drawable.draw000e)
						.getView();
				return new ItemViewHolder(v);
			}

			public final void updateIcon(ItemViewHolder holder)
			{
				ImageView imgView = (ImageView) holder.itemView;
				ViewUtils.tintAll(iconColor, imgView);
			}
		};
		actionBinder.setClickListener((ItemClickListener<TopBar.TopBarItem>) this::onFooterClick);

		adapter.register(SearchEngine.class, itemBinder);
		adapter.register(TopBar.TopBarItem.class, actionBinder);

		recyclerView.setAdapter(adapter);
	}

	/**
	 * Does nothing before the adapter exists or when both colors are unchanged. The non-null
	 * payload sends every row, engines and action alike, into bindWithPayloads, which recolors
	 * without rebinding text or icons.
	 */
	public void setColors(int iconColor, int textColor)
	{
		if (adapter != null) {
			if (this.iconColor != iconColor || this.textColor != textColor) {
				this.iconColor = iconColor;
				this.textColor = textColor;
				adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new Object());
			}
		}
	}

	/**
	 * The selection is computed from the incoming list before it is copied; the copy keeps its
	 * order, so the index stays valid against this.items. A null list empties the strip and leaves
	 * only the action item.
	 */
	public void setItems(List<SearchEngine> items, String searchUrl)
	{
		selectedIndex = findMatch(items, searchUrl).first;

		// Animate when items change
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		updateList(buildItemList());
	}

	/**
	 * Internal URLs are ignored and return false without touching the selection. Otherwise the
	 * highlight moves to the matching engine, or to -1 when none matches. The old and new rows are
	 * rebound, and a found engine is scrolled into view. Returns whether an engine is selected
	 * afterwards.
	 */
	public boolean selectByName(String name)
	{
		boolean selected = false;
		if (!PackageUtils.isInternalUrl(getContext(), name)) {

			Pair<Integer, String> p = findMatch(items, name);
			if (p.first != selectedIndex) {
				int prev = selectedIndex;
				selectedIndex = p.first;
				adapter.notifyItemChanged(prev);
				adapter.notifyItemChanged(selectedIndex);

				if (selectedIndex >= 0) {
					recyclerView.smoothScrollToPosition(selectedIndex);
				}
			}
			selected = selectedIndex >= 0;
		}
		return selected;
	}

	/**
	 * The diff must be calculated before adapter.setItems, because the callback reads the
	 * adapter's current items as the old list. Items are matched by equals. Contents count as
	 * unchanged when both are the same class and share an id; unchanged rows keep their bound
	 * views.
	 */
	public final void updateList(final List<Object> list)
	{
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override
			public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
			{
				return list.get(newItemPosition).equals(adapter.getItems().get(oldItemPosition));
			}

			@Override
			public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
			{
				Object oldItem = adapter.getItems().get(oldItemPosition);
				Object newItem = list.get(newItemPosition);
				if (oldItem.getClass() != newItem.getClass()) {
					return false;
				}
				if (oldItem instanceof SearchEngine)
					return ((SearchEngine) oldItem).getId() == ((SearchEngine) newItem).getId();
				if (oldItem instanceof TopBar.TopBarItem)
					return ((TopBar.TopBarItem) oldItem).id == ((TopBar.TopBarItem) newItem).id;
				return false;
			}

			@Override
			public int getNewListSize()
			{
				return list.size();
			}

			@Override
			public int getOldListSize()
			{
				return adapter.getItemCount();
			}
		});
		adapter.setItems(list);
		diffResult.dispatchUpdatesTo(adapter);
	}

	public void setCallback(ItemStripCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * onItemSelected returns true to accept the new selection; onActionClick receives taps on the
	 * trailing action.
	 */
	public interface ItemStripCallback {
		boolean onItemSelected(SearchEngine searchEngine);
		void onActionClick();
	}

	public ItemStripCallback callback;

}
