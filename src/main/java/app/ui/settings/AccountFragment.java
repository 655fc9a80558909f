/*
 * Manages a server-side account as a RecyclerView of FlagItems whose set depends on the stored
 * logged-in flag, accountStore.isDoubleTap(). Login runs through a LoginFragment child dialog
 * whose listener is bound on attach. It sends the name and the MD5 of the password through
 * PageLoader, and onLoginResult turns the reply code into that flag. Upload posts an export map of
 * settings, history, sites, filters, scripts and bookmarks with FormSubmitter, while row 4 fetches
 * data from the sync URL and imports it on a background thread. Each change of account state ends
 * in refreshItems, which rebuilds the rows from accountStore.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.backup.BackupUtils;
import app.browser.SettingsHolder;
import app.dialog.DialogBuilder;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.server.endpoints.ServerUrls;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.util2.FormSubmitter;
import app.util2.PageLoader;
import app.net.util.Md5;
import app.util2.UiThreads;
import app.util2.ViewStyles;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mark.viz.gp.R;

public class AccountFragment extends Fragment implements FlagItemListAdapter.FlagItemClickListener {

    /**
     * Injected in onAttach and passed to both the export and the import helpers.
     */
    public FilterEngine syncHelper;
    /**
     * Holds the account name, the stored password hash, the logged-in flag and the index of the
     * chosen server.
     */
    public ReaderSettings accountStore;
    public ServerUrls serverConfig;
    /**
     * Written by refreshUsage, which runs on a background thread.
     */
    public boolean noUsageLeft;

    public FlagItemListAdapter adapter;
    public List<FlagItem> items;
    public RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Injection must happen before onViewCreated reads accountStore. The listener is
        // registered here so that any LoginFragment attached later, including one restored by the
        // system, gets bound.
        AppComponent2.get(context).inject(this);
        getChildFragmentManager().addFragmentOnAttachListener(this::onFragmentAttached);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewAnchor wraps a new match-parent RecyclerView, and the apply lambda adds dividers and
        // fast scrolling before getView returns it.
        View holder = new ViewAnchor<>(new RecyclerView(requireContext()), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )).apply(hostView -> {
            ViewStyles.addDividerDecoration(hostView);
            ViewStyles.applyFastScroll(hostView);
        }).getView();
        recyclerView = (RecyclerView) holder;
        return holder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // serverConfig has to be set before any network call, and it follows the currently chosen
        // server.
        serverConfig = accountStore.getServerUrls();
        items = new ArrayList<>();
        adapter = new FlagItemListAdapter(items);
        adapter.setItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Usage is counted off the UI thread while refreshItems fills the list on the UI thread.
        UiThreads.runInBackground(this::refreshUsage);

        refreshItems();
    }

    @Override
    public void onItemClick(View view, int position, FlagItem item) {
        int itemId = item.getId();
        // Both the logged-out row (1) and the logged-in name row (2) go to onLoginClick, which
        // offers login or logout depending on the flag.
        if (itemId == 2 | itemId == 1) {
            onLoginClick();
        } else if (itemId == 4) {
            showBackupDialog();
        } else if (itemId == 5) {
            showSyncDialog();
        } else if (itemId == 6) {
            // Deleting the account needs the password typed again, and verifyPassword checks it.
            DialogBuilder.create(requireContext())
                .setTitle2(R.string.str00dd)
                .setMessage(R.string.str00df)
                .addEditText("", R.string.str0193, InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(R.string.str00b4, this::verifyPassword)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        } else if (itemId == 3) {
            // getViewportHeight holds the index of the chosen entry in array0001. It is used as
            // the preselected choice and also passed on so that picking the same entry changes
            // nothing.
            int index = accountStore.getViewportHeight();
            DialogBuilder.create(requireContext())
                .setTitle2(R.string.str00ad)
                .setMessage(R.string.str02d1)
                .setSingleChoiceItems(R.array.array0001, index,
                    (parent, itemView, which, id) -> onRoleSelected(index, parent, itemView, which, id))
                .show();
        }
    }

    public final void showSyncDialog() {
        UiMessages.showDialogRes(requireContext(), R.string.a0b, R.string.a01, this::onUploadClick);
    }

    private void verifyPassword(View dialogView, DialogBuilder.DialogResult result) {
        // edit[0] is the text of the single edit field added by addEditText.
        String enteredPassword = result.edit[0];
        if (enteredPassword.isEmpty()) {
            UiMessages.showPopupRes(requireContext(), R.string.str0129);
        } else if (!Md5.md5(enteredPassword).equals(accountStore.getCoverUrl())) {
            UiMessages.showPopupRes(requireContext(), R.string.a12);
        } else {
            // The delete request is sent, and the logged-in flag is cleared locally right away
            // without waiting for the server's reply.
            deleteAccount();
            accountStore.setDoubleTap(false);
            refreshItems();
        }
    }

    public final void refreshUsage() {
        // Counts are looked up under the empty key. A missing entry or a value of 0 or less sets
        // noUsageLeft, so 0 gives true and 3 gives false.
        Map usageMap = AppComponent2.getBookmarkStore().countByFolderIds("");
        Integer usageRemaining = (Integer) usageMap.get("");
        noUsageLeft = usageRemaining == null || usageRemaining <= 0;
    }

    private void exportAccount(View dialogView, DialogBuilder.DialogResult result) {
        // The query text is appended straight after getSyncUrl, so that URL must already end with
        // the separator the parameters need.
        String url = serverConfig.getSyncUrl() + "name=" + accountStore.getAuthor() + "&psw=" + accountStore.getCoverUrl();

        PageLoader loader = new PageLoader(requireContext());
        loader.setListener(this::handleLoginUrl);
        loader.load(url);
    }

    public final void handleLoginUrl(String resultUrl) {
        // A non-empty reply shows a notice and imports the body on a background thread. An empty
        // reply shows the same failure text used for an unknown login reply.
        if (!resultUrl.isEmpty()) {
            UiMessages.showMessage(requireActivity(), getString(R.string.a0a), getResources().getString(R.string.str0321));
            UiThreads.runInBackground(() -> doSync(resultUrl));
        } else {
            UiMessages.showMessage(requireActivity(), getResources().getString(R.string.a0a), getResources().getString(R.string.str00ae));
        }
    }

    private void onUploadClick(View view, DialogBuilder.DialogResult result) {
        Map<String, String> payload = BackupUtils.buildExportMap(
            accountStore,
            AppComponent2.getHistoryStore(),
            AppComponent2.getSiteRepository(),
            syncHelper,
            SettingsHolder.getPreferences().getScriptStore(),
            AppComponent2.getBookmarkStore(),
            true
        );

        // The credentials are put after the export map is built, so they replace any entries with
        // the same keys.
        payload.put("name", accountStore.getAuthor());
        payload.put("psw", accountStore.getCoverUrl());

        // Oversized bookmark data is left out of the upload after confirmation
        if (payload.containsKey("bookmark") && payload.get("bookmark").length() > 48000) {
            payload.put("bookmark", null);
            UiMessages.showDialogRes(requireContext(), R.string.a0b, R.string.str0084, (dialog, res) -> onBookmarkOverflowConfirmed(payload, dialog, res));
            return;
        }

        postSubmit(payload);
    }

    private void onBookmarkOverflowConfirmed(Map<String, String> payload, View dialog, DialogBuilder.DialogResult result) {
        postSubmit(payload);
    }

    public final void postSubmit(Map<String, String> payload) {
        FormSubmitter formSubmitter = new FormSubmitter(requireContext());
        // When FormSubmitter reports done, the str00f9 and a02 message is shown.
        formSubmitter.setOnDoneListener(() -> showSyncError());
        formSubmitter.submit(serverConfig.getUpdateUrl(), payload);
    }

    private void showSyncError() {
        UiMessages.showMessage(requireActivity(), requireContext().getResources().getString(R.string.str00f9), requireContext().getResources().getString(R.string.a02));
    }

    public final void onLoginClick() {
        // When logged in, a dialog titled with the account name asks to log out. Otherwise a
        // LoginFragment is shown, and onFragmentAttached wires it to login.
        if (accountStore.isDoubleTap()) {
            UiMessages.showDialog(
                requireContext(),
                accountStore.getAuthor(),
                getResources().getString(R.string.str01e2),
                (dialog, result) -> onLogoutConfirmed(dialog, result)
            );
        } else {
            LoginFragment.newInstance().show(getChildFragmentManager(), null);
        }
    }

    private void onLogoutConfirmed(View dialogView, DialogBuilder.DialogResult result) {
        // Logout is only local: the flag is cleared and no server request is made.
        accountStore.setDoubleTap(false);
        refreshItems();
    }

    public final void login(String account, String password) {
        // The account is checked before the password, each with its own popup, and both return
        // before anything is stored.
        if (TextUtils.isEmpty(account)) {
            UiMessages.showPopupRes(requireContext(), R.string.str012a);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            UiMessages.showPopupRes(requireContext(), R.string.str0129);
            return;
        }

        // The name and hash are stored before the server answers, so they stay even if login
        // fails. Only onLoginResult sets the flag.
        accountStore.setAuthor(account);
        accountStore.setCoverUrl(Md5.md5(password));

        String base = serverConfig.getUserUrl() + "name=" + account + "&psw=";
        String url = base + Md5.md5(password);

        PageLoader loader = new PageLoader(requireContext());
        // Progress dialogs are turned on for this login load but not for the sync fetch.
        loader.setShowDialogs(true);
        loader.setListener(this::onLoginResult);
        loader.load(url);
    }

    public final void onLoginResult(String result) {
        // A reply of "0" logs in, and "2" logs in with a popup. "1" shows the wrong-password popup
        // also used by verifyPassword and logs out, and any other reply shows the failure popup
        // and logs out.
        if (result.equalsIgnoreCase("0")) {
            accountStore.setDoubleTap(true);
        } else if (result.equalsIgnoreCase("1")) {
            UiMessages.showPopupRes(requireContext(), R.string.a12);
            accountStore.setDoubleTap(false);
        } else if (result.equalsIgnoreCase("2")) {
            UiMessages.showPopupRes(requireContext(), R.string.str02e8);
            accountStore.setDoubleTap(true);
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str00ae);
            accountStore.setDoubleTap(false);
        }

        refreshItems();
    }

    public final void deleteAccount() {
        // The stored hash is sent, not the typed password, and it goes to the same update URL as
        // the upload, marked by op=delete.
        String account = accountStore.getAuthor();
        String password = accountStore.getCoverUrl();

        Map<String, String> payload = new HashMap<>();
        payload.put("name", account);
        payload.put("psw", password);
        payload.put("op", "delete");

        FormSubmitter formSubmitter = new FormSubmitter(requireContext());
        formSubmitter.setOnDoneListener(() -> showNoticeDialog());
        formSubmitter.submit(serverConfig.getUpdateUrl(), payload);
    }

    private void showNoticeDialog() {
        UiMessages.showMessage(requireActivity(), requireContext().getResources().getString(R.string.str00dd), requireContext().getResources().getString(R.string.str00e0));
    }

    public final void showBackupDialog() {
        UiMessages.showDialogRes(requireContext(), R.string.a0a, R.string.str0319, this::exportAccount);
    }

    private void onRoleSelected(int currentIndex, AdapterView<?> parent, View view, int which, long id) {
        // Choosing the current entry is ignored. A change logs out, stores the new index and
        // re-reads serverConfig, so later requests use that server's URLs.
        if (currentIndex != which) {
            accountStore.setDoubleTap(false);
            accountStore.setViewportHeight(which);
            serverConfig = accountStore.getServerUrls();
            refreshItems();
        }
    }

    public final void refreshItems() {
        // items is the same list that was given to the adapter's constructor. It is cleared,
        // refilled and handed back through setItems.
        items.clear();

        // Logged in shows the name row (2), import (4), upload (5) and delete with a subtitle (6).
        // Logged out shows only the login row (1).
        if (accountStore.isDoubleTap()) {
            items.add(new FlagItem(2, accountStore.getAuthor()));
            items.add(new FlagItem(4, getString(R.string.a0a)));
            items.add(new FlagItem(5, getString(R.string.a0b)));
            items.add(new FlagItem(6, getString(R.string.str00dd), getString(R.string.str00de)));
        } else {
            items.add(new FlagItem(1, getString(R.string.a06)));
        }

        // The server row (3) is always last, and its subtitle is the array0001 entry at the stored
        // index.
        items.add(
            new FlagItem(
                3,
                getString(R.string.str00ad),
                ThemeUtils.getStringArrayItem(requireContext(), R.array.array0001, accountStore.getViewportHeight())
            )
        );

        adapter.setItems(items);
    }

    private void doSync(String dataBody) {
        // This runs on a background thread started by handleLoginUrl. The script store is
        // refreshed only when importAll returns true, but usage is recounted either way.
        if (BackupUtils.importAll(
            accountStore,
            AppComponent2.getHistoryStore(),
            AppComponent2.getSiteRepository(),
            syncHelper,
            SettingsHolder.getPreferences().getScriptStore(),
            AppComponent2.getBookmarkStore(),
            dataBody
        )) {
            SettingsHolder.getPreferences().getScriptStore().refresh();
        }

        refreshUsage();
    }

    private void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment) {
        // Only LoginFragment children get the login listener.
        if (fragment instanceof LoginFragment) {
            bindLoginDialog((LoginFragment) fragment);
        }
    }

    public final void bindLoginDialog(LoginFragment dialog) {
        dialog.setListener(this::login);
    }
}
