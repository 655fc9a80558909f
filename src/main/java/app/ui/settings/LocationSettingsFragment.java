/*
 * Shows a two-row settings list: the first row opens a dialog sheet with a preview frame and a
 * slider, and the second row toggles fullscreen. While the slider moves, its progress is painted
 * on the preview frame as a black overlay. The value is stored in ReaderSettings only when the
 * user lets go. The sheet's view tree is built once, kept in contentView, and reused by each later
 * showSheet call.
 */
package app.ui.settings;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class LocationSettingsFragment extends PlaceholderListFragment implements FlagItemListAdapter.FlagItemClickListener
{
	public FlagItemListAdapter adapter;
	public final ReaderSettings settings = AppComponent2.getReaderSettings();
	/**
	 * Cached root of the sheet; null until the first buildContentView call.
	 */
	public View contentView = null;
	
	private void styleTitle(TextView title)
	{
		title.setText(KeyboardUtils.getPreviewText());
		// 17 is Gravity.CENTER, which centers the preview text both horizontally and vertically.
		title.setGravity(17);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(requireContext()));
		title.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
	}
	
	private void setupSeekBar(final FrameLayout frame, SeekBar seek)
	{
		// Progress doubles as the overlay's alpha, so the maximum of 154 caps the darkening at
		// about 60% opacity (154 / 255).
		seek.setMax(154);
		ViewStyles.applySeekBarStyle(seek);
		seek.setMinimumHeight(ViewUtils.dpToPx(requireContext(), 2f));
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			// A fresh rounded shape is built on each change; at progress 77 the overlay is black
			// with alpha 77, about 30% dark.
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
			{
				// Darken the preview frame by the current progress
				Drawable shape = new ShapeBuilder().setRadius(ResourceUtils.getDimen(requireContext(), R.dimen.dimen002b))
					.setColor(Color.argb(value, 0, 0, 0)).build();
				frame.setForeground(shape);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek)
			{
				settings.setFontSize(seek.getProgress());
				OptionFlags.getInstance().setHighlighted(true);
			}
		});
	}
	
	@Override
	public void onItemClick(View view, int pos, FlagItem item)
	{
		// Ids other than 1 and 2 have no case and do nothing.
		switch (item.getId()) {
			case 2:
				boolean fullscreen = item.toggleChecked();
				// Turning fullscreen on shows the popup only when underline text is off in the
				// reading flags and the device runs below Android 10.
				if (fullscreen && !settings.getReadingFlags().isUnderlineText() &&
					Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					UiMessages.showPopupRes(requireContext(), R.string.str0299);
				}
				settings.setFullscreen(fullscreen);
				adapter.notifyItemChanged(pos);
				
				OptionFlags.getInstance().setHighlighted(true);
				break;
				
			case 1:
				showSheet();
				break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		List<FlagItem> items = new ArrayList<>();
		items.add(new FlagItem(1, getString(R.string.str021c)));
		items.add(new FlagItem(2, getString(R.string.str0178), getString(R.string.str0179), settings.isFullscreen()));
		adapter = new FlagItemListAdapter(items);
		adapter.setItemClickListener(this);

		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void configureHeader(TopBar topbar)
	{
		MenuItemHelper.setupItemFromResource(topbar, R.string.str0024);
	}
	
	/**
	 * After the first call this returns the same view every time, so the sheet keeps the state it
	 * had when last shown.
	 */
	public final View buildContentView()
    {
        // On later calls the cached view is removed from its current parent before it is returned,
        // because Android will not add a view that already has a parent to the new dialog.
        if (contentView == null) {
            // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout sizes.
            final LinearLayout root = new ViewAnchor<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(-1, -2)).apply(l-> l.setOrientation(LinearLayout.VERTICAL)).getView();
            final FrameLayout frame = new ViewAnchor<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(-1, -2)).setAllMargins(1, 22, 16, 22, 16).getView();
			final TextView title = new ViewAnchor<>(new TextView(requireContext()), new ViewGroup.LayoutParams(-1, -2)).setPaddingsUnit(1, 0, 32, 0, 32).apply(this::styleTitle).getView(); 
			// The change listener is attached while the seek bar is built, before setProgress
			// below runs, so restoring a stored value also paints the overlay.
			final SeekBar seek = new ViewAnchor<>(new SeekBar(new ContextThemeWrapper(requireActivity(), R.style.style0014)), new FrameLayout.LayoutParams(-1, -2)).setPaddingsUnit(1, 16, 0, 16, 0).setAllMargins(1, 16, 0, 16, 16).apply(s-> setupSeekBar(frame, s)).getView();

            frame.addView(title);
            root.addView(frame);
            root.addView(seek);
            
            // SeekBar reports a change only when the value differs from its starting 0, so a
            // stored 0 leaves the frame without an overlay, which looks the same as alpha 0.
            seek.setProgress(settings.getFontSize());
            contentView = root;
        } else {
            ((ViewGroup)contentView.getParent()).removeView(contentView);
        }
        
        return contentView;
    }
    
    public final void showSheet()
    {
        // Each call creates a new dialog around the cached content view.
        DialogBuilder.create(requireContext())
            .setCustomView(buildContentView())
            .show();
    }
}
