/*
 * Dialog that adds a page to the favorites or edits one already stored. The arguments choose the
 * source: a non-negative "id" loads that item from HistoryStore, otherwise "url" and "title" look
 * up an item by URL or build a new one, and with no URL the form stays blank with a status
 * message. Picked images go to the icon directory and are applied, like cleared icons, only after
 * a successful insert. A successful save publishes the item id under "fav_result" and dismisses
 * the dialog; background work runs on the io scheduler, bound to the view lifecycle.
 */
package app.favorite;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;
import ui.snackbar.Snackbar;
import app.browser.url.UrlHelper;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.homepage.style.ButtonLayout;
import inject.AppComponent2;
import app.rx.bind.Observables;
import app.ui.media.ImageResult;
import lib.ui.kit.contract.PickImageContract;
import app.ui.theme.TextStyles;
import app.ui.util.ViewUtils;
import app.ui2.WidthLimitedDialogFragment;
import app.util2.FileUtils2;
import app.util2.IconCache;
import app.util2.SearchEngines;

import io.reactivex.rxjava3.core.Single;

import java.io.File;

import mark.viz.gp.R;

/**
 * Edit or add-to-favorite fragment
 */
public class BookmarkFormFragment extends WidthLimitedDialogFragment {

    public EditText titleInput;
    public EditText urlInput;
    public ImageView thumbnailView;
    public ImageView clearImageButton;
    public TextView statusText;
    public long lastClickTime;
    /**
     * Value returned by the last successful insert.
     */
    public int resultId;

    /**
     * null means no icon change, empty means delete the saved URL's icon, anything else is a
     * picked file to move into the cache; reset after a successful save.
     */
    public String pendingImagePath = null;

    public HistoryStore repository;
    public HistoryItem bookmark;
    public String cacheDir;
    public ButtonLayout settings;

    public final ActivityResultLauncher<Void> pickImageLauncher =
            registerForActivityResult(new PickImageContract(), this::onImagePicked);

    /**
     * Only url and title are put here; the "id" argument that loadBookmark checks first is not
     * set, so instances made this way take the URL path.
     */
    public static BookmarkFormFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);

        BookmarkFormFragment fragment = new BookmarkFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.layout0008, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        TextStyles.applyTypefaceRecursive(view);

        view.findViewById(R.id.id00cb).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.id00c6).setOnClickListener(this::onCancelClick);
        statusText = view.findViewById(R.id.id00e4);
        titleInput = view.findViewById(R.id.id003f);
        urlInput = view.findViewById(R.id.id0040);
        clearImageButton = view.findViewById(R.id.id0064);
        clearImageButton.setOnClickListener(this::onClearImageClick);
        thumbnailView = view.findViewById(R.id.id0068);
        thumbnailView.setOnLongClickListener(this::onClearImageLongClick);
        thumbnailView.setOnClickListener(this::onThumbnailClick);

        // With thumbnails hidden, both image views leave the layout and the thumbnail loaders
        // return early.
        if (settings.isHidden()) {
            clearImageButton.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.GONE);
        }

        // repository and a blank bookmark are set before loadBookmark, which needs the store and
        // keeps this blank item when no URL is given.
        repository = AppComponent2.getHistoryStore();
        bookmark = new HistoryItem();
        loadBookmark();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // settings must exist before onViewCreated reads isHidden, and cacheDir before any
        // thumbnail or copy work.
        settings = AppComponent2.getReaderSettings().getRendererOptions();
        cacheDir = IconCache.getIconDirectory(requireContext());
    }

    @Override
    public int getSoftInputMode() {
        return 2;
    }

    private void onSaveClick(View view) {
        saveBookmark();
    }

    private void onCancelClick(View view) {
        closeForm();
    }

    private void onClearImageClick(View view) {
        clearImage();
    }

    private boolean onClearImageLongClick(View view) {
        clearImage();
        return true;
    }

    private void onThumbnailClick(View view) {
        // The picker opens only while the clear button is GONE, that is, while a placeholder is
        // shown.
        if (clearImageButton.getVisibility() == View.GONE) {
            launchImagePicker();
        }
    }

    public final void loadBookmark() {
        // A missing "id" leaves -1, and any negative id falls through to the URL path.
        int pageId = -1;
        if (getArguments() != null)
            pageId = getArguments().getInt("id", -1);

        if (pageId >= 0) {
            final int bookmarkId = pageId;
            // The loaded item replaces the blank bookmark through bindBookmark, which sets no
            // status message.
            Single.fromCallable(() -> loadBookmarkById(bookmarkId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(this::bindBookmark, Timber::e);
            return;
        }

        String url = getArguments() == null ? null : getArguments()
                .getString("url", null);

        // With no URL the form stays empty and shows a status message; bookmark stays the blank
        // item from onViewCreated.
        if (url == null || url.isEmpty()) {
            statusText.setText(R.string.str0002);
        } else {
            String title = getArguments() != null ? getArguments().getString("title", null) : null;
            // Looks the URL up and builds a new item when none exists; showBookmark then marks
            // such items with a status text.
            Single.fromCallable(() -> loadOrCreateBookmark(url, title))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(this::showBookmark, Timber::e);

        }
    }

    private HistoryItem loadBookmarkById(int id) {
        return repository.getById(id);
    }

    private void bindBookmark(HistoryItem item) {
        bookmark = item;
        String url = bookmark.getUrl();
        titleInput.setText(item.getTitle());
        urlInput.setText(url);
        updateRemoteThumbnail(url);
    }

    /**
     * A new item carries the title from the arguments, which may be null.
     */
    private HistoryItem loadOrCreateBookmark(String url, String title) {
        HistoryItem item = repository.findByKey(url);
        if (item == null) {
            item = new HistoryItem();
            item.setTitle(title);
            item.setUrl(url);
        }
        return item;
    }

    private void showBookmark(HistoryItem item) {
        String url;
        bookmark = item;

        // An id of zero or below is treated as not yet stored, so the form shows the add-style
        // status message.
        if (bookmark.getId() <= 0) {
            statusText.setText(R.string.str0001);
        }

        url = bookmark.getUrl();
        titleInput.setText(bookmark.getTitle());
        urlInput.setText(url);

        updateRemoteThumbnail(url);
    }

    public final void closeForm() {
        dismiss();
    }

    public final void showMessage(String message) {
        new Snackbar.Builder(requireContext())
                .setText(message)
                .build().show();
    }

    public final void saveBookmark() {
        // Calls less than 300 ms after the last accepted one are dropped, and a rejected attempt
        // still resets the window.
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) return;

        lastClickTime = SystemClock.elapsedRealtime();

        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            ViewUtils.shakeHorizontally(titleInput);
            // Validation errors go to a snackbar whose text is formatted with the field's hint.
            showMessage(getString(R.string.str01c4, titleInput.getHint()));
            return;
        }

        String url = urlInput.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            ViewUtils.shakeHorizontally(urlInput);
            showMessage(getString(R.string.str01c4, urlInput.getHint()));
            return;
        }

        // The URL is normalized with the configured search URL before it is stored.
        url = UrlHelper.instance.normalizeUrl(url, SearchEngines.getSearchUrl(AppComponent2.getReaderSettings()));

        bookmark.setTitle(title);
        bookmark.setUrl(url);

        Single.just(bookmark)
                .map(this::persistBookmark)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onSaveResult, Timber::e);
    }

    private Integer persistBookmark(HistoryItem history) {
        int result = repository.insert(history);
        // Example: after clearImage the marker is empty, so the icon stored under the saved URL is
        // deleted; after a pick it holds the cache.png path, which is moved into the cache under
        // that URL.
        if (result >= 0 && pendingImagePath != null) {
            if (pendingImagePath.isEmpty())
                IconCache.deleteIcon(cacheDir, history.getUrl());
            else
                IconCache.moveIntoCache(cacheDir, pendingImagePath, history.getUrl());
            pendingImagePath = null;
        }
        return result;
    }

    private void onSaveResult(Integer result) {
        if (result >= 0) {
            OptionFlags.getInstance().setSansSerif(true);
            resultId = result;
            Bundle bundle = new Bundle();
            // A positive insert result is sent as the id, and zero falls back to the bookmark's
            // own id. Example: insert returns 0 and the item's id is 12, so result_id is 12.
            bundle.putInt("result_id", resultId > 0 ? resultId : bookmark.getId());
            // Published on the activity's fragment manager, so listeners registered there for
            // "fav_result" receive it; the dialog is dismissed only on this success path.
            requireActivity().getSupportFragmentManager().setFragmentResult("fav_result", bundle);
            closeForm();
        } else showMessage(getString(R.string.str03b2));
    }

    /**
     * The placeholder shows now, but the stored icon is deleted only by the next successful save.
     */
    public final void clearImage() {
        updateLocalThumbnail("");
        pendingImagePath = "";
    }

    public final void launchImagePicker() {
        if (bookmark == null) return;
        try {
            pickImageLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    private void onImagePicked(Uri uri) {
        if (uri == null) return;

        Single.just(uri)
                .map(this::copyPickedImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onImageCopied, Timber::e);
    }

    private ImageResult copyPickedImage(Uri soure) {
        // Every pick is copied to the same cache.png, so a new pick overwrites an earlier unsaved
        // one; the result's value is used as the copy's path.
        return ImageResult.of(
                FileUtils2.copyUriToFile(requireContext(),
                        soure, new File(cacheDir, "cache.png")
                )
        );
    }

    /**
     * A failed copy leaves the thumbnail and pending change untouched; a successful one also sets
     * the option flag before any save.
     */
    private void onImageCopied(ImageResult result) {
        if (result.isSuccess()) {
            OptionFlags.getInstance().setSansSerif(true);
            pendingImagePath = (String) result.getValue();
            updateLocalThumbnail((String) result.getValue());
        }
    }

    public final void updateLocalThumbnail(String frameThumbFileName) {
        if (settings.isHidden()) return;
        Single.fromCallable(() -> loadLocalThumbnail(frameThumbFileName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showLocalThumbnail, Timber::e);
    }

    private Pair<Boolean, Drawable> loadLocalThumbnail(String frameThumbFileName) {
        // Worked example: at density 3, 42 dp is 126 px; with a 20 percent setting the radius is
        // 126 * 0.2 / 2 = 12.6, truncated to 12, and the placeholder gets 24.
        final int pixels = ViewUtils.dpToPx(requireContext(), 42.0f);
        float radiusPercent = settings.getPercent();
        final int thumbRadius = (int) (pixels * (radiusPercent / 100.f) / 2);

        Drawable thumbnail = null;
        if (frameThumbFileName != null && !frameThumbFileName.isEmpty()) {
            File file = new File(frameThumbFileName);
            // Only an existing regular file is decoded; an empty or missing path yields the
            // placeholder.
            if (file.isFile()) {
                thumbnail = IconCache.loadDrawable(file.getParent(), file.getName(),
                        pixels, pixels, thumbRadius);
            }
        }
        // returns true if not actual icon
        if (thumbnail == null) {
            return new Pair<>(true, IconCache.createPlaceholderDrawable(requireContext(), thumbRadius << 1));
        } else
            return new Pair<>(false, thumbnail);
    }

    private void showLocalThumbnail(Pair<Boolean, Drawable> result) {
        // first is true for the placeholder, so the clear button appears only over a real icon.
        clearImageButton.setVisibility(result.first ? View.GONE : View.VISIBLE);
        thumbnailView.setImageDrawable(result.second);
    }

    public final void updateRemoteThumbnail(String url) {
        if (settings.isHidden()) return;
        Single.just(url)
                .map(this::fetchRemoteThumbnail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showRemoteThumbnail, Timber::e);
    }

    private Pair<Boolean, Drawable> fetchRemoteThumbnail(String url) {
        final int pixels = ViewUtils.dpToPx(requireContext(), 42.0f);
        float radiusPercent = settings.getPercent();
        final int thumbRadius = (int) (pixels * (radiusPercent / 100.f) / 2);

        // Icons are keyed by page URL in cacheDir, the same key persistBookmark uses.
        Drawable thumbnail = IconCache.loadIconDrawable(cacheDir,
                url, pixels, pixels, thumbRadius);
        // returns true if not actual icon
        if (thumbnail == null) {
            return new Pair<>(true, IconCache.createPlaceholderDrawable(requireContext(), thumbRadius << 1));
        } else
            return new Pair<>(false, thumbnail);
    }

    private void showRemoteThumbnail(Pair<Boolean, Drawable> result) {
        clearImageButton.setVisibility(result.first ? View.GONE : View.VISIBLE);
        thumbnailView.setImageDrawable(result.second);
    }
}
