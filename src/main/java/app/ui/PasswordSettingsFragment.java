/*
 * Builds a settings list with one switch and three action rows, and runs CSV export and import of
 * password entries. Row taps are routed by item id: 1 toggles a password flag in ReaderSettings, 2
 * opens ItemListFragment, 3 picks a text file to import and 4 exports after authentication. Export
 * asks createDocumentLauncher for a target, writes the entries on the io scheduler and reports on
 * the main thread; import reads and parses the chosen file on the io scheduler and reports a count
 * or a failure. adapter and both repositories are set only in onViewCreated, so the handlers
 * depend on it having run.
 */
package app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.util2.DownloadHelper;
import app.ui.util2.FileChooser;
import app.ui.fragment.PlaceholderListFragment;
import app.rx.bind.Observables;
import app.util2.DateUtils2;
import app.util2.MenuItemHelper;
import app.util2.FileUtils;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.auth.BiometricAuthenticator;
import app.auth.FingerprintAuthenticator;
import app.auth.ToastAuthCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.util.FragmentUtils;
import app.net.util.UrlResourceLoader;
import app.ui.util.UiMessages;
import app.progress.TopBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class PasswordSettingsFragment extends PlaceholderListFragment {
    public ReaderSettings settingsRepository;
    public ItemAdapter adapter;
    public PasswordRepository repository;
    public final BiometricAuthenticator authenticator = new FingerprintAuthenticator(this);
    /**
     * Both launchers are created when the fragment is constructed, with this fragment passed in;
     * export uses the text/csv type.
     */
    public final DownloadHelper createDocumentLauncher = new DownloadHelper(this, "text/csv");
    public final FileChooser openDocumentLauncher = new FileChooser(this);

    public static DownloadHelper accessCreateDocumentLauncher(PasswordSettingsFragment fragment) {
        return fragment.createDocumentLauncher;
    }

    /**
     * Lets the anonymous auth callback in confirmExport start the export.
     */
    public static void accessExport(PasswordSettingsFragment fragment, Uri uri, String name) {
        fragment.export(uri, name);
    }

    /**
     * Writes a header row followed by one line per entry. A null line from CsvFormat still leaves
     * an empty row. Any IOException goes to the Rx error handler; the writer is flushed on
     * success and closed in every case.
     */
    private Boolean writeCsv(Uri uri) throws IOException {
        // The full list comes from getAllDecrypted before the output file is opened.
        List<PasswordEntry> list = repository.getAllDecrypted();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(requireContext(), uri)));
            writer.append("name,url,username,password,note\n");
            for (PasswordEntry entry : list) {
                String line = CsvCodec.formatEntry(entry);
                if (line != null) {
                    writer.append(line);
                }
                writer.append('\n');
            }
            writer.flush();
            return Boolean.TRUE;
        } finally {
            UrlResourceLoader.closeQuietly(writer);
        }
    }

    private void onExportFinished(String name, Boolean result) {
        // Only a true result is handled; writeCsv either returns TRUE or throws, and a thrown
        // error goes to Timber.
        if (!result) {
            return;
        }
        // With a name from the launcher, a titled message includes it; without one, a plain toast
        // is shown.
        if (name != null) {
            UiMessages.showMessageWithTitleRes(requireContext(), mark.viz.gp.R.string.str00f9, requireContext().getString(mark.viz.gp.R.string.str014f, name));
        } else {
            UiMessages.showToastRes(requireContext(), mark.viz.gp.R.string.str00d4);
        }
    }

    /**
     * Returns the number of imported entries, 0 when there was nothing to import,
     * -1 for an unknown header and -2 when saving failed.
     */
    private Integer readCsv(Uri uri) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(FileUtils.openInputStream2(requireContext(), uri)));
            List<PasswordEntry> list = new ArrayList<>();
            // The column value from the header is passed to every parseEntry call; 0 ends the
            // import before any row is read.
            int columns = CsvCodec.parseHeader(reader.readLine());
            if (columns == 0) {
                return -1;
            }
            StringBuilder builder = new StringBuilder();
            boolean pending = false;
            int quoteCount = 0;
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // a quoted field may span several lines, so lines are joined until the quotes are balanced
                if (pending) {
                    // Continuing a record keeps the line break inside the quoted field.
                    builder.append("\n");
                    builder.append(line);
                } else {
                    builder.setLength(0);
                    builder.append(line);
                    // quoteCount is reset only when a new record starts, so it counts quotes
                    // across the whole joined record.
                    quoteCount = 0;
                }
                int length = line.length();
                for (int i = 0; i < length; i++) {
                    if (line.charAt(i) == '"') {
                        quoteCount++;
                    }
                }
                // Example: a,"x has one quote, so the record waits; the next line y",b brings the
                // count to 2, and the joined text a,"x, newline, y",b is parsed. Doubled quotes
                // inside a field add two and keep the parity even.
                if (quoteCount % 2 == 0) {
                    PasswordEntry entry = CsvCodec.parseEntry(builder.toString(), columns);
                    // Rows that parseEntry rejects are skipped and do not count.
                    if (entry != null) {
                        list.add(entry);
                    }
                    pending = false;
                    continue;
                }
                pending = true;
            }
            // A record still pending at end of file is never parsed; the parsed entries are saved
            // together in one saveAll call.
            if (!list.isEmpty()) {
                if (repository.saveAll(list)) {
                    return list.size();
                }
                return -2;
            }
            return 0;
        } finally {
            UrlResourceLoader.closeQuietly(reader);
        }
    }

    private void onImportFinished(Integer count) {
        // 0 shows nothing, while -1 and -2 share one error toast.
        if (count.intValue() > 0) {
            UiMessages.showToast(requireContext(), getString(mark.viz.gp.R.string.str026d, count));
        } else if (count.intValue() < 0) {
            UiMessages.showToastRes(requireContext(), mark.viz.gp.R.string.str0156);
        }
    }

    private void onTextItemClick(View view, int position, ListItem item) {
        int id = item.getId();
        // These ids match the ListItem rows made in buildItems.
        if (id == 2) {
            FragmentUtils.replaceWithClass(this, ItemListFragment.class);
        } else if (id == 4) {
            confirmExport();
        } else if (id == 3) {
            pickImportFile();
        }
    }

    private void onSwitchItemClick(View view, int position, CheckableItem item) {
        if (item.getId() == 1) {
            // Flips the item's current state, reads the layout flags, sets the password flag and
            // writes them back, then updates the item and redraws only that row.
            boolean checked = !item.getChecked();
            ViewFlags settings = settingsRepository.getLayoutFlags();
            settings.setPasswordsEnabled(checked);
            settingsRepository.setLayoutFlags(settings);
            item.setChecked(checked);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = AppComponent2.getPasswordRepository();
        settingsRepository = AppComponent2.getReaderSettings();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder textBinder = new ActionItemAdapter();
        // Plain rows and switch rows get separate binders, each routing clicks by item id.
        textBinder.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) -> onTextItemClick(itemView, position, item));
        adapter.register(ListItem.class, textBinder);
        ItemBinder switchBinder = new CheckableItemAdapter();
        switchBinder.setClickListener((ItemClickListener<CheckableItem>) (itemView, position, item) -> onSwitchItemClick(itemView, position, item));
        adapter.register(CheckableItem.class, switchBinder);
        recyclerView.setAdapter(adapter);
        // Rows are built once here, after settingsRepository is set, because the switch reads its
        // state from it.
        setItems(buildItems());
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        MenuItemHelper.setupItem(toolbar, getString(mark.viz.gp.R.string.str0267));
    }

    public final List<Object> buildItems() {
        List<Object> list = new ArrayList<>();
        list.add(new CheckableItem(1, getString(mark.viz.gp.R.string.str022c), settingsRepository.getLayoutFlags().isPasswordsEnabled()));
        list.add(new ListItem(2, getString(mark.viz.gp.R.string.str026c)));
        list.add(new ListItem(3, getString(mark.viz.gp.R.string.str01ae), getString(mark.viz.gp.R.string.str01af)));
        list.add(new ListItem(4, getString(mark.viz.gp.R.string.str0150), getString(mark.viz.gp.R.string.str0151)));
        return list;
    }

    public final void confirmExport() {
        // An empty repository shows a toast and skips authentication and the file dialog.
        if (repository.isEmpty()) {
            UiMessages.showToastRes(requireContext(), mark.viz.gp.R.string.str0225);
            return;
        }
        authenticator.authenticate2(getString(mark.viz.gp.R.string.str0150), getString(mark.viz.gp.R.string.str03cc), new ToastAuthCallback(requireContext()) {
            private void onDocumentCreated(Uri uri, String name) {
                PasswordSettingsFragment.accessExport(PasswordSettingsFragment.this, uri, name);
            }

            @Override
            public void onSuccess() {
                // The suggested name joins two strings and a timestamp with underscores and ends
                // in .csv, so strings A and B give A_B_, then the timestamp, then .csv.
                String fileName = PasswordSettingsFragment.this.getString(mark.viz.gp.R.string.str006c) + "_" + PasswordSettingsFragment.this.getString(mark.viz.gp.R.string.str026c)
                        + "_" + DateUtils2.timestamp() + ".csv";
                PasswordSettingsFragment.accessCreateDocumentLauncher(PasswordSettingsFragment.this).download(fileName, (uri, name) -> onDocumentCreated(uri, name));
            }
        });
    }

    public final void export(Uri uri, String name) {
        // A null uri means there is no file to write, so nothing happens.
        if (uri == null) {
            return;
        }
        // The write runs on the io scheduler; unlike import, the subscription is bound to this
        // fragment's ON_DESTROY event rather than to the view lifecycle owner.
        Single.fromCallable(() -> writeCsv(uri)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(result -> onExportFinished(name, result), Timber::e);
    }

    public final void pickImportFile() {
        // Any text type can be picked, and the chosen uri goes to importFrom.
        openDocumentLauncher.pick(new String[]{"text/*"}, uri -> importFrom(uri));
    }

    public final void importFrom(Uri uri) {
        if (uri == null) {
            return;
        }
        Single.fromCallable(() -> readCsv(uri)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(count -> onImportFinished(count), Timber::e);
    }

    public final void setItems(List<Object> list) {
        ItemAdapter adapter = this.adapter;
        // Calls made before onViewCreated sets the adapter are ignored.
        if (adapter == null) {
            return;
        }
        // The diff is taken against the current items before they are replaced, then dispatched to
        // the adapter.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), list));
        this.adapter.setItems(list);
        result.dispatchUpdatesTo(this.adapter);
    }
}
