/*
 * Holds the state shared by the site settings dialog and its pages: the page URL, the current tab,
 * the scripts found for the URL, the selected script, one-off actions, the enabled flag and a
 * parsed permissions map. Most of this state is exposed twice, as a mutable field written here and
 * a read-only LiveData alias that the fragments observe. Loading and parsing go through RxJava
 * into LiveData, while enable toggles and domain exclusions are written to the script store taken
 * from SettingsHolder.
 */
package app.filter.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.ui2.SingleEventLiveData;
import app.rx.bind.Observables;
import app.browser.SettingsHolder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.net.util.JsonUtils;
import app.script.store.ExtendedScriptStore;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;
import app.dialog.DialogBuilder;
import app.browser.url.UrlHelper;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSettingsViewModel extends AutoDisposeViewModel {
    /**
     * Null until setUrl; addDomainPermission and the dialog title read it.
     */
    public String url = null;
    public final MutableLiveData<Integer> tabIndexData = new MutableLiveData<>();
    public LiveData<Integer> tabIndex = tabIndexData;
    public final MutableLiveData<List<ScriptMeta>> sitesData = new MutableLiveData<>();
    public LiveData<List<ScriptMeta>> sites = sitesData;
    public final MutableLiveData<ScriptMeta> selectedSiteData = new MutableLiveData<>();
    public LiveData<ScriptMeta> selectedSite = selectedSiteData;
    public final SingleEventLiveData<DialogBuilder.ListItem> actionData = new SingleEventLiveData<>();
    public LiveData<DialogBuilder.ListItem> action = actionData;
    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public LiveData<Boolean> enabled = enabledData;
    public final MutableLiveData<Map<String, List<String>>> permissionsData = new MutableLiveData<>();

    public final ExtendedScriptStore repository = SettingsHolder.getPreferences().getScriptStore();

    /**
     * A null result from the store becomes an empty list, so observers can call isEmpty without a
     * null check.
     */
    private List querySites(String url) {
        List<ScriptMeta> scriptMetas = repository.getScriptsByName(url);
        return scriptMetas == null ? new ArrayList<>() : scriptMetas;
    }

    private void postPermissions(HashMap permissions) {
        permissionsData.setValue(permissions);
    }

    public void setSelectedSite(ScriptMeta site) {
        selectedSiteData.setValue(site);
    }

    public void setTabIndex(int index) {
        tabIndexData.setValue(index);
    }

    public void setSiteEnabled(ScriptMeta meta, boolean isEnabled) {
        if (meta == null) {
            return;
        }
        meta.setEnabled(isEnabled);
        // The object is changed first and the store is then written from it, so the visible row
        // and the store agree.
        repository.setScriptEnabled(meta.getId(), meta.isEnabled());
    }

    public void setUrl(String newUrl) {
        url = newUrl;
        loadSitesAsync(newUrl);
    }

    public void toggleSelectedSite() {
        ScriptMeta selected = selectedSite.getValue();
        if (selected == null) {
            return;
        }
        selected.setEnabled(!selected.isEnabled());
        // Publishing the new state lets SitePermissionFragment mark the matching row before the
        // store is written.
        enabledData.setValue(selected.isEnabled());
        repository.setScriptEnabled(selected.getId(),
                selected.isEnabled());
    }

    public boolean addDomainPermission() {
        int siteId = getSelectedSiteId();
        // No selection gives id 0, so this also returns false when nothing is selected.
        if (siteId <= 0) {
            return false;
        }
        if (!UrlHelper.instance.isWebUrl(url)) {
            return false;
        }
        int hostIdx = url.indexOf("://");
        if (hostIdx < 0) {
            return false;
        }
        hostIdx += 3;
        String hostname = UrlHelper.instance.getHostname(url);
        if (hostname == null || hostname.isEmpty()) {
            return false;
        }
        // Pattern covering every path on the page's host
        String pattern = url.substring(0, hostIdx) + hostname + "/*";
        ScriptMatchConfig matchInfo = repository.getScriptOverrides(siteId);
        if (matchInfo == null) {
            matchInfo = new ScriptMatchConfig();
        }
        // Exclude matches and excludes are read into one list, and the combined list is written
        // back as excludes only.
        List<String> matchList = JsonUtils.parseJsonArrays(matchInfo.getExcludeMatches(), matchInfo.getExcludes());
        if (matchList.contains(pattern)) {
            // An existing pattern counts as success without a write.
            return true;
        }
        matchList.add(pattern);
        matchInfo.setExcludes(JsonUtils.listToJsonArray(matchList));
        return repository.updateUserOverrides(siteId, matchInfo);
    }

    public LiveData<Map<String, List<String>>> getPermissions() {
        return permissionsData;
    }

    public int getSelectedSiteId() {
        return selectedSite.getValue() == null ? 0 : selectedSite.getValue().getId();
    }

    public String getSelectedDomain() {
        // The lookup uses id 0 when nothing is selected.
        return repository.getSettingValue(getSelectedSiteId());
    }

    public List<String> getSelectedDomainPermissions() {
        String key = repository.getSettingValue(getSelectedSiteId());
        // Returns null when no key is stored for the selection or the permissions are not parsed
        // yet; map.get also gives null for a key that is absent.
        if (key == null) {
            return null;
        }
        Map<String, List<String>> map = permissionsData.getValue();
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public ScriptMeta getSelectedSite() {
        return selectedSite.getValue();
    }

    public String getUrl() {
        return url;
    }

    public void loadSitesAsync(String domain) {
        // The query result replaces the site list; an error is only logged and leaves the previous
        // list in place.
        Single.fromCallable(() -> querySites(domain))
                .to(Observables.fromPublisher(this))
                .subscribe(sitesData::setValue, e -> Timber.e(e));
    }

    /**
     * Parsing runs on an io thread and the map is set on the main thread, as LiveData.setValue
     * requires.
     */
    public void parsePermissions(String json) {
        // Maps each key to its sorted, non-empty list of values
        Single.fromCallable(() -> {
                    HashMap map = new HashMap<>();
                    // Malformed JSON or a value that is not an array fails the whole parse; the
                    // error is logged and the previous map stays.
                    JSONObject root = new JSONObject(json);
                    Iterator<String> keys = root.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        List list = new ArrayList<>();
                        JSONArray values = root.getJSONArray(key);
                        int length = values.length();
                        for (int i = 0; i < length; i++) {
                            list.add(values.getString(i));
                        }
                        if (list.isEmpty()) {
                            continue;
                        }
                        // For example {"b":["y","x"],"c":[]} yields b mapped to [x, y], while c is
                        // skipped.
                        Collections.sort(list);
                        map.put(key, list);
                    }
                    return map;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(permissions -> postPermissions(permissions), e -> Timber.w(e));
    }

    public void postAction(DialogBuilder.ListItem action) {
        // SiteSettingsFragment observes this value and dispatches on the item's index.
        actionData.setValue(action);
    }
}
