/*
 * Shows six string options as a checkable list whose checked states are the bits of one integer,
 * read through getFontHeight and written back through setFontHeight of ReaderSettings. Row
 * position i maps to bit 1 << i, so tapping a row flips that bit, saves the whole mask at once and
 * redraws only that row. settings has to be injected in onAttach before onViewCreated reads it.
 * The header gets a title and a menu item that opens a help dialog.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.flags.ReaderSettings;
import inject.AppComponent2;
import app.progress.TopBar;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckItemView;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mark.viz.gp.R;

public class FlagOptionsFragment extends PlaceholderListFragment {

    @Inject
    public ReaderSettings settings;

    /**
     * Bitmask of checked rows; bit i belongs to the option at position i, so the six options use
     * bits 0 to 5.
     */
    public int selectedFlags = 0;
    public BaseAdapter2<String> optionAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here and not at field initialisation because settings is set only once onAttach has
        // run the injection.
        selectedFlags = settings.getFontHeight();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // 初始化选项列表
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.str0301));
        options.add(getString(R.string.str02fc));
        options.add(getString(R.string.str02fe));
        options.add(getString(R.string.str02fd));
        options.add(getString(R.string.str0300));
        options.add(getString(R.string.str02ff));
        (optionAdapter = new BaseAdapter2<String>(options) {
            @Override
            public View createView(Context context, ViewGroup parent) {
                RelativeLayout itemView = new CheckItemView(context);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row is full width and as
                // tall as its content.
                itemView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                return itemView;
            }

            @Override
            public void bindItem(ItemViewHolder holder, String item, int position) {
                // Example: with selectedFlags 5 (binary 101), positions 0 and 2 show as checked
                // and the rest as unchecked.
                boolean isSelected = (selectedFlags & (1 << position)) != 0;
                holder.setChecked2(CheckItemView.checkId, isSelected);
                holder.setText2(CheckItemView.titleId, item);
                holder.setVisible(CheckItemView.subtitleId, false);
            }
        }).setClickListener(new BaseAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // setFlag toggles the bit and persists the mask; with selectedFlags 5, tapping
                // position 2 passes 4, that bit is already set so it is cleared, leaving 1.
                setFlag(1 << position);
                // Only this row is rebound so its check mark shows the new bit, since one toggle
                // cannot change any other row.
                optionAdapter.notifyItemChanged(position);
            }
        });
        recyclerView.setAdapter(optionAdapter);
    }

    @Override
    public void configureHeader(TopBar topbar) {
        super.configureHeader(topbar);
        MenuItemHelper.setupItem(topbar, getString(R.string.str0397));
        topbar.addMenuItem(new TopBar.TopBarItem(0, 0, null, getString(R.string.str018d)), this::showHelpDialog);
    }

    /**
     * 设置标志位
     */
    public final void setFlag(int id) {
        // 切换选中状态
        selectedFlags = (selectedFlags & id) == id ? (selectedFlags & ~id) : (selectedFlags | id);
        // 保存设置
        settings.setFontHeight(selectedFlags);
    }

    private void showHelpDialog(View view) {
        // The OK button has no listener, so it only closes the dialog.
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0397)
                .setMessage(R.string.str01fa)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills settings before the view is created; onViewCreated uses it without a null check.
        AppComponent2.get(context).inject(this);
    }
}
