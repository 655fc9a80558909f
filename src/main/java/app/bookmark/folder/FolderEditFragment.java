/*
 * Builds a screen for renaming a bookmark folder and picking its parent folder, with the whole
 * layout created in code instead of from XML. onViewCreated runs setupRecycler, then
 * observeViewModel, then readArguments. It then renders whatever FolderEditViewModel publishes:
 * the parent title, the folder name, the list of candidate parents and the save result. The save
 * action in the toolbar checks the typed name and passes it to the ViewModel. A successful save
 * posts a fragment result under TAG and leaves the screen. chooseParent opens another instance of
 * this fragment in create mode and waits for that result.
 */
package app.bookmark.folder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.bookmark.BookmarkFolder;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.cache.BundleBuilder;
import app.cache.PerViewClickListener;
import app.ui.util.FragmentUtils;
import app.ui.util.StringUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.progress.TopBar;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件夹编辑页：用一个文本输入框编辑当前文件夹标题，用一个 RecyclerView 列表选择父目录。
 */
public class FolderEditFragment extends BaseListFragment {

    /**
     * Serves two purposes: it is the fragment result key shared by a child edit screen and its
     * opener, and it names the result listener that onFolderPicked clears.
     */
    public static final String TAG = FolderEditFragment.class.getName();
    public ItemAdapter adapter;
    public TextView titleView;
    public EditText nameEdit;
    public RecyclerView recyclerView;
    public ImageView arrowView;
    public FolderEditViewModel viewModel;
    /**
     * This comes from the "creation_enabled" argument. When true, updateItems adds a trailing
     * entry to the parent list, and tapping that entry opens a nested create screen.
     */
    public boolean creationEnabled;
    /**
     * This is captured in configureHeader and used later by showFolder. The header must therefore
     * be configured before the editing folder is observed.
     */
    public TopBar toolbar;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        RelativeLayout view = new RelativeLayout(requireContext());
        view = new ViewAnchor<>(view, new RelativeLayout.LayoutParams(
                -1, -1)).setPaddingHorizontal(ViewUtils.dpToPx(requireContext(), 16.0F))
                .setPaddingTop(ViewUtils.dpToPx(requireContext(), 12.0F))
                .getView();
        // Ids are generated up front because the later views position themselves against these ids
        // through their layout rules.
        int nameEditTextId = ViewUtils.loadContainerId();
        ScrollableEditTextContainer nameEditContainer = new ViewAnchor<>(new ScrollableEditTextContainer
                (requireContext()), new RelativeLayout.LayoutParams(-1,
                -2)).setId(nameEditTextId).setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10.0F))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12.0F)).setBackgroundRes(R.drawable.draw0016)
                .apply(FolderEditFragment.this::configureNameEdit).getView();
        nameEdit = nameEditContainer.getEditText();
        int parentFolderBarId = ViewUtils.loadContainerId();
        ImageView folderIcon = new ViewAnchor<>(new ImageView(requireContext()),
                new RelativeLayout.LayoutParams(ViewUtils.dpToPx(requireContext(), 20.0F),
                        -2)).setId(ViewUtils.loadContainerId()).setRules(144, parentFolderBarId)
                .setEndMargin(ViewUtils.dpToPx(requireContext(), 16.0F)).apply(v -> {
                    ViewStyles.tintImageAccent(v);
                    v.setImageResource(R.drawable.draw0049);
                }).getView();

        // The arrow's id is reserved before titleView is built, so the title can reference the
        // arrow in its rules even though the arrow view is created afterwards.
        int arrowIconId = ViewUtils.loadContainerId();
        titleView = new ViewAnchor<>(new TextView(requireContext()),
                new RelativeLayout.LayoutParams(-1,
                        -2)).setId(parentFolderBarId).setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10.0F))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12.0F)).setBackgroundRes(R.drawable.draw0017)
                .setRules(2, folderIcon.getId())
                .setRules(4, arrowIconId)
                .setRules(32, nameEditContainer.getId())
                .apply(FolderEditFragment.this::styleHintView).getView();

        arrowView = new ViewAnchor<>(new ImageView(requireContext()),
                new RelativeLayout.LayoutParams(ViewUtils.dpToPx(requireContext(), 42.0F),
                        -2)).setId(arrowIconId).setPadding(ViewUtils.dpToPx(requireContext(), 10.0F))
                .setRules(144, parentFolderBarId)
                .setBackgroundRes(R.drawable.draw000e).setCenter(8).apply(v -> {
                    ViewStyles.tintImageAccent(v);
                    v.setImageDrawable(ThemeDrawables.getIcon(v.getContext(), R.drawable.draw0067,
                            R.string.str0365));
                }).getView();

        // The list starts GONE and fully transparent. toggleParentList treats GONE as "collapsed",
        // so this initial state makes the first toggle an expand.
        recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()),
                new RelativeLayout.LayoutParams(-1,
                        -2)).setRules(9, nameEditTextId)
                .setRules(32, parentFolderBarId)
                .apply(v -> {
                    v.setVisibility(View.GONE);
                    v.setAlpha(0f);
                }).getView();

        view.addView(nameEditContainer);
        view.addView(folderIcon);
        view.addView(titleView);
        view.addView(arrowView);
        view.addView(recyclerView);
        return view;
    }

    @Override
    public void configureHeader(TopBar toolBar) {
        super.configureHeader(toolBar);
        // The save entry below uses a PerViewClickListener, whose throttled callback limits
        // repeated taps. The ViewModel also debounces submits that arrive within 300 ms of each
        // other.
        MenuItemHelper.setupItemFromResource(toolBar, R.string.str0393);
        toolBar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                null, getString(R.string.str0109)), new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                handleSave(FolderEditFragment.this);
            }
        });
        toolbar = toolBar;
    }

    private void configureNameEdit(ScrollableEditTextContainer container) {
        EditText editText = container.getEditText();
        editText.setImeOptions(5); // EditorInfo.IME_ACTION_NEXT
        editText.setInputType(524289); // InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        editText.setHint(R.string.str0195);
        editText.setGravity(16); // Gravity.CENTER_VERTICAL
        ViewStyles.styleEditText(editText);
        TextStyles.setTextSizePx(editText, app.ui.theme.ThemeDrawables.getSmallSize(requireContext()));
        TextStyles.refreshTypeface(editText);
    }

    private void styleHintView(TextView view) {
        view.setHint(R.string.str0192);
        TextStyles.setSingleLineEllipsis(view);
        TextStyles.setThemeTextColor(view);
        TextStyles.setTextSizePx(view, app.ui.theme.ThemeDrawables.getSmallSize(requireContext()));
        ViewStyles.setTextDirectionRtl(view);
        TextStyles.refreshTypeface(view);
    }

    /**
     * Runs as the end action of the collapse fade, so the list stays VISIBLE until its alpha
     * reaches 0 and only then stops taking space.
     */
    private void hideRecycler() {
        recyclerView.setVisibility(View.GONE);
    }

    public static void handleSave(FolderEditFragment fragment) {
        fragment.saveFolder();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            KeyboardUtils.hideKeyboard(contentLayout);
        }
    }

    @Override
    public void onPause() {
        KeyboardUtils.hideKeyboard(contentLayout);
        super.onPause();
    }

    /**
     * A key is written only when it has a value. readArguments then gets null or false for an
     * absent key, so a null parentId means "use the folder's own parent" in the ViewModel.
     */
    public static Bundle newArguments(String id, String parentId, boolean cloneEnabled) {
        Bundle bundle = new Bundle();
        if (id != null) {
            bundle.putString("id", id);
        }
        if (parentId != null) {
            bundle.putString("parent_folder_id", parentId);
        }
        if (cloneEnabled) {
            bundle.putBoolean("creation_enabled", true);
        }
        return bundle;
    }

    /**
     * This receives the id of the folder a child create screen just saved. That folder becomes the
     * new parent. The listener is removed at once, so a later result under TAG will not change the
     * parent again unless chooseParent registers the listener anew.
     */
    private void onFolderPicked(String requestKey, Bundle result) {
        String folderId = result.getString("id");
        if (folderId != null) {
            viewModel.loadFolder(folderId);
        }
        getParentFragmentManager().clearFragmentResultListener(TAG);
    }

    private void onParentSelected(View view, int position, BookmarkFolderWrapper item) {
        viewModel.setParentFolder(item.getFolder());
    }

    private void onAddParentClick(View view, int position, IconEntry icon) {
        chooseParent();
    }

    /**
     * A parent with an empty id gets a fixed resource string instead of its title. The ViewModel
     * falls back to such a parent when none is found.
     */
    private void showFolderTitle(BookmarkFolder parent) {
        titleView.setText(StringUtils.isEmpty(parent.getId()) ? getString(R.string.str02a9) : parent.getTitle());
    }

    private void showFolder(BookmarkFolder folder) {
        // isNewFolder is set in loadFolderPair before editingFolder is published, so the flag is
        // already correct when this observer fires.
        if (viewModel.isNewFolder()) {
            toolbar.setTitle(getString(R.string.str0219));
        }
        nameEdit.setText(folder.getTitle());
    }

    /**
     * Copies the incoming list so the adapter never shares a list with the ViewModel. For example,
     * 3 folders with creationEnabled produce 4 items, and the create entry is always last.
     */
    private void updateItems(List<BookmarkFolderWrapper> items) {
        List<Object> newItems = new ArrayList<>();
        if (items != null) {
            newItems.addAll(items);
        }
        if (creationEnabled) {
            newItems.add(new IconEntry(ThemeDrawables.getIcon(requireContext(),
                    R.drawable.draw004a, R.string.str0335), getString(R.string.str0219)));
        }
        // The diff is computed against the adapter's current items before setItems replaces them.
        // Swapping the order would compare the new list with itself and dispatch no changes.
        FileDiffCallback diffCallback = new FileDiffCallback(adapter.getItems(), newItems);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    private void onTitleClick(View ignoredView) {
        toggleParentList();
    }

    private void onArrowClick(View ignoredView) {
        toggleParentList();
    }

    public final void setupRecycler() {
        titleView.setOnClickListener(this::onTitleClick);
        arrowView.setOnClickListener(this::onArrowClick);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAlpha(0);
        // The adapter starts with an empty list, so the first updateItems diff reports every item
        // as an insertion.
        adapter = new ItemAdapter(Collections.emptyList());
        FolderTreeAdapter folderAdapter = new FolderTreeAdapter();
        folderAdapter.setHighlighted(true);
        folderAdapter.setClickListener(this::onParentSelected);
        adapter.register(BookmarkFolderWrapper.class, folderAdapter);
        // This local name shadows the field, which is why the field is reached through
        // this.adapter in the lines that follow.
        ItemBinder adapter = new IconEntryAdapter(true);
        adapter.setClickListener((ItemClickListener<IconEntry>) this::onAddParentClick);
        this.adapter.register(IconEntry.class, adapter);
        recyclerView.setAdapter(this.adapter);
    }

    public final void chooseParent() {
        // The listener must be registered before the child screen is opened, so it is already in
        // place when the child posts its result under TAG.
        getParentFragmentManager().setFragmentResultListener(TAG, this, this::onFolderPicked);
        BookmarkFolder parent = viewModel.getParentFolderLiveData().getValue();
        // The child starts with no folder id, the current parent as its parent, and creation
        // enabled. It therefore creates a sibling under the chosen parent and can nest further
        // create screens.
        String parentId = parent == null ? null : parent.getId();
        // 打开新的编辑页，在当前父目录下新建文件夹
        FragmentUtils.replaceWithArgs(this, FolderEditFragment.class,
                FolderEditFragment.newArguments(null, parentId, true));
    }

    public final void readArguments() {
        String lastFolderId = getArguments() == null ? null : getArguments().getString("id");
        String rawParentId = getArguments() == null ? null : getArguments().getString("parent_folder_id");
        // creationEnabled is set before loadFolders starts. The item list arrives asynchronously
        // later, so updateItems sees the final value.
        creationEnabled = getArguments() != null && getArguments().getBoolean("creation_enabled", false);
        viewModel.loadFolders(lastFolderId, rawParentId);
    }

    public final void saveFolder() {
        String folderName = nameEdit.getText().toString();
        // Only an empty string is rejected, so a name of spaces passes this check and is saved.
        if (TextUtils.isEmpty(folderName)) {
            ViewUtils.shakeHorizontally(nameEdit);
            UiMessages.showHint(nameEdit);
            return;
        }
        viewModel.submitName(folderName);
    }

    public final void toggleParentList() {
        // Visibility, not alpha, decides the direction. During a collapse fade the list is still
        // VISIBLE, so another tap at that moment collapses again rather than expanding.
        boolean expand = recyclerView.getVisibility() == View.GONE;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (expand) {
            arrowView.animate().rotationBy(180).setDuration(140)
                    .setInterpolator(interpolator).start();
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.animate().alpha(1).setDuration(140)
                    .setInterpolator(interpolator).start();
        } else {
            // Collapsing resets to an absolute 0 while expanding adds 180. After any collapse the
            // arrow is therefore back at its starting angle, even if earlier expands stacked.
            arrowView.animate().rotation(0).setDuration(140).setInterpolator(interpolator).start();
            ViewCompat.animate(recyclerView).alpha(0).setDuration(140).withEndAction(this::hideRecycler)
                    .setInterpolator(interpolator).start();
        }
    }

    private void onSaveResult(BookmarkFolder folder) {
        // The result carries only the saved folder's id. A waiting opener's onFolderPicked loads
        // the folder from that id.
        Bundle bundle = BundleBuilder.create().putString("id", folder.getId()).getBundle();
        getParentFragmentManager().setFragmentResult(TAG, bundle);
        requireActivity().onBackPressed();
    }

    public final void observeViewModel() {
        // Each observer is bound to the view lifecycle, so it stops when the view is destroyed
        // while the ViewModel and its values live on.
        viewModel.getParentFolderLiveData().observe(getViewLifecycleOwner(), this::showFolderTitle);
        viewModel.getEditingFolderLiveData().observe(getViewLifecycleOwner(), this::showFolder);
        viewModel.getFolderItemsLiveData().observe(getViewLifecycleOwner(), this::updateItems);
        viewModel.getSaveResultLiveData().observe(getViewLifecycleOwner(), this::onSaveResult);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before observeViewModel, because updateItems reads adapter at
        // once if items are already cached. Arguments are read last, which starts the load.
        setupRecycler();
        observeViewModel();
        readArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so the folder being edited, the chosen parent
        // and the debounce time survive view recreation.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(FolderEditViewModel.class);
    }
}
