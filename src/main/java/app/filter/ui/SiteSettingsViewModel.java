package app.filter.ui;

import androidx.lifecycle.LiveData;

import c.k.n_2;

import app.ui2.SingleEventLiveData;
import app.rx.bind.Observables;
import app.browser.SettingsHolder;

import g.b.a.a.d.b_2;
import g.b.a.b.r;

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

import o.a.a;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSettingsViewModel extends AutoDisposeViewModel {
    public String url = null;
    public final n_2<Integer> tabIndexData = new n_2<>();
    public LiveData<Integer> tabIndex = tabIndexData;
    public final n_2<List<ScriptMeta>> sitesData = new n_2<>();
    public LiveData<List<ScriptMeta>> sites = sitesData;
    public final n_2<ScriptMeta> selectedSiteData = new n_2<>();
    public LiveData<ScriptMeta> selectedSite = selectedSiteData;
    public final SingleEventLiveData<DialogBuilder.ListItem> actionData = new SingleEventLiveData<>();
    public LiveData<DialogBuilder.ListItem> action = actionData;
    public final n_2<Boolean> enabledData = new n_2<>();
    public LiveData<Boolean> enabled = enabledData;
    public final n_2<Map<String, List<String>>> permissionsData = new n_2<>();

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
        permissionsData.m(permissions);
    }

    public void setSelectedSite(ScriptMeta site) {
        selectedSiteData.m(site);
    }

    public void setTabIndex(int index) {
        tabIndexData.m(index);
    }

    /**
     * Updates the object in memory before the store, so a list built from the same objects shows
     * the new state.
     */
    public void setSiteEnabled(ScriptMeta meta, boolean isEnabled) {
        if (meta == null) {
            return;
        }
        meta.setEnabled(isEnabled);
        repository.setScriptEnabled(meta.getId(), meta.isEnabled());
    }

    public void setUrl(String newUrl) {
        url = newUrl;
        loadSitesAsync(newUrl);
    }

    /**
     * Also sets enabledData, which SitePermissionFragment uses to update the selected row's
     * checkbox.
     */
    public void toggleSelectedSite() {
        ScriptMeta selected = selectedSite.e();
        if (selected == null) {
            return;
        }
        selected.setEnabled(!selected.isEnabled());
        enabledData.m(selected.isEnabled());
        repository.setScriptEnabled(selected.getId(),
                selected.isEnabled());
    }

    public boolean addDomainPermission() {
        int siteId = getSelectedSiteId();
        // An id of 0 means no script is selected.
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
        // Both stored lists are merged into one list and the result is saved as the excludes. An
        // existing identical pattern counts as success without a write.
        List<String> matchList = JsonUtils.parseJsonArrays(matchInfo.getExcludeMatches(), matchInfo.getExcludes());
        if (matchList.contains(pattern)) {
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
        return selectedSite.e() == null ? 0 : selectedSite.e().getId();
    }

    public String getSelectedDomain() {
        return repository.getSettingValue(getSelectedSiteId());
    }

    public List<String> getSelectedDomainPermissions() {
        String key = repository.getSettingValue(getSelectedSiteId());
        if (key == null) {
            return null;
        }
        // Returns null until parsePermissions has posted a map, or when the selected script has no
        // setting key.
        Map<String, List<String>> map = permissionsData.e();
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public ScriptMeta getSelectedSite() {
        return selectedSite.e();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Results are posted from the subscribing thread and disposed together with the view model.
     */
    public void loadSitesAsync(String domain) {
        r.g(() -> querySites(domain))
                .m(Observables.fromPublisher(this))
                .a(sitesData::m, e -> a.d(e));
    }

    /**
     * Parsed on a worker thread. Malformed JSON or a non-array value fails the whole parse, which
     * is logged, and the previous map is kept.
     */
    public void parsePermissions(String json) {
        // Maps each key to its sorted, non-empty list of values
        r.g(() -> {
                    HashMap map = new HashMap<>();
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
                        // Keys with empty arrays are left out, so every list in the map has at
                        // least one entry.
                        if (list.isEmpty()) {
                            continue;
                        }
                        Collections.sort(list);
                        map.put(key, list);
                    }
                    return map;
                })
                .l(g.b.a.i.a.b())
                .j(b_2.b())
                .m(Observables.fromPublisher(this))
                .a(permissions -> postPermissions(permissions), e -> a.j(e));
    }

    public void postAction(DialogBuilder.ListItem action) {
        actionData.m(action);
    }
}
