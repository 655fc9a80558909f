/*
 * Builds Android intents for opening downloaded files, following links, sharing text and files,
 * sending mail, playing video and opening settings screens, and starts some of them. Links parsed
 * from intent: URIs go through restrictToBrowsable, so they cannot name a specific component. On
 * Android N and later, viewIntent and shareFilePath turn file URIs into FileProvider content URIs
 * and grant read permission, because raw file URIs cannot be passed to other apps there. Most
 * helpers return null or false, rather than throwing, when the input is unusable or nothing can
 * handle the request.
 */
package app.util2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import download.task.StatusCodes;
import download.task.DownloadTask;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.pages.PackageUtils;

import mark.viz.gp.R;

import timber.log.Timber;

import app.download.util.MimeTypes;

public class IntentUtils {

    /**
     * Returns null when no activity resolves. Returns an empty string when the match belongs to
     * the system package "android" rather than to a single app. Otherwise returns that app's
     * label.
     */
    public static String getResolvingAppName(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = intent.resolveActivityInfo(pm, PackageManager.GET_META_DATA);
        if (info == null) {
            return null;
        }

        String pkgName = info.packageName;
        if ("android".equals(pkgName)) {
            return "";
        }

        return pm.getApplicationLabel(info.applicationInfo).toString();
    }

    public static Intent buildOpenFileIntent(DownloadTask task) {
        // Builds an intent only for a task whose status passes StatusCodes.isInformational and
        // that has a file URI. Any other task gives null.
        if (!StatusCodes.isInformational(task.getStatus()) || task.getFileUri() == null) {
            return null;
        }

        String mimeType = task.getMimeType();
        String fileName = task.getName();
        // A type found from the file extension overrides the task's stored type. For "report.pdf",
        // index is 6 and ext is "pdf". A dot at position 0 (".bashrc") or at the end ("file.")
        // keeps the stored type.
        int index = fileName.lastIndexOf('.');
        if (index > 0 && index < fileName.length() - 1) {
            String ext = fileName.substring(index + 1);
            String temp = MimeTypes.getMimeTypeFromExtension(ext, null);
            if (temp != null) {
                mimeType = temp;
            }
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        Uri fileUri = task.getFileUri();
        String action = Intent.ACTION_VIEW;
        // APK files get the install action instead of a plain view.
        if ("application/vnd.android.package-archive".equals(mimeType)) {
            action = Intent.ACTION_INSTALL_PACKAGE;
        }

        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(fileUri, mimeType);
        return intent;
    }

    public static Intent parseBrowsableIntent(Context context, String href) {
        Intent intent;
        try {
            // Accepts both intent: URIs and ordinary URIs. A malformed one is logged and gives
            // null.
            intent = Intent.parseUri(href, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Timber.e(ex);
            return null;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restrictToBrowsable(intent);
        return intent;
    }

    /**
     * Adds CATEGORY_BROWSABLE and clears the component on the intent and on its selector. A parsed
     * link then cannot target a fixed activity, and only activities declared browsable can receive
     * it. The selector needs the same treatment because Android resolves with the selector when
     * one is set.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }
    }

    public static Intent appSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets the details page of the hard-coded package name, which need not be the running
        // app.
        intent.setData(Uri.parse("package:mark.via"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent ttsSettingsIntent() {
        Intent intent = new Intent();
        // Uses the raw settings action string, and does not check whether the device handles it.
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent browserChooserIntent(Context context, String url) {
        // Returns null for an internal page, so no browser list is built.
        if (url == null || url.isEmpty() || PackageUtils.isInternalUrl(context, url)) {
            return null;
        }

        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            return null;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restrictToBrowsable(intent);

        PackageManager packageManager = context.getPackageManager();
        // Each browsable handler gets its own copy of the intent, pinned to that handler's
        // package. The hard-coded package is left out of the list.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        List<Intent> intentList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.equals("mark.via")) {
                continue;
            }

            Intent newIntent = new Intent(intent);
            newIntent.setPackage(packageName);
            intentList.add(newIntent);
        }

        // With no handler the result is null. With exactly one, its intent is returned without a
        // chooser. With three, the first becomes the chooser's target and the other two go into
        // EXTRA_INITIAL_INTENTS.
        if (intentList.isEmpty()) {
            return null;
        } else if (intentList.size() == 1) {
            return intentList.get(0);
        }

        Intent chooserIntent = Intent.createChooser(intentList.remove(0), context.getString(R.string.str0241));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
        return chooserIntent;
    }

    public static Intent emailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});//邮件地址集(可多个)
        intent.putExtra(Intent.EXTRA_TEXT, body);//邮件的内容
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);//邮件的主题
        // The address goes in as a one-element array, while cc goes in as a single string. The
        // message/rfc822 type steers resolution toward mail apps.
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");

        return  intent;
    }

    public static Intent videoIntent(String uri, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(uri), "video/*");

        if (title != null && !title.isEmpty()) {
            // The title is stored under both EXTRA_TITLE and a plain "title" key, so players that
            // read either key can show it.
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra("title", title);
        }

        return intent;
    }

    public static Intent viewIntent(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, a file URI with a path is rewritten into a content URI from
            // the hard-coded provider authority. Other URIs are passed on unchanged, but read
            // permission is still granted.
            if (FileUtils.isFileUri(uri) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                uri = FileProvider.getUriForFile(context, "mark.via.provider", file);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Returns false for a null context or intent, and when no activity accepts the intent. Other
     * exceptions from startActivity propagate to the caller.
     */
    public static boolean tryStartActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            return false;
        }

        return true;
    }

    public static boolean openUrl(Context context, String url) {
        // Uri.parse does not validate its input, so a bad url only leads to false here when no
        // activity accepts it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return tryStartActivity(context, intent);
    }

    public static void shareText(Context context, String text) {
        shareTextWithTitle(context, null, text);
    }

    public static void shareTextWithTitle(Context context, String title, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra("title", title);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Always goes through a chooser. Unlike shareFile, this method does not catch exceptions
        // from startActivity.
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.str0032)));
    }

    public static boolean shareFile(Context context, Uri fileUri, String mimeType) {
        if (fileUri == null) {
            return false;
        } else if (FileUtils.isFileUri(fileUri)) {
            return shareFilePath(context, fileUri.getPath(), mimeType);
        }

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.str0032));
        try {
            context.startActivity(chooserIntent);
            return  true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean shareFilePath(Context context, String filePath, String mimeType) {
        // Returns false for a null or empty path, or for a file that does not exist.
        if (filePath == null || filePath.length() <= 0) {
            return false;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Starts from a file URI, which is the one kept before Android N.
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String authority = context.getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(context, authority, file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IllegalArgumentException ex) {
                return false;
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }

        if (mimeType == null) {
            String ext = FileUtils2.getFileExtension(filePath);
            mimeType = MimeTypes.getMimeTypeFromExtension(ext, "image/*");
        }

        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.str0032)));
            return  true;
        } catch (Exception ex) {
            return false;
        }
    }
}
