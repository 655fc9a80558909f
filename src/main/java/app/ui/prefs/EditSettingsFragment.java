/*
 * Builds a settings list of two toggles and three action rows, then reacts to each selection by
 * changing a shared BitmapCache style object, opening a text editor or asking for confirmation in
 * a dialog. onCreate loads colorStore from the view model, and both createItems and onItemSelected
 * read it. Toggle changes are written into colorStore and then pushed back with applyCustomDesign.
 * Renaming uses a fragment result listener keyed "edit_text_result": showTextDialog registers it
 * before the editor opens, and onTextResult removes it after one result.
 */
package app.ui.prefs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.util2.IconCache;
import app.flags.OptionFlags;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.ValueItem;
import app.homepage.style.BitmapCache;
import app.ui.settings.EditTextFragment;
import app.dialog.DialogBuilder;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

/**
 * 使用BaseStyleFragment实现部分设置项.
 */
public class EditSettingsFragment extends BaseStyleFragment {

    /**
     * Style object taken from the view model in onCreate; toggle 3 reads and writes its background
     * flag and toggle 1 its foreground flag.
     */
    public BitmapCache colorStore;

    /**
     * Confirm callback for the clear dialog of item 2; the view and result arguments are ignored.
     */
    private void onClearClick(View v, DialogBuilder.DialogResult result) {
        // The change is marked only when the icon directory is deleted; otherwise the confirm does
        // nothing.
        if (IconCache.deletePath(IconCache.getIconDirectory(requireContext()))) {
            // On a successful delete it shows a popup, then signals a reset before signalling a
            // change.
            UiMessages.showPopupRes(requireContext(), R.string.str00d2);

            viewModel.signalReset();

            viewModel.signalChange();
        }
    }

    /**
     * Reads "text" from the editor's result bundle; when the key is missing the default null
     * leaves the name untouched, but the listener is still cleared, so each showTextDialog call
     * handles at most one result.
     */
    private void onTextResult(@NonNull FragmentManager fm, String requestKey, Bundle result) {
        // app name
        String text = result.getString("text", null);
        if (text != null) {
            prefs.setAppName(text);
            // Saving a new name also sets the monospace flag on the OptionFlags singleton to true.
            OptionFlags.getInstance().setMonospace(true);

            viewModel.signalChange();
        }

        fm.clearFragmentResultListener("edit_text_result");
    }

    /**
     * The ids given here (toggles 3 and 1, actions 0, 2 and 4) are the cases switched on in
     * onItemSelected, so an id changed here must also change there; list order is not id order.
     */
    @Override
    public List<SettingItem> createItems() {
        List<SettingItem> items = new ArrayList<>();

        items.add(
                SettingItem.toggle(3)
                        .checkedText(getString(R.string.str02bc), getString(R.string.str02bd))
                        .uncheckedText(getString(R.string.str02bc), getString(R.string.str02be))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0026))
                        .checked(colorStore.getBackground())
                        .build()
        );

        items.add(
                SettingItem.toggle(1)
                        .checkedText(getString(R.string.str02c7), getString(R.string.str02c8))
                        .uncheckedText(getString(R.string.str02c7), getString(R.string.str02c9))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw003d))
                        .checked(colorStore.getForeground())
                        .build()
        );

        // The empty summary is not null, so OptionListAdapter keeps the summary view visible, just
        // blank.
        items.add(
                SettingItem.action(0)
                        .title(getString(R.string.str00c7))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw001e))
                        .build()
        );
        items.add(
                SettingItem.action(2)
                        .title(getString(R.string.str015c))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw002e))
                        .build()
        );
        items.add(
                SettingItem.action(4)
                        .title(getString(R.string.str00cd))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0079))
                        .build()
        );

        return items;
    }

    @Override
    public void onItemSelected(SettingItem item, int position) {
        super.onItemSelected(item, position);

        // Toggle cases cast the item to ValueItem and copy its checked state into colorStore, then
        // apply the whole object; ids with no case do nothing after the super call.
        switch (item.getId()) {
            case 3:
                colorStore.setBackground(((ValueItem) item).isChecked());
                viewModel.applyCustomDesign(colorStore);
                break;

            case 1:
                colorStore.setForeground(((ValueItem) item).isChecked());
                viewModel.applyCustomDesign(colorStore);
                break;

            case 0:
                showTextDialog();
                break;

            // The deletion itself happens in onClearClick, and only if the user confirms.
            case 2:
                UiMessages.showDialogRes(requireContext(),
                        R.string.str00a3,
                        R.string.str00a4,
                        this::onClearClick);
                break;

            case 4:
                UiMessages.showDialogRes(requireContext(),
                        R.string.str029e,
                        R.string.str00fb,
                        new DialogBuilder.ResultClickListener() {
                            @Override
                            public void onResultClick(View v, DialogBuilder.DialogResult result) {
                                // Resets to defaults whenever the dialog reports a click, without
                                // looking at the result argument.
                                viewModel.resetToDefaults();
                            }
                        });
                break;
        }
    }

    public final void showTextDialog() {
        // When nested inside a parent fragment it uses that parent's parent manager; otherwise it
        // uses its own parent manager.
        FragmentManager fm = (getParentFragment() == null)
                ? getParentFragmentManager() : getParentFragment().getParentFragmentManager();

        // The listener is registered before the editor is shown, so the result cannot arrive
        // unheard. Passing this as the lifecycle owner ties the listener to this fragment, and the
        // lambda captures fm so onTextResult clears it on the same manager.
        fm.setFragmentResultListener("edit_text_result", this,
                (key, result) -> onTextResult(fm, key, result));

        // show dialog
        FragmentUtils.replaceWithArgs(getParentFragment(), EditTextFragment.class,
                EditTextFragment.newArguments(
                        getString(R.string.str00c7),
                        prefs.getAppName(),
                        getString(R.string.str00c7),
                        true
                )
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // colorStore is assigned right after super.onCreate so that later createItems and
        // onItemSelected calls have it.
        super.onCreate(savedInstanceState);

        // colors
        colorStore = viewModel.getCustomDesign();
    }
}
