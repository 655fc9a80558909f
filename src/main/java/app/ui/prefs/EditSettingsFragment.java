package app.ui.prefs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.util2.IconCache;
import app.flags.OptionFlags;
import app.core.homepage.prefs.model.item.SettingItem;
import app.core.homepage.prefs.model.item.ValueItem;
import app.core.homepage.style.BitmapCache;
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

    public BitmapCache colorStore;

    private void onClearClick(View v, DialogBuilder.DialogResult result) {
        // Icons are cleared and the change marked only when the icon directory key passes the
        // check; otherwise the confirm does nothing.
        if (IconCache.isValidKey(IconCache.getIconDirectory(i0()))) {
            UiMessages.showPopupRes(i0(), R.string.str00d2);

            viewModel.clearIcons();

            viewModel.markChanged();
        }
    }

    private void onTextResult(@NonNull FragmentManager fm, String requestKey, Bundle result) {
        // app name
        String text = result.getString("text", null);
        if (text != null) {
            prefs.setAppName(text);
            // Saving an app name also switches the monospace flag on.
            OptionFlags.getInstance().setMonospace(true);

            viewModel.markChanged();
        }

        // The listener is removed on every result, whether or not a name came back, so a later
        // dialog registers a fresh one.
        fm.q("edit_text_result");
    }

    @Override
    public List<SettingItem> createItems() {
        List<SettingItem> items = new ArrayList<>();

        items.add(
                SettingItem.valueBuilder(3)
                        .primaryTexts(Z0(R.string.str02bc), Z0(R.string.str02bd))
                        .secondaryTexts(Z0(R.string.str02bc), Z0(R.string.str02be))
                        .icon(ResourceUtils.getDrawable(i0(), R.drawable.draw0026))
                        .value(colorStore.getBackground())
                        .build()
        );

        items.add(
                SettingItem.valueBuilder(1)
                        .primaryTexts(Z0(R.string.str02c7), Z0(R.string.str02c8))
                        .secondaryTexts(Z0(R.string.str02c7), Z0(R.string.str02c9))
                        .icon(ResourceUtils.getDrawable(i0(), R.drawable.draw003d))
                        .value(colorStore.getForeground())
                        .build()
        );

        items.add(
                SettingItem.actionBuilder(0)
                        .title(Z0(R.string.str00c7))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(i0(), R.drawable.draw001e))
                        .build()
        );
        items.add(
                SettingItem.actionBuilder(2)
                        .title(Z0(R.string.str015c))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(i0(), R.drawable.draw002e))
                        .build()
        );
        items.add(
                SettingItem.actionBuilder(4)
                        .title(Z0(R.string.str00cd))
                        .summary("")
                        .icon(ResourceUtils.getDrawable(i0(), R.drawable.draw0079))
                        .build()
        );

        return items;
    }

    @Override
    public void onItemSelected(SettingItem item, int position) {
        super.onItemSelected(item, position);

        // Only the two color values write back to the view model here; actions open dialogs and
        // change state from their callbacks.
        switch (item.getId()) {
            case 3:
                colorStore.setBackground(((ValueItem) item).getValue());
                viewModel.setBitmapCache(colorStore);
                break;

            case 1:
                colorStore.setForeground(((ValueItem) item).getValue());
                viewModel.setBitmapCache(colorStore);
                break;

            case 0:
                showTextDialog();
                break;

            case 2:
                UiMessages.showDialogRes(i0(),
                        R.string.str00a3,
                        R.string.str00a4,
                        this::onClearClick);
                break;

            case 4:
                UiMessages.showDialogRes(i0(),
                        R.string.str029e,
                        R.string.str00fb,
                        new DialogBuilder.ResultClickListener() {
                            @Override
                            public void onResultClick(View v, DialogBuilder.DialogResult result) {
                                // Restores defaults whatever result the dialog reports.
                                viewModel.restoreDefaults();
                            }
                        });
                break;
        }
    }

    public final void showTextDialog() {
        // Uses the parent fragment's manager when there is a parent, so the listener sits on the
        // same manager that hosts the dialog.
        FragmentManager fm = (M0() == null)
                ? N0() : M0().N0();

        // The listener is registered before the dialog is shown, so the result cannot arrive with
        // no listener in place.
        fm.setFragmentResultListener("edit_text_result", this,
                (key, result) -> onTextResult(fm, key, result));

        // show dialog
        FragmentUtils.showFragment(M0(), EditTextFragment.class,
                EditTextFragment.newArguments(
                        Z0(R.string.str00c7),
                        prefs.getAppName(),
                        Z0(R.string.str00c7),
                        true
                )
        );
    }

    @Override
    public void y1(Bundle savedInstanceState) {
        // colorStore is null until this runs.
        super.y1(savedInstanceState);

        // colors
        colorStore = viewModel.getBitmapCache();
    }
}
