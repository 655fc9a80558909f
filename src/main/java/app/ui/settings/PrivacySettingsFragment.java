/*
 * Settings list with one navigation row and up to two switches backed by ToggleFlags in the shared
 * settings. buildRows decides which rows exist from the platform version, and the click handlers
 * route by row id. A switch writes its flipped value to settings and then updates its own row in
 * place.
 */
package app.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DiffUtil;

import app.flags.ReaderSettings;
import app.flags.ToggleFlags;
import app.progress.TopBar;
import app.theme.ThemeImportFragment;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.util2.MenuItemHelper;
import app.util2.SystemBarUtils;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrivacySettingsFragment extends PlaceholderListFragment {

	public ReaderSettings settings;
	public ItemAdapter adapter;

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Settings must be fetched before buildRows, which reads the flags.
		settings = AppComponent2.getReaderSettings();
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new ItemAdapter(Collections.emptyList());
		ItemBinder binder = new ActionItemAdapter();
		binder.setClickListener((ItemClickListener<ListItem>) (v, position, item) -> onSectionClick(v, position, item));
		adapter.register(ListItem.class, binder);
		binder = new CheckableItemAdapter();
		binder.setClickListener((ItemClickListener<CheckableItem>) (v, position, item) -> onSwitchToggle(v, position, item));
		adapter.register(CheckableItem.class, binder);
		recyclerView.setAdapter(adapter);
		refreshList(buildRows());
	}

	@Override
	public void configureHeader(TopBar bar) {
		super.configureHeader(bar);
		MenuItemHelper.setupItem(bar,
						getString(R.string.str0149)
		);
	}

	private void onSectionClick(View v, int position, ListItem item) {
		openSecurityScreen(item);
	}

	private void onSwitchToggle(View v, int position, CheckableItem item) {
		toggleSwitch(item, position);
	}

	/**
	 * Row ids: 2 opens the import screen, 1 is the opaque switch shown from Android 12 (S), and 3
	 * is the outlined switch shown when SystemBarUtils.isAtLeastQ holds. On older versions the
	 * list may hold only the navigation row.
	 */
	public final List<Object> buildRows() {
		ToggleFlags flags = settings.getToggleFlags();
		List<Object> list = new ArrayList<>();
		list.add(new ListItem(2, getString(R.string.str02f5)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			list.add(new CheckableItem(1, getString(R.string.str0080),
							getString(R.string.str0081), flags.isOpaque()));
		}
		if (SystemBarUtils.isAtLeastQ) {
			list.add(new CheckableItem(3, getString(R.string.str02e1),
							flags.isOutlined()));
		}
		return list;
	}

	/**
	 * Reads fresh flags, sets the inverse of the row's displayed state, saves them, and then sets
	 * the row from the stored value. The row object is changed in place, so the adapter is
	 * notified for that position directly; a diff would see the same object on both sides. Ids
	 * other than 1 and 3 are ignored.
	 */
	public final void toggleSwitch(CheckableItem item, int position) {
		int id = item.getId();
		ToggleFlags flag;
		switch (id) {
			case 1: {
				flag = settings.getToggleFlags();
				flag.setOpaque(!item.getChecked());
				settings.setToggleFlags(flag);
				item.setChecked(flag.isOpaque());
				adapter.notifyItemChanged(position);
				break;
			}
			case 3: {
				flag = settings.getToggleFlags();
				flag.setOutlined(!item.getChecked());
				settings.setToggleFlags(flag);
				item.setChecked(flag.isOutlined());
				adapter.notifyItemChanged(position);
				// Only the outlined switch shows a popup after changing.
				UiMessages.showPopupRes(requireContext(), R.string.str02e2);
				break;
			}
		}
	}

	public final void openSecurityScreen(ListItem item) {
		// Only the row with id 2 navigates; other ids fall through with no effect.
		if (item.getId() == 2) {
			FragmentUtils.replaceWithClass(this, ThemeImportFragment.class);
		}
	}

	public final void refreshList(List<Object> items) {
		if (adapter == null) {
			return;
		}
		// The diff must be computed against the adapter's old list before setItems swaps it. It is
		// then dispatched so only changed rows update.
		DiffCallback callback = new DiffCallback(adapter.getItems(), items);
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
		adapter.setItems(items);
		result.dispatchUpdatesTo(adapter);
	}

}
