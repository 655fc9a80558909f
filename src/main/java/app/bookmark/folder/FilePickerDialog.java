/*
 * Shows a dialog that browses bookmark folders one level at a time and lets the user pick one
 * bookmark. loadFolder reads a folder, its subfolders and its items off the main thread.
 * onFolderLoaded then sets the title, and showItems sorts and displays the entries. Tapping a
 * folder loads that folder, while tapping a bookmark stores it in selection and dismisses the
 * dialog. onDismiss then publishes the selection as a fragment result under the key result, so a
 * caller must listen on the activity's fragment manager.
 */
package app.bookmark.folder;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;
import androidx.core.widget.TextViewCompat;

import app.ui2.WidthLimitedDialogFragment;
import app.rx.bind.Observables;
import app.ui.theme.TextStyles;
import app.url.state.UrlBundles;
import app.url.state.UrlEntry;
import app.util2.FaviconStore;
import app.util2.ViewStyles;
import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import inject.AppComponent2;
import app.bookmark.list.BookmarkComparator;
import app.bookmark.list.BookmarkEntry;
import app.theme.ThemeDrawables;
import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.util.DrawableUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.progress.SizedDrawableTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;
import timber.log.Timber;

public class FilePickerDialog extends WidthLimitedDialogFragment {

    public TextView titleView;
    public TextView emptyView;
    /**
     * Set only when a bookmark is tapped. If the dialog closes any other way this stays null, and
     * no result is sent.
     */
    public UrlEntry selection;
    /**
     * Built once in onViewCreated from the sort mode in effect at that moment. A setting changed
     * later does not affect an open dialog.
     */
    public BookmarkComparator sorter;

    public RecyclerView recyclerView;
    public SingleLayoutAdapter<BookmarkEntry> adapter;

    /**
     * The folder id travels in the arguments under the key folder, so it survives re-creation of
     * the fragment.
     */
    public static FilePickerDialog newInstance(String currentFolderId) {
        var bundle = new Bundle();
        var dialogFragment = new FilePickerDialog();
        bundle.putString("folder", currentFolderId);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0005, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each side is four fifths of the shorter screen dimension, capped at 450dp wide and 600dp
        // high. For example, with a 1080px shorter side at density 3, 1080*4/5 is 864px, which is
        // below both caps of 1350px and 1800px, so the dialog is 864 by 864px. The size is
        // reapplied on every resume.
        final int w = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5,
                ViewUtils.dpToPx(requireContext(), 450));
        final int h = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5,
                ViewUtils.dpToPx(requireContext(), 600));
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setLayout(w, h);
            }
        }
    }

    @Override
    public void onViewCreated(View view,
                   Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.id00e4);
        TextStyles.refreshTypeface(titleView);

        emptyView = view.findViewById(R.id.id00cd);
        ViewStyles.setShrugPlaceholder(emptyView);
        TextStyles.refreshTypeface(emptyView);

        recyclerView = view.findViewById(android.R.id.list);
        ViewStyles.styleEdgeEffect(recyclerView);
        ViewStyles.addDividerDecoration(recyclerView);

        (adapter = new SingleLayoutAdapter<BookmarkEntry>(ViewFactory.headerType(),
                new ArrayList<>()) {

            // Both icons are created and tinted lazily on first use, then shared by every row this
            // adapter binds.
            public Drawable folderIcon;
            public Drawable placeholderIcon;

            @Override
            public void onViewCreated(View view) {
                final var textView = (SizedDrawableTextView) view.findViewById(ViewFactory.ACTION_ID);
                textView.setDrawableTint(0);
                final int px16 = ViewUtils.dpToPx(FilePickerDialog.this.requireContext(), 16);
                final int px12 = ViewUtils.dpToPx(FilePickerDialog.this.requireContext(), 12);
                // The 16dp by 12dp padding is set once per created view, because bindItem never
                // changes it.
                textView.setPadding(px16, px12, px16, px12);
                TextStyles.refreshTypeface(textView);
            }

            @Override
            public void bindItem(ItemViewHolder holder,
                                 BookmarkEntry entry,
                                 int position) {
                SizedDrawableTextView textView = holder.itemView.findViewById(ViewFactory.ACTION_ID);
                // Starts as null, so a row with neither a folder nor an item has its recycled
                // compound icon cleared.
                Drawable drawable = null;
                // Set item icon
                if (entry.getFolder() != null) {
                    if (folderIcon == null) {
                        DrawableUtils.setTint(folderIcon =
                                        ThemeDrawables.getIcon(FilePickerDialog.this.requireContext(), R.drawable.draw0049,
                                                R.string.str0334),
                                ThemeUtils.resolveThemeData(FilePickerDialog.this.requireContext(), R.attr.attr0023));
                    }
                    drawable = folderIcon;
                } else if (entry.getItem() != null) {
                    // A favicon is used only when its stored file exists. A null or empty path, or
                    // a missing file, falls back to the shared placeholder.
                    // Drawable.createFromPath can still return null for an undecodable file, which
                    // leaves the row without an icon.
                    String iconPath = FaviconStore.getFaviconPath(FilePickerDialog.this.requireContext(),
                            entry.getItem().getUrl());
                    if ((iconPath != null) && !iconPath.isEmpty() && (new File(iconPath).exists())) {
                        drawable = Drawable.createFromPath(iconPath);
                    } else {
                        if (placeholderIcon == null) {
                            DrawableUtils.setTint(placeholderIcon =
                                            ThemeDrawables.getIcon(FilePickerDialog.this.requireContext(), R.drawable.draw0027,
                                                    R.string.str032a),
                                    ThemeUtils.resolveThemeData(FilePickerDialog.this.requireContext(), R.attr.attr0023));
                        }
                        drawable = placeholderIcon;
                    }
                }
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, drawable, null, null, null);
                // Set item text
                textView.setText(StringUtils.truncate(entry.getName(), 256));
            }

        }).setClickListener((v, index) -> {
            onItemClick(v, index);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        sorter = BookmarkComparator.create(AppComponent2.getReaderSettings().getSortMode());
        // Without arguments an empty id is passed. Any id the store does not know falls back to
        // BookmarkFolder.empty inside loadFolder.
        loadFolder(getArguments() != null ? getArguments().getString("folder", "") : "");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The single selection is wrapped in a one-element list for UrlBundles.toBundle. The key
        // result must match the key the caller listens on.
        if (selection != null) {
            var result = new ArrayList<UrlEntry>();
            result.add(selection);

            requireActivity().getSupportFragmentManager().setFragmentResult("result",
                    UrlBundles.toBundle(result));
        }

        super.onDismiss(dialog);
    }

    public final void loadFolder(String folderId) {
        // The store is read on the io scheduler, and the Pair of folder and entries is delivered
        // on the main thread. The subscription is tied to the view lifecycle owner, and failures
        // are only logged with Timber.w.
        Observable.fromCallable(() -> {
            var store = AppComponent2.getBookmarkStore();

            // Gets the currently displayed bookmark folder
            var folder = store.getFolder(folderId);
            // An unknown id is shown as BookmarkFolder.empty, so a stale id still produces a
            // listing rather than an error.
            if (folder == null) {
                folder = BookmarkFolder.empty();
            }

            // Gets entries contained in the current folder
            var array = new ArrayList<BookmarkEntry>();

            // Entry leading to the parent folder
            if (!BookmarkFolder.isEmptyId(folder.getId())) {
                // The .. title is set on the result of BookmarkFolder.copyOf, not on the folder
                // the store returned. If that result is null, a folder from createWithId is used
                // instead, so the entry is still offered.
                var parent = BookmarkFolder.copyOf(store
                        .getFolder(folder.getParentFolderId()));
                if (parent == null) {
                    parent = BookmarkFolder.createWithId("", null);
                }
                parent.setTitle("..");
                var parentEntry = new BookmarkEntry(parent);
                // Tapping this entry still navigates, because onItemClick only checks whether an
                // entry holds a folder.
                parentEntry.setImmutable(true);
                array.add(parentEntry);
            }

            // Subfolders are added before items, but showItems re-sorts the whole list, so the
            // final order comes from sorter.
            for (var bookmarkFolder : store.getSubfolders(folder.getId())) {
                array.add(new BookmarkEntry(bookmarkFolder));
            }

            for (BookmarkItem bookmarkItem : store.getItemsInFolder(folder.getId())) {
                array.add(new BookmarkEntry(bookmarkItem));
            }

            return Pair.create(folder, array);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onFolderLoaded, Timber::w);
    }

    /**
     * The raw Pair is cast back to the folder and entry list built in loadFolder. The root folder
     * gets a fixed string as its title, and a folder whose title is null or blank gets a different
     * fixed string.
     */
    private void onFolderLoaded(Pair pair) {
        String title;
        int id;

        if (BookmarkFolder.isEmptyId(((BookmarkFolder) pair.first).getId())) {
            id = R.string.str0007;
            title = getString(id);
        } else {
            title = ((BookmarkFolder) pair.first).getTitle();

            if ((title == null) || title.trim().isEmpty()) {
                id = R.string.str03d0;
                title = getString(id);
            }
        }

        titleView.setText(title);

        showItems((List) pair.second);
    }

    public final void showItems(List<BookmarkEntry> entries) {
        // Sorts the list it receives in place, then passes that list to the adapter.
        Collections.sort(entries, sorter);

        adapter.setItems(entries);

        // The empty view replaces the list only when there are no entries. A non-root folder
        // always has at least the .. entry.
        if (entries.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void onItemClick(View view,
                             int index) {
        // A folder entry, including the .. entry, navigates within the dialog. A bookmark builds a
        // UrlEntry from its url and 0, then dismisses the dialog, and onDismiss publishes it.
        var entry = adapter.getItem(index);

        if (entry.getFolder() != null) {
            loadFolder(entry.getFolder().getId());
        } else if (entry.getItem() != null) {
            selection = new UrlEntry(entry.getItem().getUrl(), 0);
            dismiss();
        }
    }

}
