package app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.core.document.CreateDocumentLauncher;
import app.core.document.OpenDocumentLauncher;
import app.core.fragment.ToolbarListFragment;
import app.rx.bind.Observables;
import app.core.util.DateUtils;
import app.core.util.ToolbarUtils;
import app.core.util.UriUtils;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.data.settings.Settings;
import app.data.settings.SettingsRepository;
import app.di.Injector;
import app.ui.auth.Authenticator;
import app.auth.BiometricAuthenticator;
import app.auth.ToastAuthCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kit.android.ui.adapter.MultiTypeAdapter;
import app.ui.itemlist.ItemBinder;
import kit.android.ui.item.ItemDiffCallback;
import kit.android.ui.item.OnItemClickListener;
import kit.android.ui.item.SwitchItem;
import kit.android.ui.item.SwitchItemBinder;
import kit.android.ui.item.TextItem;
import kit.android.ui.item.TextItemBinder;
import kit.android.ui.util.FragmentNavigator;
import app.ui.util.IoUtils;
import kit.android.ui.util.Messages;
import kit.android.ui.widget.ToolbarView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class PasswordSettingsFragment extends ToolbarListFragment {
    public SettingsRepository settingsRepository;
    public MultiTypeAdapter adapter;
    public PasswordRepository repository;
    public final Authenticator authenticator = new BiometricAuthenticator(this);
    /**
     * Export writes text/csv files named in confirmExport.
     */
    public final CreateDocumentLauncher createDocumentLauncher = new CreateDocumentLauncher(this, "text/csv");
    public final OpenDocumentLauncher openDocumentLauncher = new OpenDocumentLauncher(this);

    public static CreateDocumentLauncher accessCreateDocumentLauncher(PasswordSettingsFragment fragment) {
        return fragment.createDocumentLauncher;
    }

    public static void accessExport(PasswordSettingsFragment fragment, Uri uri, String name) {
        fragment.export(uri, name);
    }

    /**
     * Writes a header row followed by one line per entry. A null line from CsvFormat still leaves
     * an empty row. Any IOException goes to the Rx error handler; the writer is closed in every
     * case, which also flushes it on success.
     */
    private Boolean writeCsv(Uri uri) throws IOException {
        List<PasswordEntry> list = repository.getAllEntries();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(UriUtils.openOutputStream(requireContext(), uri)));
            // The column order has to be accepted by CsvFormat.parseHeader, or this app cannot
            // import its own exports.
            writer.append("name,url,username,password,note\n");
            for (PasswordEntry entry : list) {
                String line = CsvFormat.formatLine(entry);
                if (line != null) {
                    writer.append(line);
                }
                writer.append('\n');
            }
            return Boolean.TRUE;
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    private void onExportFinished(String name, Boolean result) {
        if (!result) {
            return;
        }
        if (name != null) {
            Messages.showMessage(requireContext(), mark.viz.gp.R.string.str00f9, requireContext().getString(mark.viz.gp.R.string.str014f, name));
        } else {
            Messages.showToast(requireContext(), mark.viz.gp.R.string.str00d4);
        }
    }

    /**
     * Returns the number of imported entries, 0 when there was nothing to import,
     * -1 for an unknown header and -2 when saving failed.
     */
    private Integer readCsv(Uri uri) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(UriUtils.openInputStream(requireContext(), uri)));
            List<PasswordEntry> list = new ArrayList<>();
            // A header returns 0 columns when it is not recognised; the method then returns -1,
            // which onImportFinished reports as an error.
            int columns = CsvFormat.parseHeader(reader.readLine());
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
                    builder.append("\n");
                    builder.append(line);
                } else {
                    // Starts a new record. Escaped quotes ("") add 2 and leave the parity
                    // unchanged.
                    builder.setLength(0);
                    builder.append(line);
                    quoteCount = 0;
                }
                int length = line.length();
                for (int i = 0; i < length; i++) {
                    if (line.charAt(i) == '"') {
                        quoteCount++;
                    }
                }
                if (quoteCount % 2 == 0) {
                    PasswordEntry entry = CsvFormat.parseLine(builder.toString(), columns);
                    if (entry != null) {
                        list.add(entry);
                    }
                    pending = false;
                    continue;
                }
                pending = true;
            }
            // If the file ends in the middle of an unbalanced quote, that last record is dropped.
            // All parsed entries are imported in one call, and a failed call reports -2.
            if (!list.isEmpty()) {
                if (repository.importEntries(list)) {
                    return list.size();
                }
                return -2;
            }
            return 0;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    private void onImportFinished(Integer count) {
        // Zero, meaning no valid rows, shows nothing. Both negative codes share one error message.
        if (count.intValue() > 0) {
            Messages.showTextToast(requireContext(), getString(mark.viz.gp.R.string.str026d, count));
        } else if (count.intValue() < 0) {
            Messages.showToast(requireContext(), mark.viz.gp.R.string.str0156);
        }
    }

    private void onTextItemClick(View view, int position, TextItem item) {
        int id = item.getId();
        if (id == 2) {
            FragmentNavigator.navigateTo(this, ItemListFragment.class);
        } else if (id == 4) {
            confirmExport();
        } else if (id == 3) {
            pickImportFile();
        }
    }

    /**
     * The new value is saved before the row is updated, so the switch always shows the stored
     * setting.
     */
    private void onSwitchItemClick(View view, int position, SwitchItem item) {
        if (item.getId() == 1) {
            boolean checked = !item.isChecked();
            Settings settings = settingsRepository.getSettings();
            settings.setPasswordsEnabled(checked);
            settingsRepository.saveSettings(settings);
            item.setChecked(checked);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = Injector.passwordRepository();
        settingsRepository = Injector.settingsRepository();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new MultiTypeAdapter(Collections.emptyList());
        ItemBinder textBinder = new TextItemBinder();
        textBinder.setOnItemClickListener((OnItemClickListener<TextItem>) (itemView, position, item) -> onTextItemClick(itemView, position, item));
        adapter.register(TextItem.class, textBinder);
        ItemBinder switchBinder = new SwitchItemBinder();
        switchBinder.setOnItemClickListener((OnItemClickListener<SwitchItem>) (itemView, position, item) -> onSwitchItemClick(itemView, position, item));
        adapter.register(SwitchItem.class, switchBinder);
        recyclerView.setAdapter(adapter);
        // setItems diffs against the adapter's initial empty list, so the rows are inserted with
        // animation.
        setItems(buildItems());
    }

    @Override
    public void onSetupToolbar(ToolbarView toolbar) {
        ToolbarUtils.setTitle(toolbar, getString(mark.viz.gp.R.string.str0267));
    }

    public final List<Object> buildItems() {
        List<Object> list = new ArrayList<>();
        list.add(new SwitchItem(1, getString(mark.viz.gp.R.string.str022c), settingsRepository.getSettings().isPasswordsEnabled()));
        list.add(new TextItem(2, getString(mark.viz.gp.R.string.str026c)));
        list.add(new TextItem(3, getString(mark.viz.gp.R.string.str01ae), getString(mark.viz.gp.R.string.str01af)));
        list.add(new TextItem(4, getString(mark.viz.gp.R.string.str0150), getString(mark.viz.gp.R.string.str0151)));
        return list;
    }

    public final void confirmExport() {
        // Checked before authentication so that the user is not prompted for an export with no
        // entries.
        if (repository.isEmpty()) {
            Messages.showToast(requireContext(), mark.viz.gp.R.string.str0225);
            return;
        }
        authenticator.authenticate(getString(mark.viz.gp.R.string.str0150), getString(mark.viz.gp.R.string.str03cc), new ToastAuthCallback(requireContext()) {
            private void onDocumentCreated(Uri uri, String name) {
                PasswordSettingsFragment.accessExport(PasswordSettingsFragment.this, uri, name);
            }

            @Override
            public void onAuthenticated() {
                // The name combines two strings with a timestamp, giving each export its own file
                // name.
                String fileName = PasswordSettingsFragment.this.getString(mark.viz.gp.R.string.str006c) + "_" + PasswordSettingsFragment.this.getString(mark.viz.gp.R.string.str026c)
                        + "_" + DateUtils.timestamp() + ".csv";
                PasswordSettingsFragment.accessCreateDocumentLauncher(PasswordSettingsFragment.this).launch(fileName, (uri, name) -> onDocumentCreated(uri, name));
            }
        });
    }

    public final void export(Uri uri, String name) {
        if (uri == null) {
            return;
        }
        // Tied to ON_DESTROY of the fragment instead of the view lifecycle, so the export still
        // completes and reports if the view is recreated in between.
        Single.fromCallable(() -> writeCsv(uri)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(result -> onExportFinished(name, result), Timber::e);
    }

    public final void pickImportFile() {
        openDocumentLauncher.launch(new String[]{"text/*"}, uri -> importFrom(uri));
    }

    public final void importFrom(Uri uri) {
        if (uri == null) {
            return;
        }
        Single.fromCallable(() -> readCsv(uri)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(count -> onImportFinished(count), Timber::e);
    }

    public final void setItems(List<Object> list) {
        MultiTypeAdapter adapter = this.adapter;
        // Returns when no adapter exists yet, that is, when called before onViewCreated.
        if (adapter == null) {
            return;
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), list));
        this.adapter.setItems(list);
        result.dispatchUpdatesTo(this.adapter);
    }
}
