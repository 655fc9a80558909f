/*
 * Decides WebView requests for geolocation, microphone and camera by combining per-site settings
 * from SiteRepository with global defaults from ReaderSettings. The policy codes are 1 to grant, 2
 * to deny and 3 to ask. Media requests flow from onPermissionRequested into granted and to-prompt
 * sets. Prompted resources go through host.requestPermissions and onMediaPermissionResult, which
 * may store the choice. Everything then passes through resolvePermissionRequest, which maps WebKit
 * resources to Android permissions and grants only what the host actually returned. Geolocation
 * uses a dialog whose checkbox both retains the answer in WebView and stores it with
 * rememberSiteDecision.
 */
package app.browser.webclient;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import app.browser.url.UrlHelper;
import app.dialog.DialogBuilder;
import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.HostUtils;
import app.ui.util.UiMessages;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;
import app.webview.util.WebViewHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

import mark.viz.gp.R;

public class WebPermissionHandler extends ChromeClientDelegate {
    /**
     * The store and settings are read on every request rather than cached, so edits to site
     * settings apply to the next prompt.
     */
    public final SiteRepository permissionStore;
    public final ReaderSettings settings;
    public final PermissionHost host;

    public WebPermissionHandler(SiteRepository permissionStore, ReaderSettings settings, PermissionHost host) {
        this.permissionStore = permissionStore;
        this.settings = settings;
        this.host = host;
    }

    /**
     * The checkbox state becomes WebView's retain flag and decides whether mode 1 is stored. A
     * stored 1 makes later prompts grant without the dialog. The Android location permission is
     * requested whether or not the box was checked.
     */
    private void handleLocationGranted(
        GeolocationPermissions.Callback callback,
        String origin, String siteHost, View view, DialogBuilder.DialogResult result) {
        callback.invoke(origin, true, result.checked);
        if (result.checked) {
            rememberSiteDecision(siteHost, 1);
        }
        requestLocationPermissions(siteHost);
    }

    /**
     * The mirror of the grant path: it stores mode 2 when checked, so later prompts deny silently,
     * and asks for no Android permission.
     */
    private void handleLocationDenied(
        GeolocationPermissions.Callback callback,
        String origin, String siteHost, View view, DialogBuilder.DialogResult result) {
        callback.invoke(origin, false, result.checked);
        if (result.checked) {
            rememberSiteDecision(siteHost, 2);
        }
    }

    /**
     * Stores a choice only when allGranted is true. Each prompted resource is stored as 1 if it
     * appears in results and as 2 if it does not. For example, with audio and video prompted and
     * results holding only audio, mode2048 becomes 1 and mode8192 becomes 2. In every case the
     * returned resources are merged into the already auto-granted set before resolving.
     */
    private void onMediaPermissionResult(
        String siteUrl, Set<String> requestedPermissions, Set<String> grantedPermissions,
        PermissionRequest request,
        String[] results, boolean allGranted) {
        if (allGranted) {
            EditableSiteConf siteConf = permissionStore.getEditable(siteUrl);
            siteConf.setFlag1(true);

            Set<String> resultSet = new HashSet<>(Arrays.asList(results));
            if (requestedPermissions.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                siteConf.setMode2048(resultSet.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ? 1 : 2);
            }

            if (requestedPermissions.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                siteConf.setMode8192(resultSet.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ? 1 : 2);
            }

            if (!siteConf.isEmpty()) {
                permissionStore.saveSite(siteUrl, siteConf);
            }
        }

        grantedPermissions.addAll(Arrays.asList(results));
        resolvePermissionRequest(request, grantedPermissions);
    }

    /**
     * The popup appears only when at least one permission came back; an empty result shows
     * nothing.
     */
    private void showPermissionToast(String siteUrl, String[] results, boolean allGranted) {
        if (results.length > 0) {
            UiMessages.showPopup(this.host.getContext(),
                this.host.getContext().getString(R.string.str02ee, siteUrl));
        }
    }

    /**
     * Falls back to the global default when the URL is null or empty, the site has no stored
     * settings, flag1 is off, or the stored mode is 0. The default is 3 (ask) when the reading
     * flag is on, otherwise 2 (deny). A stored nonzero mode is returned unchanged.
     */
    public final int getCameraPolicy(String siteUrl) {
        boolean defaultAllowed = this.settings.getReadingFlags().isHighContrast();

        SiteConf siteConf = this.permissionStore.getSiteConf(siteUrl);
        if (siteUrl == null || siteUrl.isEmpty() || siteConf == null || !siteConf.getFlag1() || siteConf.getMode8192() == 0) {
            return defaultAllowed ? 3 : 2;
        }
        return siteConf.getMode8192();
    }

    /**
     * Same fallback rule as getCameraPolicy, but driven by isStrikeText and mode32768, the value
     * rememberSiteDecision writes.
     */
    public final int getLocationPolicy(String siteUrl) {
        boolean defaultAllowed = this.settings.getReadingFlags().isStrikeText();

        SiteConf siteConf = this.permissionStore.getSiteConf(siteUrl);
        if (siteUrl == null || siteUrl.isEmpty() || siteConf == null || !siteConf.getFlag1() || siteConf.getMode32768() == 0) {
            return defaultAllowed ? 3 : 2;
        }
        return siteConf.getMode32768();
    }

    /**
     * Same fallback rule as getCameraPolicy, driven by isPreferLocal and mode2048.
     */
    public final int getMicrophonePolicy(String siteUrl) {
        boolean defaultAllowed = this.settings.getReadingFlags().isPreferLocal();

        SiteConf siteConf = this.permissionStore.getSiteConf(siteUrl);
        if (siteUrl == null || siteUrl.isEmpty() || siteConf == null || !siteConf.getFlag1() || siteConf.getMode2048() == 0) {
            return defaultAllowed ? 3 : 2;
        }
        return siteConf.getMode2048();
    }

    /**
     * Audio capture needs two Android permissions and video needs one. Any other resource, such as
     * protected media, adds nothing, so a set holding only those yields an empty result.
     */
    public final Set<String> toAndroidPermissions(String[] webkitResources) {
        Set<String> result = new HashSet<>();

        for (String resource : webkitResources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                result.add("android.permission.RECORD_AUDIO");
                result.add("android.permission.MODIFY_AUDIO_SETTINGS");
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                result.add("android.permission.CAMERA");
            }
        }

        return result;
    }

    /**
     * The WebView callback has already been answered by this point; the host result only decides
     * whether the popup shows.
     */
    public final void requestLocationPermissions(String siteUrl) {
        host.requestAndroidPermissions(new String[]{
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
        }, (results, allGranted) -> showPermissionToast(siteUrl, results, allGranted));
    }

    /**
     * Does nothing below API 21 or with a null request. An empty set denies. When no Android
     * permission is needed, the resources are granted directly. Otherwise the host is asked first.
     * Note that the caller's set is edited in place inside the callback.
     */
    public final void resolvePermissionRequest(PermissionRequest request, Set<String> grantedWebkitResources) {
        if (Build.VERSION.SDK_INT < 21) {
        } else if (request == null) {
        } else if (grantedWebkitResources == null || grantedWebkitResources.isEmpty()) {
            request.deny();
        } else {
            String[] neededAndroid = toAndroidPermissions(grantedWebkitResources.toArray(new String[0])).toArray(new String[0]);
            if (neededAndroid.length == 0) {
                request.grant(grantedWebkitResources.toArray(new String[0]));
            } else {
                host.requestAndroidPermissions(neededAndroid, (results, allGranted) -> {
                    Set<String> done = new HashSet<>(Arrays.asList(results));

                    // Audio is dropped when either audio permission did not come back. Both are
                    // needed to keep it.
                    if (!done.contains("android.permission.RECORD_AUDIO") ||
                        !done.contains("android.permission.MODIFY_AUDIO_SETTINGS")) {
                        grantedWebkitResources.remove(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    }

                    // For example, with audio and video granted and results of RECORD_AUDIO and
                    // CAMERA, audio is dropped and only video is granted.
                    if (!done.contains("android.permission.CAMERA")) {
                        grantedWebkitResources.remove(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    }

                    // A protected media resource never maps to an Android permission, so it stays
                    // in the set and keeps the request granted even when both capture resources
                    // were removed.
                    if (grantedWebkitResources.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(grantedWebkitResources.toArray(new String[0]));
                    }
                });
            }
        }
    }

    /**
     * Writes the location mode under the normalized host. A null or empty normalized host stores
     * nothing. The save is skipped when flag1 is already set with the same mode.
     */
    public final void rememberSiteDecision(String siteUrl, int mode) {
        String normalized = HostUtils.normalizeHost(siteUrl);
        if (normalized != null && !normalized.isEmpty()) {
            EditableSiteConf siteConf = this.permissionStore.getEditable(normalized);
            if (!siteConf.getFlag1() || siteConf.getMode32768() != mode) {
                siteConf.setFlag1(true);
                siteConf.setMode32768(mode);
                this.permissionStore.saveSite(normalized, siteConf);
            }
        }
    }

    /**
     * Every path returns true, so WebView always waits for this callback. An origin without an
     * authority is denied without retaining.
     */
    @Override
    public boolean onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        String siteUrl = UrlHelper.instance.getAuthority(origin);
        if (siteUrl == null || siteUrl.isEmpty()) {
            callback.invoke(origin, false, false);
            return true;
        }

        int policy = getLocationPolicy(siteUrl);
        if (policy == 2) {
            callback.invoke(origin, false, false);
            return true;
        } else if (policy == 1) {
            callback.invoke(origin, true, true);
            requestLocationPermissions(siteUrl);
            return true;
        } else {
            // The checkbox starts unchecked. Cancelling the dialog denies without retaining or
            // storing anything.
            DialogBuilder.create(host.getContext())
                .setTitle2(R.string.str01dc)
                .setMessage(host.getContext().getString(R.string.str02ef, siteUrl))
                .setCheckbox(R.string.str028e, false)
                .setOnCancelListener(dialogInterface -> callback.invoke(origin, false, false))
                .setPositiveButton(R.string.str0003, (view, result) ->
                    handleLocationGranted(callback, origin, siteUrl, view, result))
                .setNegativeButtonWithResult(R.string.str0015, (view, result) ->
                    handleLocationDenied(callback, origin, siteUrl, view, result))
                .show();
            return true;
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView webView, String url, Bitmap favicon) {
        // The check for "http" matches both http and https. The script deletes the WebRTC
        // peer-connection constructors from window, and any exception from delete is swallowed
        // inside the page.
        if (url != null && url.startsWith("http") && this.settings.getReadingFlags().isShowNotes()) {
            String script = "javascript:(function(){var a=window;try{delete a.RTCPeerConnection,delete a.webkitRTCPeerConnection,delete a.mozRTCPeerConnection}catch(b){}})();";
            WebViewHelper.evaluateScript(webView, script);
        }
    }

    /**
     * Returns false, leaving the request unhandled, below API 21 or for a null request. Otherwise
     * it always returns true, and every path either grants, denies, or defers to the host.
     */
    @Override
    public boolean onPermissionRequested(PermissionRequest request) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        } else if (request == null) {
            return false;
        } else {
            String[] requested = request.getResources();
            if (requested != null && requested.length != 0) {
                Timber.d("request for: %s", Arrays.toString(requested));

                Set<String> granted = new HashSet<>();
                Set<String> needPrompt = new HashSet<>();

                Uri originUri = request.getOrigin();
                // The site key is the host, plus ":port" only when the origin names an explicit
                // port. A missing host gives an empty key, which makes every policy getter return
                // its global default.
                String site = originUri != null && originUri.getHost() != null && !originUri.getHost().isEmpty() ?
                    (originUri.getPort() == -1 ? originUri.getHost() : originUri.getHost() + ":" + originUri.getPort()) : "";

                // Protected media is always granted. Resources other than audio and video land in
                // neither set, so they are silently dropped. A policy of 2 also leaves the
                // resource out.
                for (String resource : requested) {
                    if ("android.webkit.resource.PROTECTED_MEDIA_ID".equals(resource)) {
                        granted.add(resource);
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        int policy = getMicrophonePolicy(site);
                        if (policy == 1) {
                            granted.add(resource);
                        } else if (policy == 3) {
                            needPrompt.add(resource);
                        }
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        int policy = getCameraPolicy(site);
                        if (policy == 1) {
                            granted.add(resource);
                        } else if (policy == 3) {
                            needPrompt.add(resource);
                        }
                    }
                }

                if (granted.isEmpty() && needPrompt.isEmpty()) {
                    request.deny();
                    return true;
                } else if (needPrompt.isEmpty()) {
                    resolvePermissionRequest(request, granted);
                    return true;
                } else {
                    String[] prompts = needPrompt.toArray(new String[0]);
                    String finalSite = site;
                    host.requestPermissions(site, prompts, (results, allGranted) ->
                        onMediaPermissionResult(finalSite, needPrompt, granted, request, results, allGranted));
                    return true;
                }
            } else {
                request.deny();
                return true;
            }
        }
    }
}
