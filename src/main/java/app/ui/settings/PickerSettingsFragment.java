/*
 * Shows toggle rows for reader settings plus a control-panel row whose actions edit one of seven
 * numeric settings, chosen by a request id from 0 to 6. Editing opens SelectFragment at the
 * current value. A fragment result listener, registered just before navigating, writes the picked
 * value to the matching setter and then unregisters itself. A value dialog offers the same edit,
 * titled through ActionTitles from the stored value.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.progress.TopBar;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemBinder;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.rows.ControlPanelAdapter;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.util2.MenuItemHelper;
import app.webviewerror.ErrorFragment;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class PickerSettingsFragment extends PlaceholderListFragment
{
	public final ReaderSettings settings = AppComponent2.getReaderSettings();
	
	/**
	 * Toggle cases store the new checked state and redraw the row; id 3 navigates to
	 * ErrorFragment, and unknown ids return without redrawing.
	 */
	private void handleItemClick(ItemAdapter adapter, View view, int pos, FlagItem item)
	{
		switch (item.getId()) {
			case 1:
				settings.setShowPageNumbers(item.toggleChecked());
				break;
				
			case 2:
				settings.setTapToTurn(item.toggleChecked());
				break;
				
			case 3:
				FragmentUtils.replaceWithClass(this, ErrorFragment.class);
				return;
				
			case 4:
				settings.setRtl(item.toggleChecked());
				break;
				
			case 5:
				// Read-modify-write: the flags object is changed and stored back, so the other
				// layout flags keep their values.
				ViewFlags flags = settings.getLayoutFlags();
				flags.setBorderEnabled(item.toggleChecked());
				settings.setLayoutFlags(flags);
				break;
				
			default:
				return;
		}
		
		adapter.notifyItemChanged(pos);
	}
	
	private void onValueDialogButton(int requestId, View v)
	{
		openPicker(requestId);
	}
	
	/**
	 * Request ids outside 0 to 6 still open the picker, starting at 0, and onPickerResult then
	 * discards their result.
	 */
	public final void openPicker(final int requestId)
	{
		int initialValue = 0;
		
		switch (requestId) {
			case 0:
				initialValue = settings.getCharCount();
				break;
				
			case 1:
				initialValue = settings.getScrollOffset();
				break;
				
			case 2:
				initialValue = settings.getFontWeight();
				break;
				
			case 3:
				initialValue = settings.getBatteryLevel();
				break;
				
			case 4:
				initialValue = settings.getReadCount();
				break;
				
			case 5:
				initialValue = settings.getMaximumWidth();
				break;
				
			case 6:
				initialValue = settings.getPageHeight();
				break;
				
			default:
				break;
		}
		
		// Registered before the fragment is replaced so the result is not missed. The lambda
		// captures requestId so the answer reaches the right setter, and a later registration for
		// the same key replaces this one.
		getParentFragmentManager().setFragmentResultListener(SelectFragment.TAG, this, (key, bundle) -> onPickerResult(requestId, key, bundle));
		// The current value goes into the arguments, so the picker opens on it.
		FragmentUtils.replaceWithArgs(this, SelectFragment.class, SelectFragment.createArguments(initialValue, true));
	}
	
	private void onPickerResult(int requestId, String key, Bundle args)
	{
		// A result without an "id" key stores 0.
		int value = args.getInt("id", 0);
		
		switch (requestId) {
			case 0:
				settings.setCharCount(value);
				break;
				
			case 1:
				settings.setScrollOffset(value);
				break;
				
			case 2:
				settings.setFontWeight(value);
				break;
				
			case 3:
				settings.setBatteryLevel(value);
				break;
				
			case 4:
				settings.setReadCount(value);
				break;
				
			case 5:
				settings.setMaximumWidth(value);
				break;
				
			case 6:
				settings.setPageHeight(value);
				break;
				
			default:
				break;
		}
		
		// Clearing the listener after handling means each openPicker call applies at most one
		// result.
		getParentFragmentManager().clearFragmentResultListener(SelectFragment.TAG);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		final ItemAdapter adapter = new ItemAdapter(Collections.emptyList());
		
		ItemBinder flagItemBinder = new FlagItemBinder();
		flagItemBinder.setClickListener((ItemClickListener<FlagItem>) (v, pos, item) -> handleItemClick(adapter, v, pos, item));
		adapter.register(FlagItem.class, flagItemBinder);
		
		// The empty String row is drawn by ControlPanelAdapter; its primary action shows the value
		// dialog and its secondary action opens the picker directly, both with the panel's id.
		adapter.register(String.class, new ControlPanelAdapter(new ControlPanelAdapter.ActionListener() {
				@Override
				public void onPrimaryAction(int id)
				{
					PickerSettingsFragment.this.showValueDialog(id);
				}

				@Override
				public void onSecondaryAction(int id)
				{
                    PickerSettingsFragment.this.openPicker(id);
				}
			}));
		
		List<Object> items = new ArrayList<>();
		items.add(new FlagItem(1, getString(R.string.str0074), settings.isShowPageNumbers()));
		items.add(new FlagItem(2, getString(R.string.a0r), settings.isTapToTurn()));
		items.add(new FlagItem(4, getString(R.string.str0132), getString(R.string.str0133), settings.isRtl()));
		items.add(new FlagItem(3, getString(R.string.str01d0)));
		items.add("");
		
		adapter.setItems(items);
		
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void configureHeader(TopBar topbar)
	{
		super.configureHeader(topbar);
		MenuItemHelper.setupItemFromResource(topbar, R.string.str02db);
	}
	
	/**
	 * Passes the stored value, not the id, to ActionTitles.titleFor, so the value must be a code
	 * that table maps or the call throws; a stored 22, for example, throws. The popup's action
	 * button leads to openPicker with the same id.
	 */
	public final void showValueDialog(int id)
	{
		int initialValue = 0;
		
		switch (id) {
			case 0:
				initialValue = settings.getCharCount();
				break;
				
			case 1:
				initialValue = settings.getScrollOffset();
				break;
				
			case 2:
				initialValue = settings.getFontWeight();
				break;
				
			case 3:
				initialValue = settings.getBatteryLevel();
				break;
				
			case 4:
				initialValue = settings.getReadCount();
				break;
				
			case 5:
				initialValue = settings.getMaximumWidth();
				break;
				
			case 6:
				initialValue = settings.getPageHeight();
				break;
				
			default:
				break;
		}
		
		UiMessages.showPopupWithAction(requireActivity(), ActionTitles.titleFor(requireContext(), initialValue), getString(R.string.str0021), v -> onValueDialogButton(id, v));
	}
}
