/*
 * Routes downloads and related actions to the app the user picked. A single shared instance from
 * getInstance keeps the chosen AppTarget. selectTarget sets it from DownloadTargets, and
 * isCustomApp, isSystemApp, isRpcApp, openDownloads and shareText all read it, so selectTarget has
 * to run before them or they see no target. enqueueDownload hands a URL to the platform
 * DownloadManager, and getAppTargets builds the name and label lists for a picker from
 * DownloadTargets and the installed apps.
 */
package app.download;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mark.viz.gp.R;

import timber.log.Timber;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DownloadActions {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance from
     * any thread.
     */
    public static volatile DownloadActions instance = null;
    /**
     * Null means nothing is selected or the name matched no entry, and then the target-based
     * methods return false.
     */
    public AppTarget target = null;

    public static DownloadActions getInstance() {
        if (instance == null) {
            synchronized (DownloadActions.class) {
                if (instance == null) {
                    instance = new DownloadActions();
                }
            }
        }
        return instance;
    }

    public static void reportError(DownloadRequest2 downloadRequest, String path, String fileName, ObservableEmitter emitter) {
        throw new NullPointerException();
    }

    /**
     * Clears the choice first, so an empty name or one that matches no entry leaves the target
     * null; if a package name appears twice, the first entry in getAll order wins.
     */
    public void selectTarget(String packageName) {
        this.target = null;
        if (!TextUtils.isEmpty(packageName)) {
            Iterator it = DownloadTargets.getAll().iterator();
            while (it.hasNext()) {
                AppTarget appTarget = (AppTarget) it.next();
                if (packageName.equals(appTarget.getPackageName())) {
                    this.target = appTarget;
                    return;
                }
            }
        }
    }

    /**
     * True only for a selected target whose package is neither "system" nor "rpc"; with no target,
     * all three checks return false.
     */
    public boolean isCustomApp() {
        AppTarget appTarget = this.target;
        return (appTarget == null || "system".equals(appTarget.getPackageName()) || "rpc".equals(this.target.getPackageName())) ? false : true;
    }

    public boolean isSystemApp() {
        AppTarget appTarget = this.target;
        return appTarget != null && "system".equals(appTarget.getPackageName());
    }

    public boolean isRpcApp() {
        AppTarget appTarget = this.target;
        return appTarget != null && "rpc".equals(appTarget.getPackageName());
    }

    /**
     * Returns the DownloadManager id of the queued request, or 0 when url or fileName is empty or
     * when building or queuing the request throws, in which case the error is only logged. The
     * file is saved in the public Downloads directory under fileName, which is also the
     * notification title.
     */
    public long enqueueDownload(Context context, String url, String fileName, String userAgent, String mimeType) {
        if (!(TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName))) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                if (Build.VERSION.SDK_INT >= 11) {
                    request.setNotificationVisibility(1);
                    if (Build.VERSION.SDK_INT < 29) {
                        request.allowScanningByMediaScanner();
                    }
                } else {
                    request.setShowRunningNotification(true);
                }
                request.setTitle(fileName);
                request.setDescription(url);
                if (mimeType != null) {
                    request.setMimeType(mimeType);
                }
                // Passes the WebView cookies stored for this URL, and the URL itself as Referer,
                // on to the request the system downloader makes.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("Referer", url);
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                if (Build.VERSION.SDK_INT < 29) {
                    request.setVisibleInDownloadsUi(true);
                }
                return ((DownloadManager) context.getSystemService("download")).enqueue(request);
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return 0;
    }

    public Observable<String> fetchDownloadAsync(DownloadRequest2 downloadRequest, String path, String fileName) {
        if (downloadRequest == null || path == null || path.isEmpty() || fileName == null) {
            // Invalid input yields Observable.empty() instead of a stream that reports an error.
            return Observable.empty();
        }
        // For valid input the stream is cold, and its work runs on the RxJava io scheduler once
        // something subscribes.
        return Observable.<String>create(emitter -> reportError(downloadRequest, path, fileName, emitter)).subscribeOn(Schedulers.io());
    }

    /**
     * For the "system" target the platform downloads screen is opened by its action; otherwise
     * each listed activity of the target package is tried in order, and the first one that starts
     * wins. Returns false when there is no target or no activity list, or when every attempt
     * throws.
     */
    public boolean openDownloads(Context context) {
        if (this.target == null) {
            return false;
        }
        Intent intent = new Intent();
        String packageName = this.target.getPackageName();
        if ("system".equals(packageName)) {
            intent.setAction("android.intent.action.VIEW_DOWNLOADS");
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Timber.d(e);
                return false;
            }
        }
        String[] activities = this.target.getActivities();
        if (activities == null) {
            return false;
        }
        for (String className : activities) {
            // The same intent is reused, and each setClassName call replaces the component set by
            // the attempt before it.
            intent.setClassName(packageName, className);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return false;
    }

    /**
     * Returns two parallel arrays, package names at index 0 and labels at index 1, or null when
     * there is no PackageManager. The first entry is always an empty name with a fixed label; for
     * example, targets "system", an app that is not installed and an installed, enabled app give
     * three entries.
     */
    public String[][] getAppTargets(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        List<String> packageNames = new ArrayList();
        List<String> labels = new ArrayList();
        packageNames.add("");
        labels.add(context.getString(R.string.str0087));
        for (AppTarget target : DownloadTargets.getAll()) {
            String pkg = target.getPackageName();
            if ("system".equals(pkg)) {
                packageNames.add(pkg);
                labels.add(context.getString(R.string.str0322));
            } else if ("rpc".equals(pkg)) {
                packageNames.add(pkg);
                labels.add(target.getLabel());
            } else {
                PackageInfo pInfo = null;
                try {
                    // A package that is not installed throws here; the exception is dropped and
                    // pInfo stays null, so the entry is skipped, as are disabled apps.
                    pInfo = pm.getPackageInfo(pkg, 1);
                } catch (Exception e) {
                }
                if (pInfo != null && pInfo.applicationInfo.enabled) {
                    packageNames.add(pkg);
                    labels.add(pm.getApplicationLabel(pInfo.applicationInfo).toString());
                }
            }
        }
        String[] appsPackageNames = packageNames.toArray(new String[0]);
        String[] appsLabels = labels.toArray(new String[0]);
        return new String[][]{appsPackageNames, appsLabels};
    }

    /**
     * Sends the text with a plain-text SEND intent, aimed in turn at each share activity of the
     * selected package, and returns true on the first that starts. Returns false when there is no
     * target, the text is empty, there are no share activities, or every start throws.
     */
    public boolean shareText(Context context, String text) {
        if (this.target == null || TextUtils.isEmpty(text)) {
            return false;
        }
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setType("text/plain");
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        String packageName = this.target.getPackageName();
        String[] activities = this.target.getShareActivities();
        if (activities == null) {
            return false;
        }
        for (String className : activities) {
            intent.setComponent(new ComponentName(packageName, className));
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return false;
    }
}
