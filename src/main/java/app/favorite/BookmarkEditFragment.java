/*
 * Edits a bookmark handed over by the parent fragment's PageViewModel: each value posted to
 * favoriteAddRequestData is bound into the title and URL fields, and its cached icon is loaded as
 * a thumbnail. The user may pick a replacement image, which is copied into the icon directory, or
 * clear the icon, and that choice is held in pendingImagePath until saving. Saving validates both
 * fields, normalizes the URL, stores the item through HistoryStore and only then applies the icon
 * change. Disk and store work runs on the io scheduler, and results come back on the main thread,
 * tied to the view lifecycle.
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import app.cache.PerViewClickListener;
import app.browser.url.UrlHelper;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.homepage.style.ButtonLayout;
import inject.AppComponent2;
import app.rx.bind.Observables;
import app.ui.fragment.ReloadableFragment;
import app.ui.media.ImageResult;
import lib.ui.kit.contract.PickImageContract;
import app.ui.theme.TextStyles;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.FileUtils2;
import app.util2.IconCache;
import app.util2.SearchEngines;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;

import mark.viz.gp.R;
import timber.log.Timber;

/**
 * onCreate has to run before onViewCreated, because the view setup reads settings and viewModel,
 * which onCreate fills.
 */
public class BookmarkEditFragment extends ReloadableFragment {

    public EditText urlInput;
    public EditText titleInput;
    public ImageView thumbnailView;
    public ImageView clearImageButton;

    /**
     * Icon change waiting for the next save: null leaves the icon alone, an empty string deletes
     * the cached icon for the saved URL, and any other value is the path of a picked image to move
     * into the cache; it is written on the main thread and read and reset on the io thread during
     * persistBookmark.
     */
    public String pendingImagePath = null;

    public HistoryStore repository;
    public PageViewModel viewModel;
    public HistoryItem bookmark;
    public String cacheDir;
    public ButtonLayout settings;
    /**
     * Elapsed-realtime of the last accepted save attempt; saveBookmark drops calls that come less
     * than 300 ms later.
     */
    public long lastClickTime;

    /**
     * Activity-result registration must happen before the fragment is created, so it is done at
     * construction; the picked Uri, or null on cancel, goes to onImagePicked.
     */
    public final ActivityResultLauncher<Void> pickImageLauncher =
            registerForActivityResult(new PickImageContract(), this::onImagePicked);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.layout0013, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        TextStyles.applyTypefaceRecursive(view);

        // Save clicks go through PerViewClickListener's onThrottledClick, and saveBookmark also
        // applies its own 300 ms guard.
        view.findViewById(R.id.id00cb).setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                saveBookmark();
            }
        });
        view.findViewById(R.id.id0061).setOnClickListener(this::onSelectorClick);
        clearImageButton = view.findViewById(R.id.id0064);
        clearImageButton.setOnClickListener(this::onClearImageClick);
        titleInput = view.findViewById(R.id.id003f);
        urlInput = view.findViewById(R.id.id0040);
        thumbnailView = view.findViewById(R.id.id0068);
        thumbnailView.setOnLongClickListener(this::onClearImageLongClick);
        thumbnailView.setOnClickListener(this::onThumbnailClick);

        // When the renderer options hide thumbnails, both image views leave the layout and the
        // thumbnail loaders return early, so the picker can't be reached from here.
        if (settings.isHidden()) {
            thumbnailView.setVisibility(View.GONE);
            clearImageButton.setVisibility(View.GONE);
        }
        // onViewCreated runs after onCreate, so viewModel is already set here unless getParentFragment() was null, in which case
        // this line throws.
        viewModel.favoriteAddRequestData.observe(getViewLifecycleOwner(), this::bindBookmark);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        repository = AppComponent2.getHistoryStore();
        settings = AppComponent2.getReaderSettings().getRendererOptions();
        // This directory is used both for looking up icons by URL and as the destination of
        // picked-image copies.
        cacheDir = IconCache.getIconDirectory(requireContext());
        // Without a parent fragment viewModel stays null.
        if (getParentFragment() != null)
            viewModel = new ViewModelProvider(getParentFragment()).get(PageViewModel.class);
    }

    private void onSelectorClick(View view) {
        clearSelection();
    }

    private void onClearImageClick(View view) {
        clearImage();
    }

    private boolean onClearImageLongClick(View view) {
        clearImage();
        return true;
    }

    /**
     * The picker opens only while the clear button is GONE, which the show methods set whenever a
     * placeholder is displayed; over a real icon the user must clear it first. Example: after
     * clearImage the placeholder shows, the button goes GONE, and the next tap opens the picker.
     */
    private void onThumbnailClick(View view) {
        if (clearImageButton.getVisibility() == View.GONE) {
            launchImagePicker();
        }
    }

    /**
     * A null item is stored as null and leaves the fields as they are; a new item drops any
     * pending icon change, so an image chosen for the previous item is not applied to this one.
     */
    public final void bindBookmark(HistoryItem item) {
        bookmark = item;
        if (bookmark == null) return;

        pendingImagePath = null;
        String url = bookmark.getUrl();
        urlInput.setText(url);
        titleInput.setText(bookmark.getTitle());
        if (!settings.isHidden())
            updateRemoteThumbnail(bookmark.getUrl());
    }

    /**
     * The empty name makes loadLocalThumbnail fall back to the placeholder, and the empty marker
     * asks persistBookmark to delete the stored icon on the next successful save; nothing is
     * deleted before then.
     */
    public final void clearImage() {
        updateLocalThumbnail("");
        pendingImagePath = "";
    }

    /**
     * Passes null to removeFavorite, whereas a successful save passes the saved bookmark.
     */
    public final void clearSelection() {
        viewModel.removeFavorite(null);
    }

    public final void launchImagePicker() {
        // No picker is opened without a bound bookmark, and a missing picker activity is logged
        // instead of being thrown.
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

    /**
     * Every pick is copied to the same cache.png in the icon directory, so a new pick overwrites
     * an earlier unsaved one; the result's value is later used as the path of that copy.
     */
    private ImageResult copyPickedImage(Uri soure) {
        return ImageResult.of(
                FileUtils2.copyUriToFile(requireContext(),
                        soure, new File(cacheDir, "cache.png")
                )
        );
    }

    /**
     * A failed copy leaves both the thumbnail and the pending icon change as they were.
     */
    private void onImageCopied(ImageResult result) {
        if (result.isSuccess()) {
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
        // Worked example: 42 dp at density 2 gives 84 px; with a 50 percent setting the corner
        // radius is 84 * 0.5 / 2 = 21, and the placeholder gets 21 << 1 = 42.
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
        // first is true for the placeholder, so the clear button shows only over a real icon.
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

        // The icon is looked up in cacheDir by page URL, the same key persistBookmark uses when it
        // moves or deletes an icon.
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

    public final void saveBookmark() {
        // Calls less than 300 ms after the last accepted one are dropped; the time is recorded
        // before validation, so a rejected attempt also starts a new window.
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) return;

        lastClickTime = SystemClock.elapsedRealtime();

        // The title is taken as typed but the URL is trimmed; an empty field is shaken and its
        // hint is shown.
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            ViewUtils.shakeHorizontally(titleInput);
            UiMessages.showHint(titleInput);
            return;
        }

        String url = urlInput.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            ViewUtils.shakeHorizontally(urlInput);
            UiMessages.showHint(urlInput);
            return;
        }

        // Normalization receives the configured search URL, so the stored URL can differ from the
        // text in the field.
        url = UrlHelper.instance.normalizeUrl(url, SearchEngines.getSearchUrl(AppComponent2.getReaderSettings()));

        // The bound item is changed in place before the insert, and the same object is later
        // handed to removeFavorite.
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
        // A negative insert result counts as failure here and in onSaveResult; zero or more counts
        // as success.
        int result = repository.insert(history);
        // Icon changes are applied only after a successful insert and are keyed by the saved URL;
        // the marker is then reset so a second save does not repeat the change.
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
        // On success the option flag is set and the saved bookmark goes to the view model;
        // otherwise a popup reports the failure.
        if (result >= 0) {
            OptionFlags.getInstance().setSansSerif(true);
            viewModel.removeFavorite(bookmark);
        } else UiMessages.showPopupRes(requireContext(), R.string.str03b2);
    }
}
