/*
 * Shows a dialog where the user reviews and edits a download's file name before the download
 * starts, backed by one DownloadRequest. onCreate rebuilds the request from the fragment
 * arguments, and later changes are written back with saveArguments so a recreated fragment
 * restores the updated values. When the size is unknown, onViewCreated fills in a missing MIME
 * type and name, then either measures a data URL on the spot or fetches headers for a network URL
 * on an IO thread and merges them on the main thread. Confirming passes the request, with the
 * edited name and a MIME type taken from its extension, to the ConfirmListener.
 */
package app.download;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import app.download.util.DownloadUtils;
import app.download.util.MimeTypes;
import app.download.util.UriUtil;
import app.rx.bind.Observables;
import app.ui.theme.TextStyles;
import app.ui.util.UiMessages;
import app.ui2.WidthLimitedDialogFragment;
import app.util.ObjectUtils;
import app.util2.SizeFormatter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

import mark.viz.gp.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class DownloadNameDialog extends WidthLimitedDialogFragment {

    /**
     * Stays null when the fragment has no arguments; onViewCreated then dismisses the dialog.
     */
    public DownloadRequest downloadInfo;

    public ConfirmListener confirmListener;
    public EditText fileNameEdit;
    public TextView sizeText;
    public TextView copyLinkButton;

    /**
     * 文件名输入框获得焦点时，自动选择文件名，不包含后缀名部分
     */
    private void onFileNameFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            String fullFileName = fileNameEdit.getText().toString();
            // An extension part of 7 or more characters, counting the dot, is not treated as an
            // extension. Example: "movie.mp4" has its dot at 5 and 9 - 5 = 4, so "movie" is
            // selected; "notes.textfile01" gives 11, so everything is selected.
            int lastDotIndex = fullFileName.lastIndexOf(".");

            if (lastDotIndex == -1 || fullFileName.length() - lastDotIndex >= 7) {
                fileNameEdit.selectAll();
            } else {
                fileNameEdit.setSelection(0, lastDotIndex);
            }
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Copies the URL with a message instead of downloading, then closes.
     */
    private void onCopyLinkClick(View v) {
        UiMessages.copyWithMessageRes(requireContext(), downloadInfo.getUrl(), R.string.str03aa);
        dismiss();
    }

    /**
     * The listener receives the dialog's own request, with the trimmed name and, when the name has
     * a dot, a MIME type looked up from the text after the last dot, falling back to
     * application/octet-stream; "a.tar.gz" uses "gz". A name without a dot keeps the earlier MIME
     * type. The dialog closes even when no listener is set.
     */
    private void onDownloadClick(View v) {
        if (confirmListener != null) {
            String fileName = fileNameEdit.getText().toString().trim();
            downloadInfo.setFileName(fileName);

            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex >= 0) {
                String suffix = fileName.substring(dotIndex + 1);
                String mimeType = MimeTypes.getMimeTypeFromExtension(suffix, "application/octet-stream");

                downloadInfo.setMimeType(mimeType);
            }

            confirmListener.onConfirm(downloadInfo);
        }
        dismiss();
    }

    /**
     * Copies field by field through the builder, so fetchFileInfo can change fields on an IO
     * thread without touching the request that the main thread reads.
     */
    private static DownloadRequest copyRequest(DownloadRequest r) {
        return new DownloadRequest.DownloadRequestBuilder()
                .url(r.getUrl())
                .fileName(r.getFileName())
                .userAgent(r.getUserAgent())
                .contentDisposition(r.getContentDisposition())
                .mimeType(r.getMimeType())
                .referer(r.getReferer())
                .cookie(r.getCookie())
                .path(r.getPath())
                .contentLength(r.getContentLength())
                .resumable(r.isResumable())
                .build();
    }

    /**
     * Runs off the main thread. Returns null on any failure or on a non-200 response. It works
     * on a copy; the dialog's request is updated on the main thread in onFileInfoFetched.
     */
    private DownloadRequest fetchFileInfo() {
        DownloadRequest downloadInfo = copyRequest(this.downloadInfo);
        DownloadRequest result = null;
        HttpURLConnection urlConnection = null;

        try {
            String url = downloadInfo.getUrl();
            URL requestedURL = new URL(url);

            urlConnection = ((HttpURLConnection) requestedURL.openConnection());
            // Cookies come from the WebView cookie store for this URL, and the URL itself is sent
            // as Referer.
            urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            urlConnection.setRequestProperty("Referer", url);
            // HEAD asks for headers only, which is all that is read here.
            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The long getter exists from API 24 on; both getters return -1 when the length is
                // unknown.
                long contentLength = Build.VERSION.SDK_INT >= 24 ? urlConnection.getContentLengthLong() : urlConnection.getContentLength();
                downloadInfo.setContentLength(contentLength);

                String contentType = urlConnection.getContentType();
                // Parameters are cut off, so "text/html; charset=utf-8" becomes "text/html". A
                // missing header leaves the MIME type unchanged.
                int semicolonIndex = contentType == null ? -1 : contentType.indexOf(';');
                if (semicolonIndex > 0) {
                    contentType = contentType.substring(0, semicolonIndex);
                }
                if (contentType != null) {
                    downloadInfo.setMimeType(contentType);
                }

                String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                if (contentDisposition != null) {
                    downloadInfo.setContentDisposition(contentDisposition);
                }

                // The name is guessed again from the new headers only when the resumable flag is
                // set, and a guessed name ending in ".apk" also forces the package MIME type.
                if (downloadInfo.isResumable()) {
                    String fileName = DownloadUtils.guessFileName(
                            url, downloadInfo.getContentDisposition(), downloadInfo.getMimeType());
                    Timber.d("get file content length, url: %s, content disposition: %s, mime type: %s, new file name: %s",
                            url, contentDisposition, contentType, fileName);

                    if (fileName.endsWith(".apk")) {
                        downloadInfo.setMimeType("application/vnd.android.package-archive");
                    }

                    downloadInfo.setFileName(fileName);
                }

                result = downloadInfo;
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Runs on the main thread, and only for a non-null fetch result, because a null from the
     * callable ends the Maybe empty. Four fields are merged into the dialog's request and saved to
     * the arguments. The text is replaced only if it differs, and focus is cleared and requested
     * again so the focus listener reselects the base name. The copy-link button is hidden when the
     * length is above 64198568.
     */
    private void onFileInfoFetched(DownloadRequest downloadRequest) {
        downloadInfo.setContentLength(downloadRequest.getContentLength());
        downloadInfo.setMimeType(downloadRequest.getMimeType());
        downloadInfo.setContentDisposition(downloadRequest.getContentDisposition());
        downloadInfo.setFileName(downloadRequest.getFileName());
        saveArguments();

        String fileName = downloadInfo.getFileName();

        if (!ObjectUtils.areEqual(fileNameEdit.getText().toString(), fileName)) {
            fileNameEdit.setText(fileName);

            if (fileNameEdit.hasFocus()) {
                fileNameEdit.clearFocus();
                fileNameEdit.requestFocus();
            }
        }
        updateSizeText();
        copyLinkButton.setVisibility(downloadInfo.getContentLength() > 64198568L ? View.GONE : View.VISIBLE);
    }

    /**
     * These keys must match those read in onCreate and written by saveArguments; the cookie is
     * stored under "authorization".
     */
    public static DownloadNameDialog newInstance(DownloadRequest downloadInfo) {
        Bundle arguments = new Bundle();
        arguments.putString("url", downloadInfo.getUrl());
        arguments.putString("fileName", downloadInfo.getFileName());
        arguments.putString("userAgent", downloadInfo.getUserAgent());
        arguments.putString("contentDisposition", downloadInfo.getContentDisposition());
        arguments.putString("mimeType", downloadInfo.getMimeType());
        arguments.putString("referer", downloadInfo.getReferer());
        arguments.putString("path", downloadInfo.getPath());
        arguments.putLong("contentLength", downloadInfo.getContentLength());
        // The resumable flag travels under the key "fileNameOverwrittable", which onCreate reads back.
        arguments.putBoolean("fileNameOverwrittable", downloadInfo.isResumable());
        arguments.putString("authorization", downloadInfo.getCookie());

        DownloadNameDialog fragment = new DownloadNameDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Formats the length as it stands, including values of 0 or less while the size is still
     * unknown.
     */
    public final void updateSizeText() {
        long contentLength = downloadInfo.getContentLength();

        sizeText.setText(getString(R.string.str0168, SizeFormatter.format(contentLength)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0006, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 设置为点击外边框，不关闭
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a request or URL, for example when the arguments were missing, the dialog closes
        // at once.
        if (downloadInfo == null || downloadInfo.getUrl() == null) {
            dismiss();
            return;
        }

        TextStyles.applyTypefaceRecursive(view);

        String fileName = downloadInfo.getFileName();
        Timber.d("file name: %s", fileName);
        // For data URLs, a missing, wildcard or application/octet-stream MIME type is replaced by
        // the one read from the URL itself.
        if (downloadInfo.getUrl().startsWith("data:")) {
            if (downloadInfo.getMimeType() == null || downloadInfo.getMimeType().isEmpty()
                    || downloadInfo.getMimeType().contains("/*")
                    || "application/octet-stream".equals(downloadInfo.getMimeType())) {
                String mime = UriUtil.getMimeType(downloadInfo.getUrl());
                downloadInfo.setMimeType(mime);
            }
            // An absent name is built from the MIME type. Otherwise only the last 7 characters are
            // searched for a dot, and if none is found an extension from the MIME type is
            // appended. Example: "image" is scanned from index 0, has no dot and gets an
            // extension; "photo.jpeg" is scanned from index 3 and keeps its dot at 5.
            if (fileName == null || fileName.isEmpty()) {
                fileName = UriUtil.createFileName(downloadInfo.getMimeType(), null);
                downloadInfo.setFileName(fileName);
            } else {
                int scanEndIndex = (int) Math.max(0, fileName.length() - 7);
                int dotIndex = fileName.indexOf('.', scanEndIndex);
                if (dotIndex < 0 && downloadInfo.getMimeType() != null) {
                    String extension = MimeTypes.getExtensionFromMimeType(downloadInfo.getMimeType());
                    if (extension != null) {
                        fileName += ("." + extension);
                        downloadInfo.setFileName(fileName);
                    }
                }
            }

            // Saved so that a recreated fragment keeps the derived values.
            saveArguments();
        }

        Timber.d("mime type: %s", downloadInfo.getMimeType());
        // Only a null name triggers a guess from the URL, Content-Disposition and MIME type; an
        // empty name is kept.
        if (fileName == null) {
            fileName = DownloadUtils.guessFileName(downloadInfo.getUrl(),
                    downloadInfo.getContentDisposition(), downloadInfo.getMimeType());
            Timber.d("update file name: %s, with params: %s %s %s",
                    fileName, downloadInfo.getUrl(),
                    downloadInfo.getContentDisposition(), downloadInfo.getMimeType());

            downloadInfo.setFileName(fileName);

            if (fileName.endsWith(".apk")) {
                downloadInfo.setMimeType("application/vnd.android.package-archive");
            }

            saveArguments();
        }

        sizeText = (TextView) view.findViewById(R.id.id00d2);
        // Locale-based text direction is available from API 17 on.
        if (Build.VERSION.SDK_INT >= 17) {
            sizeText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }

        fileNameEdit = (EditText) view.findViewById(R.id.id0038);
        fileNameEdit.setText(fileName);
        fileNameEdit.setSelectAllOnFocus(true);
        fileNameEdit.setOnFocusChangeListener((v, hasFocus) -> onFileNameFocusChange(v, hasFocus));

        view.findViewById(R.id.id00c6).setOnClickListener(this::onCancelClick);
        copyLinkButton = (TextView) view.findViewById(R.id.id00c7);
        copyLinkButton.setOnClickListener(this::onCopyLinkClick);

        updateSizeText();

        view.findViewById(R.id.id00cb).setOnClickListener(this::onDownloadClick);

        // Headers are fetched or the data URL is measured only while the size is 0 or less. A
        // network URL is fetched on an IO thread, and a data URL is measured on the main thread.
        if (URLUtil.isNetworkUrl(downloadInfo.getUrl())) {
            if (downloadInfo.getContentLength() <= 0) {
                fetchFileInfoAsync();
            }
        } else if (URLUtil.isDataUrl(downloadInfo.getUrl())) {
            if (downloadInfo.getContentLength() <= 0) {
                loadDataUrlLength();
            }
        }
    }

    /**
     * Measures the data URL on the calling thread and hides the copy-link button when the length
     * is above 1019904, then refreshes the size text and saves the length.
     */
    public final void loadDataUrlLength() {
        long length = UriUtil.getDataLength(downloadInfo.getUrl());
        downloadInfo.setContentLength(length);

        if (downloadInfo.getContentLength() > 1019904L) {
            copyLinkButton.setVisibility(View.GONE);
        }

        updateSizeText();
        saveArguments();
    }

    /**
     * Must run after the view exists, because it uses the view lifecycle owner. fetchFileInfo runs
     * on an IO thread and onFileInfoFetched on the main thread, where the views are touched;
     * errors are logged.
     */
    public final void fetchFileInfoAsync() {
        Maybe
                .fromCallable(this::fetchFileInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(
                        this::onFileInfoFetched,
                        Timber::e
                );
    }

    /**
     * Rebuilds the request before the view is created; with null or empty arguments, downloadInfo
     * stays null. A missing contentLength reads as 0, which later counts as unknown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null && !arguments.isEmpty()) {
            downloadInfo = new DownloadRequest.DownloadRequestBuilder()
                    .url(arguments.getString("url"))
                    .fileName(arguments.getString("fileName"))
                    .userAgent(arguments.getString("userAgent"))
                    .contentDisposition(arguments.getString("contentDisposition"))
                    .mimeType(arguments.getString("mimeType"))
                    .referer(arguments.getString("referer"))
                    .cookie(arguments.getString("authorization"))
                    .path(arguments.getString("path"))
                    .contentLength(arguments.getLong("contentLength"))
                    .resumable(arguments.getBoolean("fileNameOverwrittable"))
                    .build();
        }
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Writes every field into a fresh bundle under the same keys that newInstance uses.
     */
    public final void saveArguments() {
        // A null downloadInfo leaves the arguments as null.
        Bundle b;
        if (downloadInfo == null) {
            b = null;
        } else {
            b = new Bundle();
            b.putString("url", downloadInfo.getUrl());
            b.putString("fileName", downloadInfo.getFileName());
            b.putString("contentDisposition", downloadInfo.getContentDisposition());
            b.putString("mimeType", downloadInfo.getMimeType());
            b.putString("userAgent", downloadInfo.getUserAgent());
            b.putString("referer", downloadInfo.getReferer());
            b.putString("authorization", downloadInfo.getCookie());
            b.putLong("contentLength", downloadInfo.getContentLength());
            b.putString("path", downloadInfo.getPath());
            b.putBoolean("fileNameOverwrittable", downloadInfo.isResumable());
        }

        setArguments(b);
    }

    /**
     * Called from onDownloadClick with the edited request just before the dialog closes.
     */
    public interface ConfirmListener {

        void onConfirm(DownloadRequest request);
    }
}
