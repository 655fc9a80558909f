/*
 * Shows the folder tree as a selectable list and returns the chosen folder id to the parent
 * fragment manager. FolderSelectViewModel loads the tree and holds the selected id. This fragment
 * renders it, optionally followed by a "new folder" row, and moves the selection mark when a row
 * is tapped. Creating a folder opens FolderEditFragment, and its result reloads the tree with the
 * new folder selected. The Done button publishes the selected id under TAG and navigates back.
 */
package app.bookmark.folder;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.cache.BundleBuilder;
import app.cache.PerViewClickListener;
import app.progress.TopBar;
import app.theme.ThemeDrawables;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.util.FragmentUtils;
import app.ui.util.ViewUtils;
import app.util2.MenuItemHelper;

import app.ui.itemlist.ItemAdapter;

import inject.AppComponent2;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

/**
 * A {@link PlaceholderListFragment} for displaying the hierarchy of bookmark folders.
 */
public class BookmarkFolderFragment extends PlaceholderListFragment {
    public static final String TAG = BookmarkFolderFragment.class.getName();

    /**
     * The view model that holds the folder list and the id of the selected folder.
     */
    public FolderSelectViewModel viewModel;

    public ItemAdapter adapter;

    /**
     * Read from the arguments in onViewCreated. When true, updateFolders appends the
     * folder-creation row.
     */
    public boolean creationEnabled;

    public static void onDoneClick(BookmarkFolderFragment fragment) {
        fragment.returnResult();
    }

    /**
     * Opens a {@link FolderEditFragment} for creating a new bookmark folder.
     */
    public final void showCreateDialog() {
        // Register for the {@link FolderEditFragment} result.
        getParentFragmentManager().setFragmentResultListener(FolderEditFragment.TAG, this,
                (requestKey, result) -> this.onFolderCreated(requestKey, result));

        // Create and show the {@link FolderEditFragment}.
        final String parentId = viewModel.getSelectedId();
        final Bundle bundle = FolderEditFragment.newArguments(null, parentId, true);
        FragmentUtils.replaceWithArgs(this, FolderEditFragment.class, bundle);
    }

    /**
     * A returned id reloads the tree with the new folder as the selection. The listener is then
     * removed, so a later showCreateDialog registers a fresh one.
     */
    private void onFolderCreated(String request, Bundle result) {
        final String resultId = result.getString("id");
        if(resultId != null) {
            viewModel.loadFolders(resultId);
        }
        getParentFragmentManager().clearFragmentResultListener(FolderEditFragment.TAG);
    }

    /**
     * Taps on a null row or the already selected row do nothing. Otherwise the loop clears the
     * first other selected row, then marks the tapped row and stores its id. For example, if row 2
     * is selected and row 5 is tapped, row 2 is cleared, row 5 is marked, and both rows are
     * redrawn.
     */
    private void onFolderClick(View view, int position, BookmarkFolderWrapper wrapped) {
        if(wrapped == null || wrapped.isSelected()) {
            return;
        }

        // Deselect currently selected folder
        final int size = adapter.getItems().size();
        for(int i=0; i<size; i++) {
            Object item = adapter.getItems().get(i);
            if(i != position && item instanceof BookmarkFolderWrapper) {
                BookmarkFolderWrapper wrapper = ((BookmarkFolderWrapper) item);
                if(wrapper.isSelected()) {
                    wrapper.setSelected(false);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }

        // Select the touched folder
        wrapped.setSelected(!wrapped.isSelected());
        adapter.notifyItemChanged(position);

        viewModel.setSelectedId(wrapped.getFolder().getId());
    }

    private void onNewFolderClick(View view, int position, IconEntry entry) {
        showCreateDialog();
    }

    /**
     * The id travels under "result_id" with TAG as the request key. The id is null if nothing was
     * ever selected.
     */
    public final void returnResult() {
        final Bundle resultData = BundleBuilder.create()
                .putString("result_id", viewModel.getSelectedId())
                .getBundle();
        getParentFragmentManager().setFragmentResult(TAG, resultData);

        requireActivity().onBackPressed();
    }

    /**
     * The diff is computed against the adapter's old list before setItems replaces it, then
     * dispatched, so only the rows that changed are animated.
     */
    private void updateFolders(List<BookmarkFolderWrapper> wrapped) {
        final List<Object> items = new ArrayList<>(wrapped);
        if(creationEnabled) {
            items.add(new IconEntry(ThemeDrawables.getIcon(requireContext(),
                    R.drawable.draw004a, R.string.str0335), getString(R.string.str0219)));
        }

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new FileDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Keys are added only for a non-null id and an enabled creation flag. Readers fall back to
     * null and false when a key is absent.
     */
    public static Bundle createArguments(String initial, boolean creationEnabled) {
        Bundle resultBundle = new Bundle();
        if(initial != null) {
            resultBundle.putString("selected_id", initial);
        }
        if(creationEnabled) {
            resultBundle.putBoolean("creation_enabled", true);
        }
        return resultBundle;
    }

    @Override public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Set up RecyclerView
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder folderBinder = new FolderTreeAdapter();
        folderBinder.setClickListener((ItemClickListener<BookmarkFolderWrapper>) (v, position, item) -> {
            onFolderClick(v, position, item);
        });
        adapter.register(BookmarkFolderWrapper.class, folderBinder);

        ItemBinder constantBinder = new IconEntryAdapter(true);
        constantBinder.setClickListener((ItemClickListener<IconEntry>) (v, position, item) -> {
            onNewFolderClick(v, position, item);
        });

        adapter.register(IconEntry.class, constantBinder);
        recyclerView.setAdapter(adapter);

        // Observe the folder list of the ViewModel
        viewModel.getFolders().observe(getViewLifecycleOwner(), (folders) -> {
            updateFolders(folders);
        });

        creationEnabled = getArguments() != null && getArguments().getBoolean("creation_enabled", false);

        // Load the folder data
        final String initial = getArguments() == null ?
                null : getArguments().getString("selected_id");
        // The initial selection comes from the "selected_id" argument, or is null when there are
        // no arguments.
        viewModel.loadFolders(initial);
    }

    @Override public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItem(toolbar, getString(R.string.str02ce));
        toolbar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(),
                        0, null, getString(R.string.str0109)),
                new PerViewClickListener() {
                    @Override public void onThrottledClick(View view) {
                        onDoneClick(BookmarkFolderFragment.this);
                    }
        });
    }

    @Override public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The view model is scoped to this fragment, so it survives configuration changes along
        // with its selected id and tree.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory())
                .get(FolderSelectViewModel.class);
    }
}
