/*
 * Builds an About screen as a RecyclerView list: one version header row followed by FlagItem rows,
 * where the build channel and whether the device locale is Chinese decide which rows appear. A
 * click on a FlagItem row is routed by its numeric id through onItemClick. Some ids replace this
 * fragment, show a dialog or start an activity, and the rest pick a URL that openUrl hands to
 * IntentUtils. Tapping the header opens a log viewer, and a long press tries a WebView developer
 * activity. The ids given in onViewCreated must match the cases in onItemClick.
 */
package app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.fragment.app.FragmentActivity;

import app.download2.AppUpdater;
import app.util2.UiThreads;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemBinder;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.rows.VersionItem;
import app.ui.rows.VersionItemBinder;
import app.ui.util.FragmentUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.UiMessages;
import app.util2.AppChannels;
import app.util2.IntentUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

public class AboutFragment extends PlaceholderListFragment {
    private void onSettingsClick(View view) {
        openDetailPage();
    }

    private boolean onDevUiLongClick(View view) {
        openDevUi();
        return true;
    }

    /**
     * Cases that return handle the click themselves, and cases that break fall through to openUrl
     * with the chosen url. Ids 8, 11 and any other unlisted id reach default and do nothing.
     */
    public final void onItemClick(View clickedView, int position, FlagItem clickedItem) {
        String url;
        switch (clickedItem.getId()) {
            case 1:
                FragmentUtils.replaceWithClass(this, LicensesFragment.class);
                return;
            case 2:
                url = AppComponent2.getReaderSettings().getServerUrls().getTermsUrl();
                break;
            case 3:
                url = AppComponent2.getReaderSettings().getServerUrls().getPrivacyUrl();
                break;
            case 4:
                url = "https://github.com/example-dev/example-browser";
                break;
            case 5: {
                // The zh contact page is the default and is skipped only on a beta build under a
                // non-Chinese locale. A standard build on an English device still gets the zh
                // page, but a beta build on that device gets the plain page.
                boolean telegramZh = true;
                if (AppChannels.isBetaBuild() && !LocaleUtils.isChinese(requireContext())) {
                    telegramZh = false;
                }

                url = telegramZh
                    ? "http://vendor.example/contact/telegram-zh/"
                    : "http://vendor.example/contact/telegram/";
                break;
            }
            case 6:
                url = "http://vendor.example/contact/qqgroup/";
                break;
            case 7:
                showInfoDialog();
                return;
            case 9:
                url = "https://twitter.com/example_dev";
                break;
            case 10:
                url = "https://weibo.com/u/1000000000";
                break;
            case 12:
                FragmentActivity activity = getActivity();
                // Nothing happens unless the host activity is a Shell.
                if (activity instanceof Shell) {
                    UiMessages.showPopupRes(requireContext(), R.string.str009c);
                    ((Shell) activity).loadPendingFiles();
                    // and the app itself: a newer version is offered for download
                    UiThreads.runInBackground(() -> {
                        // fetchConfig is called on the background thread, and the dialog is posted
                        // back with runOnUiThread because Android views must be touched on the UI
                        // thread.
                        AppUpdater.UpdateConfig config = AppUpdater.fetchConfig();
                        activity.runOnUiThread(() -> AppUpdater.showUpdateDialog(activity, config));
                    });
                }
                return;
            case 13:
                // The mail intent is wrapped in a chooser whose title is the same string as the
                // row label.
                startActivity(Intent.createChooser(IntentUtils.emailIntent("developer@mail.example", "", "", ""), getString(R.string.str0127)));
                return;
            case 14:
                url = "http://vendor.example/contact/wechat/";
                break;
            case 15:
                url = "https://support.qq.com/product/000000";
                break;
            case 16:
                url = "https://beian.miit.gov.cn/";
                break;
            default:
                return;
        }

        // openUrl ignores a null or empty url, so a server URL getter returning either makes the
        // click a no-op.
        openUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A null animator turns off change animations for this static list.
        recyclerView.setItemAnimator(null);
        ViewStyles.addDividerDecoration(recyclerView);

        boolean localizedLink = LocaleUtils.isChinese(requireContext());
        boolean isBetaBuild = AppChannels.isBetaBuild();
        // The header's version text is this fixed literal, passed to VersionItem together with the
        // channel name.
        String unknownVersionCode = "7.0.0";

        List<Object> items = new ArrayList<>();
        items.add(new VersionItem(getString(R.string.str006c), unknownVersionCode, AppChannels.getAppChannel(), getString(R.string.str00d9), R.drawable.draw0073));

        // The update row (id 12) is shown only on non-beta builds.
        if (!isBetaBuild) {
            items.add(new FlagItem(12, getString(R.string.str009a)));
        }
        items.add(new FlagItem(5, getString(R.string.str01ce)));
        // Rows 6, 14 and 16 are added only under a Chinese locale.
        if (localizedLink) {
            items.add(new FlagItem(6, getString(R.string.str01cd)));
        }
        items.add(new FlagItem(13, getString(R.string.str0127)));
        if (localizedLink) {
            items.add(new FlagItem(14, getString(R.string.a0y)));
        }

        // The info dialog row (id 7) is shown only on standard builds.
        if (AppChannels.isStandardBuild()) {
            items.add(new FlagItem(7, getString(R.string.str0107)));
        }
        items.add(new FlagItem(4, getString(R.string.str018e)));
        items.add(new FlagItem(2, getString(R.string.str037f)));
        items.add(new FlagItem(3, getString(R.string.str027b)));
        items.add(new FlagItem(1, getString(R.string.str0240)));

        if (localizedLink) {
            // The three-argument FlagItem carries a fixed subtitle under the title.
            items.add(new FlagItem(16, "备案号", "沪ICP备0000000000号-1"));
        }

        // The adapter picks a binder by item class, so both classes placed in items are registered
        // here.
        ItemAdapter adapter = new ItemAdapter(items);
        VersionItemBinder versionBinder = new VersionItemBinder();
        versionBinder.setOnClickListener(this::onSettingsClick);
        // The long-click handler returns true, which consumes the press so no normal click
        // follows.
        versionBinder.setOnLongClickListener(this::onDevUiLongClick);
        adapter.register(VersionItem.class, versionBinder);

        ItemBinder binder = new FlagItemBinder();
        // The cast fixes the lambda's generic type so that item arrives as a FlagItem.
        binder.setClickListener((ItemClickListener<FlagItem>) (itemView, position, item) -> onItemClick(itemView, position, item));
        adapter.register(FlagItem.class, binder);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar host) {
        super.configureHeader(host);
        // The title uses the same string resource that SettingsFragment2 uses to label its About
        // row.
        MenuItemHelper.setupItemFromResource(host, R.string.str02d7);
    }

    public final void openUrl(String url) {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        IntentUtils.openUrl(requireContext(), url);
    }

    public final void openDetailPage() {
        FragmentUtils.replaceWithClass(this, LogViewerFragment.class);
    }

    public final void showInfoDialog() {
        DialogBuilder.create(requireContext()).setTitle2(R.string.str0107).setMessage(R.string.str0108).setPositiveButton(android.R.string.ok, null).show();
    }

    public final void openDevUi() {
        // An implicit action intent throws ActivityNotFoundException when no activity handles it.
        // The catch swallows that, so the long press then does nothing.
        Intent intent = new Intent("com.android.webview.SHOW_DEV_UI");
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
