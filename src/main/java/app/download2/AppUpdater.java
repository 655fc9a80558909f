/*
 * Checks a remote JSON file for a newer build, shows its changelog, downloads the package into the
 * cache directory, checks its MD5 and offers to install it. fetchConfig does a blocking HTTP GET
 * and parses the reply into an UpdateConfig. On confirmation, showUpdateDialog runs
 * downloadPackage on a background thread. downloadPackage reuses a cached file whose MD5 matches
 * or starts a DownloadTask, and when the download completes it hands the verified file to
 * installPackage on the UI thread. getDownloadFile, md5Of and toHex give the shared file location
 * and the digest string that every path compares with the config's md5, and serverUrl is shared
 * static state read on each fetch.
 */
package app.download2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.dialog.DialogBuilder;
import app.ui.util.UiMessages;

import app.util2.AppChannels;
import app.util2.UiThreads;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import mark.viz.gp.R;

import org.json.JSONObject;
import timber.log.Timber;

public class AppUpdater {
    /**
     * Holds one parsed update description. Every field keeps its default (0 or null) until
     * parseJson succeeds, and isValid rejects those defaults.
     */
    public static class UpdateConfig {
        public int versionCode = 0;
        public String changelog;
        public String downloadUrl;
        public String md5;
        
        public String getChangelog() {
            return changelog;
        }
        
        public String getDownloadUrl() {
            return downloadUrl;
        }
        
        public String getMd5() {
            return md5;
        }
        
        /**
         * Accepts a config only when versionCode is strictly greater than 20260211 and url,
         * changelog and md5 are all non-empty. For example, version 20260211 fails, while 20260212
         * with the three strings set passes. A missing JSON string arrives from optString as an
         * empty string, so the isEmpty checks catch it.
         */
        public boolean isValid() {
            if (versionCode <= 20260211
                    || downloadUrl == null
                    || downloadUrl.isEmpty()
                    || changelog == null
                    || changelog.isEmpty()
                    || md5 == null
                    || md5.isEmpty()) {
                return false;
            }
            
            return true;
        }
        
        /**
         * Reads the keys version, changelog, url and md5, and absent keys give 0 or an empty
         * string. On malformed JSON the exception is only printed and the fields keep their
         * previous values, so a fresh config stays invalid.
         */
        public void parseJson(String jsonStr) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                versionCode = jsonObj.optInt("version", 0);
                changelog = jsonObj.optString("changelog");
                downloadUrl = jsonObj.optString("url");
                md5 = jsonObj.optString("md5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public String toString() {
            return "UpdateConfig{"
                    + "versionCode=" + versionCode
                    + ", changelog='" + changelog + '\''
                    + ", downloadUrl='" + downloadUrl + '\''
                    + ", md5='" + md5 + '\''
                    + '}';
        }
    }
    
    /**
     * Where the version files are served; a test or a run points it at another server.
     */
    public static String serverUrl = "https://res.updates.example/v1/";

    /**
     * Performs a blocking HTTP GET on the calling thread, so on Android it must run off the main
     * thread. The result is always a non-null config: a non-200 reply or any exception leaves it
     * at its defaults, which isValid rejects.
     */
    public static UpdateConfig fetchConfig() {
        
        UpdateConfig config = new UpdateConfig();
        String baseUrl;
        // Beta builds read latest_play.json and all other builds read latest_cn.json, both under
        // the current value of serverUrl.
        if (AppChannels.isBetaBuild()) {
            baseUrl = serverUrl + "latest_play.json";
        } else {
            baseUrl = serverUrl + "latest_cn.json";
        }
        
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(baseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                // readLine drops line breaks, so the body is joined into one string; JSON parsing
                // does not depend on them.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                Timber.d("response: %s", response);
                config.parseJson(response.toString());
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Cleanup runs on every path, including a failed connect where reader is still null.
            if (conn != null) {
                conn.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        
        Timber.d("get config: %s", config);
        return config;
    }
    
    /**
     * A null activity, a null config or an invalid config only shows the str01d4 popup. Confirming
     * shows str011a and hands downloadPackage to a background thread, because it hashes files and
     * starts a network download.
     */
    public static void showUpdateDialog(Activity activity, UpdateConfig config) {
        if (config == null || activity == null || !config.isValid()) {
            UiMessages.showPopupRes(activity, R.string.str01d4);
            return;
        }
        
        DialogBuilder.create(activity)
                .setTitle2(R.string.str021b)
                .setMessage(config.getChangelog())
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(R.string.str0016, (dialog, which) -> {
                    UiMessages.showPopupRes(activity, R.string.str011a);
                    // start download
                    UiThreads.runInBackground(() -> downloadPackage(activity, config));
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
    
    /**
     * Uses the external cache directory, or the internal one when that is null, and names the file
     * after the text following the last '/' of the url. A url ending in /files/app.apk gives
     * app.apk; a query string stays in the name, and a url without any '/' is used whole. Returns
     * null when the directory cannot be created or is a plain file.
     */
    public static File getDownloadFile(Context context, String downloadUrl) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        
        if ((!cacheDir.exists() && !cacheDir.mkdirs()) || cacheDir.isFile()) {
            return null;
        }
        
        int lastSlash = downloadUrl.lastIndexOf('/');
        String filename = downloadUrl.substring(lastSlash + 1);
        return new File(cacheDir, filename);
    }
    
    /**
     * Streams the file through MD5 in 1024-byte chunks and returns toHex of the digest. Returns
     * null when the path is not a regular file or reading fails.
     */
    public static String md5Of(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return toHex(digest.digest());
    }
    
    /**
     * Writes each byte as two lowercase hex digits, padding with '0', so byte 0x0A becomes 0a and
     * a 16-byte MD5 digest gives 32 characters. The comparisons use case-sensitive equals, so a
     * config md5 must be lowercase to match. Null or empty input returns null, not an empty
     * string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, written ff, instead
                // of the sign-extended ffffffff.
                String temp = Integer.toHexString(bytes[i] & 0xFF);
                if (temp.length() < 2) {
                    ret.append(0);
                }
                ret.append(temp);
            }
            return ret.toString();
        }
        
        return null;
    }
    
    /**
     * Returns the cached download for url only when it exists as a file and its MD5 equals md5;
     * otherwise it returns null. md5 must be non-null because it is the receiver of equals.
     */
    public static File findCachedFile(Context context, String url, String md5) {
        File downloaded = getDownloadFile(context, url);
        if (downloaded == null || !downloaded.exists() || downloaded.isDirectory()) {
            Timber.d("previous downloaded file not exist or not valid");
            return null;
        }
        
        String calculated = md5Of(downloaded);
        if (!md5.equals(calculated)) {
            Timber.d("previous downloaded file not exist or not valid");
            return null;
        }
        
        Timber.d("previous downloaded file: %s", downloaded.getAbsolutePath());
        return downloaded;
    }
    
    /**
     * Runs on a background thread. A cached file whose MD5 already matches the config skips the
     * network and goes straight to installPackage. Otherwise a DownloadTask is started toward the
     * same cache path.
     */
    public static void downloadPackage(Activity activity, UpdateConfig config) {
        if (config == null || !config.isValid()) {
            return;
        }
        
        Timber.d("download package, url: %s", config.getDownloadUrl());
        
        String url = config.getDownloadUrl();
        File file = getDownloadFile(activity, url);
        if (file == null) {
            return;
        }
        
        String filepath = file.getAbsolutePath();
        if (file.exists()) {
            String md5Match = config.getMd5();
            String md5Actual = md5Of(file);
            if (md5Match.equals(md5Actual)) {
                Timber.d("package exist, file: %s", file.getAbsolutePath());
                // installPackage shows a dialog, so it is posted to the UI thread.
                activity.runOnUiThread(() -> installPackage(activity, config, file));
                return;
            }
        }
        
        DownloadTask downloader = new DownloadTask(url, filepath, 2);
        // Progress below 1 is only logged. At 1 the file is hashed and installed only when the MD5
        // matches; a mismatch ends silently, with no dialog. runOnUiThread moves the dialog to the
        // UI thread, whichever thread the listener runs on.
        downloader.setListener(progress -> {
            Timber.d("downloading, progress: %.2f", progress);
            if (progress < 1) {
                return;
            }
            
            String expect = config.getMd5();
            String actual = md5Of(file);
            if (expect.equals(actual)) {
                Timber.d("download finished and file has the same md5 with config");
                activity.runOnUiThread(() -> installPackage(activity, config, file));
            }
        });
        downloader.start2();
    }
    
    /**
     * Shows the changelog again and, on confirmation, asks the system package installer to open
     * apkFile. Does nothing when the activity or the file is missing or the config is invalid.
     */
    public static void installPackage(Activity activity, UpdateConfig config, File apkFile) {
        if (activity == null || apkFile == null || !apkFile.exists() || !config.isValid()) {
            return;
        }
        
        DialogBuilder.create(activity)
                .setTitle2(R.string.str021b)
                .setMessage(config.getChangelog())
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(R.string.str01be, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    Uri uri = Uri.fromFile(apkFile);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, "mark.via.provider", apkFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // If no installer activity is found or the start fails, the exception is
                    // swallowed: the dialog closes and no message is shown.
                    try {
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
}
