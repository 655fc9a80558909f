/*
 * Lists reading-option switches backed by one ReaderOptions object. The object is read from
 * ReaderSettings when the view is created, changed in place by row clicks, and written back whole
 * after each change. Row id 0 needs the fine-location permission: a click starts the system
 * request, and the result callback checks the row and stores the option only if the permission is
 * granted.
 */
package app.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.util2.PermissionHelper;
import app.util2.MenuItemHelper;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class PermissionSettingsFragment extends PlaceholderListFragment implements FlagItemListAdapter.FlagItemClickListener
{
	public final ReaderSettings settings = AppComponent2.getReaderSettings();
	public ReaderOptions prefs;
	public FlagItemListAdapter adapter;
	/**
	 * Registered in a field initializer because the Activity Result API requires registration
	 * before the fragment is started.
	 */
	public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
	
	/**
	 * A denial leaves the row unchecked and opens PermissionHelper's dialog instead.
	 */
	private void onPermissionResult(Boolean x)
	{
		if (!x) {
			PermissionHelper.showPermissionDialog(requireActivity());
			return;
		}
		
		int pos = adapter.positionOfId(0);
		FlagItem item = adapter.getItem(pos);
		// Stops here when the adapter holds no item at that position.
		if (item == null) return;
		item.setChecked(true);
		prefs.setStrikeText(true);
		settings.setReadingFlags(prefs);
		adapter.notifyItemChanged(pos);
	}

	@Override
	public void onItemClick(View view, int pos, FlagItem item)
	{
		switch (item.getId()) {
			case 0:
				// Only a change from off to on goes through the permission request; an already
				// checked row is turned off directly.
				if (!item.isChecked()) {
					permissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
					return;
				}
				
				prefs.setStrikeText(item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 1:
				prefs.setVerticalText(item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 2:
				// Inverted: checking this row stores false for recently used, and unchecking it
				// stores true.
				prefs.setRecentlyUsed(!item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 3:
				prefs.setMultiColumn(item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 4:
				prefs.setWideMargins(item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 5:
				prefs.setShowNotes(item.toggleChecked());
				settings.setReadingFlags(prefs);
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 6:
				// Unlike the other rows, this change does not mark OptionFlags as highlighted.
				prefs.setAutoSave(item.toggleChecked());
				settings.setReadingFlags(prefs);
				break;
		}
		
		// Reached by every id that does not return early, including ids with no case, so the row
		// is redrawn from its toggled state.
		adapter.notifyItemChanged(pos);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// prefs must be set here before any click arrives, since every case changes it in place.
		prefs = settings.getReadingFlags();
		List<FlagItem> items = new ArrayList<>();
		
		items.add(new FlagItem(1, getString(R.string.str0106), prefs.isVerticalText()));
		
		// The multi-column row is added only below KitKat, so on newer devices id 3 never appears
		// in the list.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			items.add(new FlagItem(3, getString(R.string.str0264), prefs.isMultiColumn()));
		}
		
		items.add(new FlagItem(6, getString(R.string.str0101), prefs.isAutoSaveEnabled()));
		items.add(new FlagItem(4, getString(R.string.str0104), getString(R.string.str0105), prefs.isWideMargins()));
		
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(null);
		adapter = new FlagItemListAdapter(items);
		adapter.setItemClickListener(this);
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void configureHeader(TopBar topbar)
	{
		MenuItemHelper.setupItemFromResource(topbar, R.string.str02dc);
	}
}
