/*
 * Builds a fixed list of five rows for display settings and writes each change straight to
 * ReaderSettings. The rows are created once in onViewCreated from current prefs, and each row type
 * has its own binder on the ItemAdapter whose callback stores the new value. Every write except
 * the focus toggle also calls OptionFlags.setBoldFlag(true). Editing the text row goes through
 * EditTextFragment and an "edit_text_result" fragment result.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.ui.adapters.ColorIndexItem;
import app.ui.adapters.ColorPickerDelegate;
import app.ui.rows.SeekBarItem;
import app.ui.rows.SeekBarItemAdapter;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.progress.TopBar;
import app.ui.util.FragmentUtils;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PlaceholderListFragment {
    public ReaderSettings prefs;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<Object> list = new ArrayList<>();
        // The id 1 row mirrors the focused layout flag; toggling flips this item in place.
        list.add(new CheckableItem(1, getString(R.string.str0296), getString(R.string.str0298), getString(R.string.str0297), prefs.getLayoutFlags().isFocused()));
        list.add(new TextItem2(getString(R.string.str006d)));
        list.add(new ColorIndexItem(prefs.getTextAlignment()));
        // Seek bar row with id 2, a "%dpx" label format and KeyboardUtils preview text, starting
        // from getSelectionStart.
        list.add(new SeekBarItem(2, getString(R.string.str02f0), "%dpx", KeyboardUtils.getPreviewText(), prefs.getSelectionStart(), 10, 30, 1, 17));
        list.add(new ListItem(3, getString(R.string.str00cb)));

        // This list is not replaced later in this class, so rows change only through in-place
        // edits and notifyItemChanged.
        adapter = new ItemAdapter(list);

        TextItemBinder2 textBinder = new TextItemBinder2();
        adapter.register(TextItem2.class, textBinder);

        ItemBinder checkBinder = new CheckableItemAdapter();
        checkBinder.setClickListener((ItemClickListener<CheckableItem>) (itemView, position, data) -> toggleItem(itemView, position, data));
        adapter.register(CheckableItem.class, checkBinder);

        SeekBarItemAdapter seekBarBinder = new SeekBarItemAdapter();
        seekBarBinder.setListener(index -> applyChoice(index));
        adapter.register(SeekBarItem.class, seekBarBinder);

        ItemBinder actionBinder = new ActionItemAdapter();
        actionBinder.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) -> onEditClick(itemView, position, item));
        adapter.register(ListItem.class, actionBinder);

        ColorPickerDelegate colorDelegate = new ColorPickerDelegate();
        // The color picker gets the isAnimating pref value through setDarkMode when it is built.
        colorDelegate.setDarkMode(prefs.isAnimating());
        colorDelegate.setListener(index -> applyStyle(index));
        adapter.register(ColorIndexItem.class, colorDelegate);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str0288);
    }

    private void toggleItem(View view, int position, CheckableItem data) {
        // The item is updated and redrawn before the flag is saved; ViewFlags is read, changed and
        // written back whole.
        boolean checked = !data.getChecked();
        data.setChecked(checked);
        adapter.notifyItemChanged(position);

        ViewFlags flags = prefs.getLayoutFlags();
        flags.setFocused(checked);
        prefs.setLayoutFlags(flags);
    }

    private void applyChoice(int index) {
        prefs.setSelectionStart(index);
        OptionFlags.getInstance().setBoldFlag(true);
    }

    private void onEditClick(View view, int position, ListItem item) {
        showEditTextDialog();
    }

    public final void showEditTextDialog() {
        FragmentManager fm = getParentFragmentManager();
        // The result listener is registered before navigating and removed after the first result.
        fm.setFragmentResultListener("edit_text_result", this, (requestKey, arg) -> onEditTextResult(fm, requestKey, arg));
        // The editor opens with the current stored editor text.
        Bundle args = EditTextFragment.newArguments(getString(R.string.str00cb), prefs.getEditorText(), getString(R.string.str00cb), true);
        FragmentUtils.replaceWithArgs(SettingsFragment.this, EditTextFragment.class, args);
    }

    private void onEditTextResult(FragmentManager fm, String requestKey, Bundle arg) {
        String text = arg.getString("text", null);
        // A missing "text" entry leaves the stored text unchanged, but the listener is still
        // cleared.
        if (text != null) {
            prefs.setEditorText(text);
            OptionFlags.getInstance().setBoldFlag(true);
        }
        fm.clearFragmentResultListener("edit_text_result");
    }

    private void applyStyle(int code) {
        prefs.setTextAlignment(code);
        OptionFlags.getInstance().setBoldFlag(true);
    }
}
