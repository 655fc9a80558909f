/*
 * Shows a horizontal strip of saved password entries by username, with a detail button pinned at
 * the end. The button switches the strip to a two-item view of one entry's username and masked
 * password. passDetail decides which mode buildItemList produces. setPassList and setPassDetail
 * rebuild the list and hand it to updateList, which diffs it against the adapter's items unless
 * the per-item width cap changes. Taps on entries, clicks and long presses on the detail button go
 * to a PassPanelCallback, while tapping the username or password copies that text.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.password.PasswordEntry;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;

import app.util.ObjectUtils;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;
import app.progress.SpacingDecoration;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.DrawableUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class PassPanelView extends FrameLayout {

	/**
	 * Full entry list, kept while the detail view is shown so that list mode can be restored.
	 */
	public final List<PasswordEntry> passes = new ArrayList<>();
	public ImageView detailButton;
	/**
	 * Entry shown in detail mode, or null for list mode; the detail button's icon and click action
	 * follow it.
	 */
	public PasswordEntry passDetail;
	public ItemAdapter adapter;
	/**
	 * Maximum width of each row's text, in pixels, set by recomputeMaxWidth; it is -1 only until
	 * initViews runs.
	 */
	public int maxItemWidth = -1;

	public PassPanelView(Context context) 
	{
		this(context, null);
	}

	public PassPanelView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public PassPanelView(Context context, AttributeSet attrs, int defStyle) 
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
	 * In detail mode a click returns to list mode; otherwise it asks the callback for an entry to
	 * detail. With no callback set, clicks do nothing, even in detail mode.
	 */
	private void setupDetailButton(ImageView button)
	{
		ViewUtils.tintAll(app.ui.theme.ThemeDrawables.getHintColor(getContext()), button);
		button.setImageDrawable(ThemeDrawables.getIcon(getContext(), R.drawable.draw006c, R.string.str0367));
		button.setContentDescription(getContext().getString(R.string.str026c));
		button.setOnClickListener(new PerViewClickListener() {
			@Override
			public void onThrottledClick(View v)
			{
				if (callback != null) {
					if (passDetail != null) {
						PassPanelView.this.setPassDetail(null);
					} else {
						callback.onDetailRequested();
					}
				}
			}
		});
		button.setOnLongClickListener(this::onDetailLongClick);
	}

	private void onPassClick(View v, int position, PasswordEntry item)
	{
		if (callback != null) {
			callback.onPassSelected(item);
		}
	}

	/**
	 * Copies the tapped text; the flag passed is true only for position 1, which holds the
	 * password in detail mode.
	 */
	private void onStringClick(View v, int position, String item)
	{
		UiMessages.copyToClipboard(getContext(), item, position == 1, getContext().getString(R.string.str03a9));
	}

	/**
	 * Returning true consumes the long press whether or not a callback is set.
	 */
	private boolean onDetailLongClick(View v)
	{
		if (callback != null) {
			callback.onDetailLongClick();
		}
		return true;
	}

	/**
	 * Detail mode yields exactly [username, password] in that order, and the string binder relies
	 * on this to mask position 1. List mode yields a copy of passes.
	 */
	public final List<Object> buildItemList()
	{
		if (passDetail != null) {
			List<Object> list = new ArrayList<>();
			list.add(passDetail.getUsername());
			list.add(passDetail.getPassword());
			return list;
		} else {
			return new ArrayList<>(passes);
		}
	}

	public final void initViews()
	{
		// Sets maxItemWidth for an empty list, which is 200dp, before any row can bind.
		recomputeMaxWidth(0);

		// RecyclerView
		RecyclerView recyclerView = new ViewAnchor<>(new RecyclerView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
				.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
				.setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 72)
				.apply(this::setupRecycler)
				.getView();
		// The 72dp end margin leaves room for the 48dp detail button and its 12dp end margin.
		addView(recyclerView);

		// Detail button
		detailButton = new ViewAnchor<>(new ImageView(getContext()), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
				.setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
				.setGravity(Gravity.END)
				.setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
				.setVerticalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 5)
				.setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
				.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
				.setBackgroundRes(R.drawable.draw000e)
				.apply(this::setupDetailButton)
				.getView();
		// Added after the list, so the FrameLayout draws it above the list at the end edge.
		addView(detailButton);

		adapter = new ItemAdapter(Collections.emptyList());

		// PasswordEntry binder
		ItemBinder<PasswordEntry> passBinder = new ItemBinder<PasswordEntry>() {
			@Override
			public void bind(ItemViewHolder holder, PasswordEntry item)
			{
				super.bindBase(holder, item);
				TextView textView = (TextView) holder.itemView;
				textView.setText(item.getUsername());
				// Set on every bind because maxItemWidth changes with the item count.
				textView.setMaxWidth(maxItemWidth);
				TextStyles.refreshTypeface(textView);
			}

			@Override
			public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
			{
				TextView v = new ViewAnchor<>(new TextView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
						.setBackgroundRes(R.drawable.draw000e)
						.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
						.apply(textView -> {
							ViewStyles.setFadingEdge(textView);
							TextStyles.setTextSizePx(textView, app.ui.theme.ThemeDrawables.getSmallSize(textView.getContext()));
							textView.setGravity(Gravity.CENTER);
							textView.setLines(1);
							textView.setMaxLines(1);
							textView.setTypeface(Typeface.DEFAULT);
							textView.setTextColor(app.ui.theme.ThemeDrawables.getTextColor(context));
						})
						.getView();
				return new ItemViewHolder(v);
			}
		};
		passBinder.setClickListener((ItemClickListener<PasswordEntry>) this::onPassClick);

		// String binder (for detail mode)
		ItemBinder<String> stringBinder = new ItemBinder<String>() {
			// Adds an 18dp trailing icon, tinted from a theme attribute, beside each detail value;
			// explicit bounds are needed because the relative compound-drawable setter uses them
			// as given.
			private void styleTextView(Context context, TextView textView)
			{
				ViewStyles.setFadingEdge(textView);
				TextStyles.setTextSizePx(textView, app.ui.theme.ThemeDrawables.getSmallSize(textView.getContext()));
				textView.setGravity(Gravity.CENTER);
				textView.setLines(1);
				textView.setMaxLines(1);
				textView.setTypeface(Typeface.DEFAULT);
				textView.setTextColor(app.ui.theme.ThemeDrawables.getTextColor(context));
				textView.setCompoundDrawablePadding(ViewUtils.dpToPx(PassPanelView.this.getContext(), 2));
				Drawable drawable = ThemeDrawables.getIcon(PassPanelView.this.getContext(), R.drawable.draw002d, 0);
				DrawableUtils.setTint(drawable, ThemeUtils.resolveThemeData(PassPanelView.this.getContext(), R.attr.attr0023));
				int size = ViewUtils.dpToPx(PassPanelView.this.getContext(), 18);
				drawable.setBounds(0, 0, size, size);
				TextViewCompat.setCompoundDrawablesRelative(textView, null, null, drawable, null);
			}

			@Override
			public void bind(ItemViewHolder holder, String item)
			{
				super.bindBase(holder, item);
				// The second item is the password and is shown masked
				final boolean isPassword = holder.getAdapterPosition() == 1;
				TextView textView = (TextView) holder.itemView;
				if (isPassword) {
					// One asterisk per character, so the mask keeps the password's length; a
					// 6-character password becomes ******.
					StringBuilder sb = new StringBuilder();
					for (int i = 0, s = item.length(); i < s; i++) {
						sb.append('*');
					}
					textView.setText(sb);
				} else {
					textView.setText(item);
				}
				textView.setMaxWidth(maxItemWidth);
				TextStyles.refreshTypeface(textView);
			}

			@Override
			public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
			{
				TextView v = new ViewAnchor<>(new TextView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
						.setBackgroundRes(R.drawable.draw000e)
						.setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
						.apply(textView -> styleTextView(context, textView))
						.getView();
				return new ItemViewHolder(v);
			}
		};
		stringBinder.setClickListener((ItemClickListener<String>) this::onStringClick);

		adapter.register(PasswordEntry.class, passBinder);
		adapter.register(String.class, stringBinder);

		recyclerView.setAdapter(adapter);
	}

	/**
	 * When the width cap changes, every bound row needs a new max width. A diff would not rebind
	 * unchanged items, so the whole list is replaced and rebound instead. Otherwise the diff is
	 * calculated before setItems, because the callback reads the adapter's current items as the
	 * old list.
	 */
	public final void updateList(final List<Object> list)
	{
		if (recomputeMaxWidth(list.size())) {
			adapter.setItems(list);
			adapter.notifyDataSetChanged();
			return;
		}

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
				if (oldItem instanceof PasswordEntry)
					return ObjectUtils.areEqual(((PasswordEntry) oldItem).getId(), ((PasswordEntry) newItem).getId());
				// Strings have already matched by equals in areItemsTheSame, so their content is
				// the same.
				if (oldItem instanceof String)
					return true;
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

	/**
	 * The cap is 85 + 35 = 120dp for three or more items and 85 + 115 = 200dp for fewer, converted
	 * to pixels. Returns true only when this differs from the stored cap, which it then replaces.
	 */
	public final boolean recomputeMaxWidth(int itemCount)
	{
		boolean dirty = false;
		int width = ViewUtils.dpToPx(getContext(), 85 + (itemCount >= 3 ? 35 : 115));
		if (width != maxItemWidth) {
			maxItemWidth = width;
			dirty = true;
		}
		return dirty;
	}

	public void setCallback(PassPanelCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Clearing while already in list mode returns early without a rebuild. Otherwise the detail
	 * button swaps its icon and description for the new mode, and the list is rebuilt. Passing a
	 * different entry while in detail mode just replaces the two values shown.
	 */
	public void setPassDetail(PasswordEntry passDetail)
	{
		if (passDetail == null && this.passDetail == null) {
			return;
		}
		this.passDetail = passDetail;
		if (passDetail != null) {
			detailButton.setImageDrawable(ThemeDrawables.getIcon(getContext(), R.drawable.draw002a,
					R.string.str032b));
			detailButton.setContentDescription(getContext().getString(R.string.str0214));
		} else {
			detailButton.setImageDrawable(ThemeDrawables.getIcon(getContext(), R.drawable.draw006c,
					R.string.str0367));
			detailButton.setContentDescription(getContext().getString(R.string.str026c));
		}
		updateList(buildItemList());
	}

	/**
	 * A null or empty list clears the entries. In detail mode the panel first returns to list
	 * mode, which already rebuilds the list, and then forces a full rebind on top of that. In list
	 * mode the new entries are diffed in.
	 */
	public void setPassList(List<PasswordEntry> passList)
	{
		passes.clear();
		if (passList != null && !passList.isEmpty()) {
			passes.addAll(passList);
		}
		if (passDetail != null) {
			setPassDetail(null);
			adapter.notifyDataSetChanged();
		} else {
			updateList(buildItemList());
		}
	}

	public PassPanelCallback callback;

	/**
	 * onDetailRequested fires only for detail-button clicks in list mode; the other two receive
	 * entry taps and long presses on the detail button.
	 */
	public interface PassPanelCallback {
		void onDetailRequested();
		void onPassSelected(PasswordEntry pass);
		void onDetailLongClick();
	}

}
