/*
 * Edits or creates a bookmark through a title field, a URL field, a collapsible folder list and an
 * optional favorite check-box, all built in code. onCreate obtains the view model,
 * createContentView builds the layout, and onViewCreated wires the list adapter, then the LiveData
 * observers, then the arguments, in that order. The view model pushes the folder, bookmark, folder
 * list and saved item back into the bind methods. Saving is started from the toolbar's menu item,
 * and the outcome leaves this screen through a fragment result posted under TAG. Choosing another
 * folder opens FolderEditFragment and waits for its result with a listener that fires once.
 */
package app.bookmark.folder;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.cache.BundleBuilder;
import app.cache.PerViewClickListener;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ResourceUtils;
import app.progress.TopBar;
import app.browser.url.UrlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.util2.MenuItemHelper;
import app.util2.KeyboardUtils;
import app.util2.SearchEngines;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.fragment.BaseListFragment;
import inject.AppComponent2;
import mark.viz.gp.R;

public class FolderEditFragment2 extends BaseListFragment {

    /**
     * Key under which this fragment posts its results, both from onFolderSaved and from onPause.
     */
    public static final String TAG = FolderEditFragment2.class.getName();

    /**
     * Both fields are taken from their containers in createContentView, filled by bindFields and
     * read back by save.
     */
    public EditText titleEditText;
    public EditText urlEditText;

    /**
     * Assigned in configureHeader; bindFields depends on it already being set when it renames the
     * toolbar for a new bookmark.
     */
    public TopBar toolbar;

    public CheckBox favoriteCheckBox;
    public TextView headerText;
    public ImageView arrowIcon;

    public RecyclerView itemList;
    public ItemAdapter adapter;

    /**
     * Read from the arguments; it decides whether the check-box is shown, whether toggleItemList
     * animates it and whether its state is passed to the save.
     */
    public boolean favoriteEnabled;
    /**
     * Created in onCreate and scoped to this fragment, so every method below that touches it needs
     * onCreate to have run first.
     */
    public BookmarkEditViewModel viewModel;

    /**
     * Обработчик нажатия на кнопку сохранения
     */
    public static void onSaveClicked(FolderEditFragment2 fragment) {
        // Called from the toolbar's save item registered in configureHeader.
        fragment.save();
    }


    /**
     * Keys must match those read by loadArguments; "url" is not set here, so loadArguments
     * receives null for it.
     */
    public static Bundle createEditArgs(String id, String title, String folderId, boolean favoriteEnabled) {
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("title", title);
        bundle.putString("folderId", folderId);
        bundle.putBoolean("favorite_enabled", favoriteEnabled);
        return bundle;
    }

    /**
     * Only the id and the flag are set, so loadArguments passes null for title, url and folderId.
     */
    public static Bundle createFavoriteArgs(String id, boolean favoriteEnabled) {
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putBoolean("favorite_enabled", favoriteEnabled);
        return bundle;
    }

    /**
     * Установка характеристик текстового поля
     */
    private void setupUrlField(ScrollableEditTextContainer c) {
        // Applied through ViewAnchor.apply while createContentView builds the URL container.
        final EditText field = c.getEditText();
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The text class is set with the URI variation, and the Done action ends input on this
        // last field.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint(R.string.str0196);
        field.setGravity(Gravity.CENTER_VERTICAL);

        // Set default styles
        ViewStyles.styleEditText(field);
        // Same small theme size as the title and header fields, so the three rows match.
        TextStyles.setTextSizePx(field, ThemeDrawables.getSmallSize(getContext()));

        // Максимально допустимый ввод
        field.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Integer.MAX_VALUE)
        });

        TextStyles.refreshTypeface(field);
    }

    /**
     * Установка характеристик текстового поля
     */
    private void setupHeaderField(TextView field) {
        // The hint shows only while bindHeader has not yet put text into the view.
        field.setHint(R.string.str0192);
        TextStyles.setSingleLineEllipsis(field);
        TextStyles.setThemeTextColor(field);
        TextStyles.setTextSizePx(field, ThemeDrawables.getSmallSize(getContext()));

        TextStyles.refreshTypeface(field);
    }

    /**
     * Скрытие чекбокса
     */
    private void hideFavoriteCheckBox() {
        // Used as an animation end action, so the check-box leaves the layout only once its fade
        // reaches zero alpha.
        favoriteCheckBox.setVisibility(View.GONE);
    }

    /**
     * Скрытие списка
     */
    private void hideItemList() {
        // End action of the collapse fade; until it runs the list stays VISIBLE, so toggleItemList
        // still treats it as expanded.
        itemList.setVisibility(View.GONE);
    }

    // При возврате из FolderEditFragment
    private void onFolderResult(String requestKey, Bundle data) {
        // Восстанавливаем идентификатор папки

        final String folderId = data.getString("id");
        // A result without an id leaves the folder unchanged; with one, the folder is reloaded and
        // the change flag makes onPause report a result.
        if (folderId != null) {
            viewModel.loadFolder(folderId);
            viewModel.setChanged(true);
        }

        // Removing the listener makes it fire once; openFolderPicker registers a new one on each
        // opening.
        getParentFragmentManager().clearFragmentResultListener(FolderEditFragment.TAG);
    }

    private void bindHeader(BookmarkFolder folder) {
        // An empty folder id shows a fixed string resource instead of a title; any other id shows
        // the folder's own title.
        headerText.setText(
                StringUtils.isEmpty(folder.getId()) ?
                        getString(R.string.str02a9) :
                        folder.getTitle()
        );
    }

    private void bindFields(BookmarkItem item) {
        // The toolbar title is replaced only for a new bookmark; when editing, the title set in
        // configureHeader stays.
        if (viewModel.isCreating()) {
            toolbar.setTitle(getString(R.string.str0000));
        }

        // Each emission of the bookmark LiveData overwrites whatever the user has typed in both
        // fields.
        titleEditText.setText(item.getTitle());
        urlEditText.setText(item.getUrl());
    }

    private void bindFolders(List folders) {
        // Copying keeps the appended entry out of the list the view model emitted.
        final List items = new ArrayList(folders);
        // The add-folder row always goes last; clicking it runs onAddFolderClick, which opens the
        // folder picker.
        items.add(
                new IconEntry(
                        app.theme.ThemeDrawables.getIcon(
                                getContext(),
                                R.drawable.draw004a,
                                R.string.str0335
                        ),
                        getString(R.string.str0219)
                )
        );

        // The diff must be computed against the adapter's current items before setItems replaces
        // them; dispatching afterwards lets the adapter animate only the changed rows.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FileDiffCallback(adapter.getItems(), items));

        adapter.setItems(items);

        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Runs for each item the saved LiveData emits; the popup appears only when a new bookmark was
     * created.
     */
    private void onFolderSaved(BookmarkItem item) {
        // Показываем уведомление
        if (viewModel.isCreating()) {
            UiMessages.showPopupRes(getContext(), R.string.str01ee);
        }

        final Bundle data = BundleBuilder
                .create()
                .putString("id", item.getId())
                .getBundle()
                ;

        // Clearing the flag first keeps the onPause that follows the back press from posting a
        // second result under the same TAG over this one.
        viewModel.setChanged(false);
        getParentFragmentManager().setFragmentResult(TAG, data);
        // Leaves this screen once the result carrying the saved id has been posted.
        getActivity().onBackPressed();
    }

    /**
     * The view, view type and entry are not used; any click on the add row opens the picker.
     */
    private void onAddFolderClick(View view, int viewType, IconEntry entry) {
        openFolderPicker();
    }

    private void onHeaderClick(View view) {
        toggleItemList();
    }

    private void onArrowClick(View view) {
        toggleItemList();
    }

    /**
     * Selecting a folder row only updates the view model; the list stays open until toggled.
     */
    private void onItemClick(View view, int adapterPosition, BookmarkFolderWrapper tabWrapper) {
        viewModel.setFolder(tabWrapper.getFolder());
    }

    /**
     * Установка характеристик текстового поля
     */
    private void setupTitleField(ScrollableEditTextContainer c) {
        final EditText field = c.getEditText();
        // Next moves input on to the URL field, whose Done action ends it.
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Suggestions are turned off for the title field.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setHint(R.string.str0195);
        field.setGravity(Gravity.CENTER_VERTICAL);

        // Set default styles
        ViewStyles.styleEditText(field);
        TextStyles.setTextSizePx(field, ThemeDrawables.getSmallSize(getContext()));

        TextStyles.refreshTypeface(field);
    }

    @Override
    public void onPause() {
        // True after a folder result in onFolderResult and cleared in onFolderSaved, so a
        // "folder_created" result is posted only when leaving without saving after a change.
        if (viewModel.isChanged()) {
            final Bundle data = BundleBuilder
                    .create()
                    .putBoolean("folder_created", true)
                    .getBundle()
                    ;

            getParentFragmentManager().setFragmentResult(TAG, data);
        }

        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding the fragment does not stop it, so the keyboard is closed here as well as in
        // onStop.
        if (hidden) {
            // Скрываем оконную клавиатуру
            KeyboardUtils.hideKeyboard(contentLayout);
        }
    }

    /**
     * Every key is read null-safely: with no arguments all strings are null and favoriteEnabled is
     * false.
     */
    public final void loadArguments() {
        // Загружаем аргументы
        final String id = getArguments() == null ? null : getArguments().getString("id");
        final String title = getArguments() == null ? null : getArguments().getString("title");
        final String url = getArguments() == null ? null : getArguments().getString("url");
        final String folderId = getArguments() == null ? null : getArguments().getString("folderId");

        favoriteEnabled = getArguments() != null && getArguments().getBoolean("favorite_enabled");

        // Observers were registered just before in onViewCreated, so whatever this load emits
        // reaches bindHeader, bindFields and bindFolders.
        viewModel.loadBookmark(id, title, url, folderId);

        // Hide the favorite check-box.
        if (!favoriteEnabled) {
            favoriteCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Only the URL is trimmed; TextUtils.isEmpty checks length alone, so a title of " " passes
     * while a URL of " " becomes "" and fails.
     */
    public final void save() {
        final String title = titleEditText.getText().toString();
        final String url = urlEditText.getText().toString().trim();

        final EditText focusedField;
        // The title is checked first: with both fields empty, only the title field shakes and
        // shows its hint.
        if (TextUtils.isEmpty(title)) {
            ViewUtils.shakeHorizontally(titleEditText);
            focusedField = titleEditText;
        } else if (TextUtils.isEmpty(url)) {
            ViewUtils.shakeHorizontally(urlEditText);
            focusedField = urlEditText;
        } else {
            // normalizeUrl receives the trimmed text together with the search URL taken from the
            // reader settings.
            final String formattedUrl = UrlHelper.instance.normalizeUrl(url, SearchEngines.getSearchUrl(AppComponent2.getReaderSettings()));
            // The save runs asynchronously; its outcome comes back through the saved LiveData into
            // onFolderSaved.
            viewModel.saveBookmarkAsync(
                    formattedUrl,
                    title,
                    favoriteEnabled && favoriteCheckBox.isChecked()
            );
            // A valid save returns here and skips the hint below.
            return;
        }

        // Show existing hints for empty mandatory fields.
        UiMessages.showHint(focusedField);
    }

    @Override
    public void onStop() {
        // Hide the soft input window if needed.
        KeyboardUtils.hideKeyboard(contentLayout);

        // The keyboard is hidden before the superclass stop runs.
        super.onStop();
    }

    public final void toggleItemList() {
        // Expansion is decided from visibility alone; during a collapse fade the list is still
        // VISIBLE, so a tap then takes the collapse branch again.
        final boolean expand = itemList.getVisibility() == View.GONE;

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        if (expand) {
            // Expand the folder list.
            arrowIcon.animate()
                    .rotationBy(180F)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();
            // Made visible before the fade-in, because its alpha starts at 0 from
            // createContentView or from the last collapse.
            itemList.setVisibility(View.VISIBLE);
            itemList.animate()
                    .alpha(1F)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();

            // Сокрытие кнопки избранных
            if (favoriteEnabled) {
                // Runs only when the check-box can be shown at all; it fades out and is then
                // removed by hideFavoriteCheckBox.
                ViewCompat.animate(favoriteCheckBox)
                        .alpha(0F)
                        .setDuration(140)
                        .withEndAction(this::hideFavoriteCheckBox)
                        .setInterpolator(interpolator)
                        .start();
            }
        } else {

            // Close the folder list.
            arrowIcon.animate()
                    .rotation(0F)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();

            // Hide the folder list.
            ViewCompat.animate(itemList)
                    .alpha(0F)
                    .setDuration(140)
                    .withEndAction(this::hideItemList)
                    .setInterpolator(interpolator)
                    .start();

            // Show the favorite check-box.
            if (favoriteEnabled) {
                // Visibility is restored first, since hideFavoriteCheckBox left it GONE and a fade
                // alone would stay invisible.
                favoriteCheckBox.setVisibility(View.VISIBLE);
                favoriteCheckBox.animate()
                        .alpha(1F)
                        .setDuration(140)
                        .setInterpolator(interpolator)
                        .start();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: setupListeners creates the adapter that bindFolders reads, observers must
        // exist before loadArguments asks for data.
        super.onViewCreated(view, savedInstanceState);

        setupListeners();
        observeViewModel();
        loadArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Root container with 16dp side padding and 12dp top padding; every other view is
        // positioned inside it.
        final RelativeLayout layout = new ViewAnchor<>(new RelativeLayout(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
        ).setPaddingHorizontal(ViewUtils.dpToPx(getContext(), 16F))
                .setPaddingTop(ViewUtils.dpToPx(getContext(), 12F)).getView();

        // Kept so the URL container and the folder list can be positioned against the title
        // container.
        final int titleId = ViewUtils.loadContainerId();
        final ScrollableEditTextContainer titleContainer = new ViewAnchor<>(new ScrollableEditTextContainer(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )).setId(titleId).
                setPaddingVertical(ViewUtils.dpToPx(getContext(), 10F)).
                setBottomMargin(ViewUtils.dpToPx(getContext(), 12F)).
                setBackgroundRes(R.drawable.draw0016).apply(this::setupTitleField).getView();
        // Only the inner edit texts are kept; the containers are reached again just to add them to
        // the layout.
        titleEditText = titleContainer.getEditText();

        final ScrollableEditTextContainer urlContainer = new ViewAnchor<>(new ScrollableEditTextContainer(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )).setId(ViewUtils.loadContainerId()).
                setPaddingVertical(ViewUtils.dpToPx(getContext(), 10F)).
                setBottomMargin(ViewUtils.dpToPx(getContext(), 12F)).
                setBackgroundRes(R.drawable.draw0016).setRules(41, titleId)
                .apply(this::setupUrlField).getView();
        urlEditText = urlContainer.getEditText();

        // Reserved before use: this id is given to headerText further down, but folderImage and
        // arrowIcon already reference it.
        final int buttonId = ViewUtils.loadContainerId();
        final ImageView folderImage = new ViewAnchor<>(new ImageView(getContext()),
                new RelativeLayout.LayoutParams(
                        ResourceUtils.getDimen(getContext(), R.dimen.dimen0008),
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                ))
                .setRules(144, buttonId)
                .setEndMargin(ViewUtils.dpToPx(getContext(), 16F))
                .setId(ViewUtils.loadContainerId())
                .apply((c) -> {
                    ViewStyles.tintImageAccent(c);
                    c.setImageDrawable(app.theme.ThemeDrawables.getIcon(
                            c.getContext(),
                            R.drawable.draw0049,
                            R.string.str0334
                    ));
                }).getView();

        // Reserved for arrowIcon, which is created after headerText yet is referenced by it.
        final int headerButtonId = ViewUtils.loadContainerId();
        this.headerText = new ViewAnchor<>(new TextView(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )).setId(buttonId).
                setPaddingVertical(ViewUtils.dpToPx(getContext(), 10F)).
                setBottomMargin(ViewUtils.dpToPx(getContext(), 12F)).
                setBackgroundRes(R.drawable.draw0017).setRules(2, folderImage.getId())
                .setRules(4, headerButtonId).setRules(32, urlContainer.getId())
                .apply(this::setupHeaderField).getView();

        favoriteCheckBox = new ViewAnchor<>(new CheckBox(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                ))
                .setBottomMargin(ViewUtils.dpToPx(getContext(), 12F))
                .setPadding(ViewUtils.dpToPx(getContext(), 8F))
                .setRules(32, buttonId)
                .setRules(9, urlEditText.getId())
                .apply((check) -> {
                    // Styled from the theme; the text size uses the icon size value.
                    check.setButtonDrawable(ThemeDrawables.getCheckBoxDrawable(check.getContext()));
                    check.setText(R.string.str0002);
                    check.setTextColor(ThemeUtils.resolveThemeData(check.getContext(), R.attr.attr0028));
                    check.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getIconSize(check.getContext()));
                }).getView();

        // Takes the id that headerText already referenced, and toggles the list when clicked.
        arrowIcon = new ViewAnchor<>(new ImageView(getContext()),
                new RelativeLayout.LayoutParams(
                        ResourceUtils.getDimen(getContext(), R.dimen.dimen0006),
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )).setId(headerButtonId)
                .setPaddingHorizontal(ResourceUtils.getDimen(getContext(), R.dimen.dimen0004))
                .setRules(144, buttonId)
                .setBackgroundRes(R.drawable.draw000e)
                .setCenter(8)
                .apply((c) -> {
                    ViewStyles.tintImageAccent(c);
                    c.setImageDrawable(app.theme.ThemeDrawables.getIcon(
                            c.getContext(),
                            R.drawable.draw0067,
                            R.string.str0365
                    ));
                }).getView();

        // Starts GONE with zero alpha, so the first toggle takes the expand branch and fades in
        // from nothing.
        itemList = new ViewAnchor<>(new RecyclerView(getContext()),
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )).setRules(9, titleId).setRules(32, buttonId)
                .apply((list) -> {
                    list.setVisibility(View.GONE);
                    list.setAlpha(0F);
                })
                .getView();

        // Children are added only after all ids and rules are set.
        layout.addView(titleContainer);
        layout.addView(urlContainer);
        layout.addView(folderImage);
        layout.addView(headerText);
        layout.addView(favoriteCheckBox);
        layout.addView(arrowIcon);
        layout.addView(itemList);

        return layout;
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);

        // The toolbar's own item comes from a string resource before the save item is added.
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str0391);

        // The save item gets a freshly generated id, and its click handler calls onSaveClicked.
        toolbar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(),
                        0, null, getString(R.string.str0109)),
                new PerViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        onSaveClicked(FolderEditFragment2.this);
                    }
                }
        );

        // Stored for bindFields, which renames the toolbar when a new bookmark is created.
        this.toolbar = toolbar;
    }

    /**
     * The listener is tied to this fragment's lifecycle and set before the replacement, so the
     * picker's result reaches onFolderResult.
     */
    public final void openFolderPicker() {
        // Устанавливаем слушатель результата
        getParentFragmentManager().setFragmentResultListener(FolderEditFragment.TAG, this, this::onFolderResult);

        // Passes the current folder's id and a true flag; viewModel.getFolder() must not be null
        // here.
        FragmentUtils.replaceWithArgs(this, FolderEditFragment.class, FolderEditFragment.newArguments(null, viewModel.getFolder().getId(), true));
    }

    /**
     * All four observers follow the view's lifecycle, so they stop with the view and are
     * registered again on each onViewCreated.
     */
    public final void observeViewModel() {
        viewModel.getFolderLiveData().observe(getViewLifecycleOwner(), this::bindHeader);
        viewModel.getBookmarkLiveData().observe(getViewLifecycleOwner(), this::bindFields);
        viewModel.getFolderListLiveData().observe(getViewLifecycleOwner(), this::bindFolders);
        viewModel.getSavedLiveData().observe(getViewLifecycleOwner(), this::onFolderSaved);
    }

    /**
     * Click listeners, layout manager and adapter must be in place before observeViewModel, since
     * bindFolders reads adapter.getItems().
     */
    public final void setupListeners() {
        headerText.setOnClickListener(this::onHeaderClick);
        arrowIcon.setOnClickListener(this::onArrowClick);

        itemList.setItemAnimator(new DefaultItemAnimator());
        itemList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Starts empty; bindFolders fills it with the folder rows plus the add entry.
        adapter = new ItemAdapter(
                Collections.emptyList()
        );

        // Binder for folder rows; a click selects that folder in the view model through
        // onItemClick.
        final FolderTreeAdapter folderTreeAdapter = new FolderTreeAdapter();

        folderTreeAdapter.setHighlighted(true);
        folderTreeAdapter.setClickListener(this::onItemClick);

        // The adapter picks a binder by item class: folder wrappers here, the add entry below.
        adapter.register(
                BookmarkFolderWrapper.class,
                folderTreeAdapter
        );

        // Binder for the add-folder entry that bindFolders appends.
        final ItemBinder adapter1 = new IconEntryAdapter(true);
        adapter1.setClickListener((ItemClickListener<IconEntry>) this::onAddFolderClick);

        adapter.register(
                IconEntry.class,
                adapter1
        );

        // Attached last, once both binders are registered.
        itemList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the app's factory here, before onViewCreated and onPause use it.
        this.viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory())
                .get(BookmarkEditViewModel.class);
    }
}
