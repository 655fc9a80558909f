/*
 * Shared state of the account editor: the starting account, a flag, the remote path and the
 * current tab, scoped to the dialog and read by both pages. Finished results leave through
 * accountLiveData. saveAccount and postAccount emit a new WebDavConfig built from the typed URL
 * and user, the flag and the normalized path, and clearResult emits null.
 */
package app.sync.ui;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import app.sync.storage.WebDavConfig;
import app.util.ObjectUtils;
import app.util2.FileUtils2;
import app.util2.AppChannels;

import mark.via.common.rx.AutoDisposeViewModel;

public class SyncViewModel extends AutoDisposeViewModel {
    /**
     * Starting account; getAccount fills it lazily when setAccount hasn't set one.
     */
    public WebDavConfig account;
    public final MutableLiveData<WebDavConfig> accountLiveData = new MutableLiveData<>();
    public boolean enabled;
    public String remotePath;
    public final MutableLiveData<Integer> tabLiveData = new MutableLiveData<>();

    public void clearResult() {
        this.accountLiveData.setValue(null);
    }

    // Ensures a leading slash and drops a trailing one
    public final String normalizePath() {
        // If sanitizePath returns "dav/", this gives "/dav"; "/" is kept as is, and an empty
        // result comes back empty.
        String sanitizePath = FileUtils2.sanitizePath(this.remotePath);
        if (!sanitizePath.isEmpty()) {
            if (sanitizePath.charAt(0) != '/') {
                sanitizePath = '/' + sanitizePath;
            }
            if (sanitizePath.length() > 1 && sanitizePath.charAt(sanitizePath.length() - 1) == '/') {
                return sanitizePath.substring(0, sanitizePath.length() - 1);
            }
        }

        return sanitizePath;
    }

    public WebDavConfig getAccount() {
        if (this.account == null) {
            // A preset server URL is used when AppChannels reports the default server available,
            // otherwise an empty config.
            this.account = AppChannels.isDefaultServerAvailable() ? new WebDavConfig("https://dav.jianguoyun.com/dav/", "", "", false, null) : new WebDavConfig();
        }
        return this.account;
    }

    public LiveData<Integer> getTabLiveData() {
        return this.tabLiveData;
    }

    public String getRemotePath() {
        return this.remotePath;
    }

    public LiveData<WebDavConfig> getAccountLiveData() {
        return this.accountLiveData;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void postAccount(String url, String user) {
        // Unlike saveAccount, the password is always null here.
        this.accountLiveData.setValue(new WebDavConfig(url, user, null, this.enabled, normalizePath()));
    }

    public void saveAccount(String url, String user, String password) {
        // An empty URL or user emits nothing.
        if (!TextUtils.isEmpty(url) &&
                !TextUtils.isEmpty(user)) {
            WebDavConfig account = getAccount();
            boolean changed = false;
            if (!ObjectUtils.areEqual(account.getUrl(), url) ||
                    !ObjectUtils.areEqual(account.getUser(), user)) {
                changed = true;
            }
            // Keep the stored password when the account is unchanged and none was entered
            if (!changed && (password == null || password.isEmpty())) {
                password = account.getPassword();
            }
            // Example: the same URL and user with an empty password reuse the stored password; a
            // changed user keeps the password as typed.
            this.accountLiveData.setValue(new WebDavConfig(url, user, password, this.enabled, normalizePath()));
        }
    }

    public void setAccount(WebDavConfig config) {
        this.account = config;
        String path;
        if (config != null) {
            // The flag comes from isDigestAuth and later returns as the fourth WebDavConfig
            // argument.
            setEnabled(config.isDigestAuth());
            path = config.getPath();
        } else {
            setEnabled(false);
            path = null;
        }
        setRemotePath(path);
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTab(int tab) {
        this.tabLiveData.setValue(Integer.valueOf(tab));
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
