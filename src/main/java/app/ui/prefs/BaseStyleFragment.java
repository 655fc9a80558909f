/*
 * Base for the homepage style panels. The subclass's createItems supplies option rows for a
 * horizontal, paged RecyclerView, and one shared SeekBar edits whichever slider row is open.
 * OptionListAdapter reports clicks through the Listener methods here. Each method closes any open
 * slider, updates the row, and forwards to onItemSelected, the subclass hook. viewModel comes from
 * the parent fragment's ViewModelProvider, so sibling panels share one HomeViewModel.
 */
package app.ui.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.ui.fragment.ReloadableFragment;
import app.util2.ViewStyles;
import app.flags.ReaderSettings;
import inject.AppComponent2;
import app.homepage.HomeViewModel;
import app.ui.prefs.model.option.ActionItem;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import app.ui.prefs.model.option.ValueItem;
import app.ui.prefs.swatch.OptionListAdapter;

import mark.via.common.widget.LinearLayoutPagerManager;
import mark.viz.gp.R;

public abstract class BaseStyleFragment extends ReloadableFragment implements OptionListAdapter.Listener
{
  public HomeViewModel viewModel;
  public OptionListAdapter listAdapter;
  public ReaderSettings prefs;
  public RecyclerView recycler;
  public SeekBar seekBar;

  /**
   * Called from onViewCreated, before any fields a subclass assigns in its own onViewCreated
   * exist, so implementations must cope with those being null.
   */
  public abstract List<SettingItem> createItems();

  public void onItemSelected(final SettingItem item, final int position)
  {
  }

  @Override
  public void onActionClick(final ActionItem item, final int position)
  {
    // A selected position of 0 or more means a slider is open. It is closed before any other row
    // acts.
    if (this.listAdapter.getSelectedPosition() >= 0) {
      this.seekBar.setVisibility(View.GONE);
      this.listAdapter.setSelectedPosition(-1);
    }

    this.onItemSelected(item, position);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.layout0012, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    this.recycler = view.findViewById(R.id.id0096);
    // With no item animator, the frequent notifyItemChanged calls during a drag redraw rows
    // without change animations.
    this.recycler.setItemAnimator(null);

    final LinearLayoutPagerManager layoutMgr = new LinearLayoutPagerManager(
      this.requireContext(), RecyclerView.HORIZONTAL, 5, false);

    this.recycler.setLayoutManager(layoutMgr);
    this.listAdapter = new OptionListAdapter(this.createItems());
    this.listAdapter.setListener(this);

    this.recycler.setAdapter(this.listAdapter);

    this.seekBar = view.findViewById(R.id.id0099);
    ViewStyles.applySeekBarStyle(this.seekBar);

    this.recycler.requestFocus();
  }

  @Override
  public void onValueClick(final ValueItem item, final int position)
  {
    if (this.listAdapter.getSelectedPosition() >= 0) {
      this.seekBar.setVisibility(View.GONE);
      this.listAdapter.setSelectedPosition(-1);
    }

    // The toggle is flipped and redrawn before the subclass hook runs, so onItemSelected reads the
    // new state.
    item.setChecked(!item.isChecked());
    this.listAdapter.notifyItemChanged(position);
    this.onItemSelected(item, position);
  }

  @Override
  public void onSliderClick(final SliderItem row, final int position)
  {
    // Clicking the row whose slider is already open closes it.
    if (this.listAdapter.getSelectedPosition() == position) {
      this.seekBar.setVisibility(View.GONE);
      this.listAdapter.setSelectedPosition(-1);
    }
    else {
      this.listAdapter.setSelectedPosition(position);
      this.seekBar.setVisibility(View.VISIBLE);
      // The old listener is removed first so setMax and setProgress cannot write into the
      // previously opened row.
      this.seekBar.setOnSeekBarChangeListener(null);
      // The SeekBar starts at 0, so values are offset by the row minimum. Range 10..127 with value
      // 40 gives max 117 and progress 30, and progress 30 maps back to 40.
      this.seekBar.setMax(row.getMax() - row.getMin());
      this.seekBar.setProgress(row.getValue() - row.getMin());
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
        {
          row.setValue(progress + row.getMin());
          BaseStyleFragment.this.listAdapter.notifyItemChanged(position);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar)
        {
          // The subclass is told only when a drag ends, so the design is applied once per drag
          // while the row label updates live.
          BaseStyleFragment.this.onItemSelected(row, position);
        }
      });
      this.seekBar.requestFocus();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // requireParentFragment throws when this fragment is not nested inside another fragment.
    this.viewModel = new ViewModelProvider(this.requireParentFragment()).get(HomeViewModel.class);
    this.prefs = AppComponent2.getReaderSettings();
  }
}
