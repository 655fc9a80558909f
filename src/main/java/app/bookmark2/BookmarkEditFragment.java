/*
 * Shows and edits one bookmark's title, URL and folder as the first page of the bookmark dialog's
 * pager. Its views are filled by observing the shared view model's current item and folder. Its
 * buttons only forward to that view model: the folder row switches the pager to page 1, save
 * validates and hands off, cancel finishes and delete asks for deletion. After the first layout it
 * reports its own height so the pager can resize to fit.
 */
package app.bookmark2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.browser.url.UrlHelper;
import app.ui.fragment.ReloadableFragment;
import app.ui.theme.TextStyles;
import app.ui.util.StringUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.util2.SearchEngines;
import inject.AppComponent2;

import mark.viz.gp.R;

public class BookmarkEditFragment extends ReloadableFragment {

    public EditText titleEdit;
    public EditText urlEdit;
    public TextView folderText;
    public CheckBox topCheckBox;
    public BookmarkViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to requireParentFragment() instead of this, so that this page and the pager get the same
        // BookmarkViewModel instance.
        viewModel = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory()).get(BookmarkViewModel.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0007, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextStyles.applyTypefaceRecursive(view);

        // the height is only known once the view has been laid out
        view.post(() -> reportViewHeight(view));

        titleEdit = view.findViewById(R.id.id003f);
        urlEdit = view.findViewById(R.id.id0040);
        // setFilters replaces every filter already set on the field, including any length limit
        // from the layout, so a URL of any length can be entered.
        urlEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        folderText = view.findViewById(R.id.id00d3);
        topCheckBox = view.findViewById(R.id.id002f);

        folderText.setOnClickListener(this::onFolderClick);
        view.findViewById(R.id.id00cb).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.id00c6).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.id00c8).setOnClickListener(this::onDeleteClick);

        // Header text whose wording showBookmark switches between create and edit mode; it is made
        // bold while keeping its current typeface.
        TextView tv00E4 = view.findViewById(R.id.id00e4);
        Typeface tf = tv00E4.getTypeface();
        tv00E4.setTypeface(tf, Typeface.BOLD);

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and get the latest value again when a new view is created.
        viewModel.getCurrentItemLiveData().observe(getViewLifecycleOwner(), this::showBookmark);
        viewModel.getCurrentFolderLiveData().observe(getViewLifecycleOwner(), this::showFolder);
    }

    private void reportViewHeight(View view) {
        // The pager observes this value and sizes itself to it; a height of 0 or less is ignored
        // there.
        viewModel.setHeightEvent(view.getHeight());
    }

    private void onFolderClick(View view) {
        // Index 1 is the folder page in the pager's adapter, and the pager moves to it through its
        // tab index observer.
        viewModel.setTabIndex(1);
    }

    private void onSaveClick(View view) {
        saveBookmark();
    }

    private void onCancelClick(View view) {
        viewModel.requestFinish();
    }

    private void onDeleteClick(View view) {
        viewModel.confirmDelete();
    }

    /**
     * A bookmark with an empty id has not been stored yet, so the delete button is hidden and the
     * header shows the create wording. The edit fields are filled even when getView() returns
     * null, because they are held as fields.
     */
    private void showBookmark(BookmarkItem item) {
        View view = getView();
        if(view != null) {
            boolean isCreate = StringUtils.isEmpty(item.getId());
            view.findViewById(R.id.id00c8).setVisibility(isCreate ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.id00e4)).setText(
                    isCreate ? R.string.str0000 : R.string.str0391);
        }
        titleEdit.setText(item.getTitle());
        urlEdit.setText(item.getUrl());
    }


    private void showFolder(BookmarkFolder folder) {
        // An empty folder id gets a fixed string resource instead of the folder's title.
        folderText.setText(StringUtils.isEmpty(folder.getId()) ? getString(R.string.str02a9) : folder.getTitle());
    }

    /**
     * Trimmed title and URL must both be non-empty; the first empty field is shaken and hinted and
     * nothing is saved. The URL is normalized against the chosen engine's search template before it
     * is passed on.
     */
    public final void saveBookmark() {
        String title = titleEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        // The title is checked first, so when both fields are blank only the title field is shaken
        // and hinted.
        if(title.isEmpty()) {
            ViewUtils.shakeHorizontally(titleEdit);
            UiMessages.showHint(titleEdit);
            return;
        }
        if(url.isEmpty()) {
            ViewUtils.shakeHorizontally(urlEdit);
            UiMessages.showHint(urlEdit);
            return;
        }
        // The view model gets the normalized URL while the text in the field stays as typed.
        url = UrlHelper.instance.normalizeUrl(url, SearchEngines.getSearchUrl(AppComponent2.getReaderSettings()));
        boolean onTop = topCheckBox.isChecked();
        // The view model drops this call if it comes within 300 ms of its last save or delete, so
        // a double tap saves once.
        viewModel.saveBookmark(url, title, onTop);
    }


}
