/*
 * Keeps the global text zoom, a zoom on/off flag and a map of per-host zoom values, reading and
 * writing them through ReaderSettings and SiteRepository. reloadZooms fills the map from stored
 * site configurations. setZoom and removeZoom update the store and the map together, then publish
 * the map through zoomsLiveData. Each change to a zoom value, global or per host, also sets the
 * highlighted flag on the shared OptionFlags instance.
 */
package app.sitesettings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.HostUtils;

import mark.via.common.rx.AutoDisposeViewModel;

public class SiteZoomViewModel extends AutoDisposeViewModel {

    public final SiteRepository store;
    public final ReaderSettings settings;

    public int defaultZoom = 100;
    /**
     * This map is published as is through zoomsLiveData and getSiteZooms, so observers see the
     * same mutable map that this class keeps changing.
     */
    public final HashMap<String, Integer> siteZooms = new HashMap<>();
    public final MutableLiveData<Map<String, Integer>> zoomsLiveData = new MutableLiveData<>();

    public SiteZoomViewModel(SiteRepository store, ReaderSettings settings) {
        this.store = store;
        this.settings = settings;
    }

    public int getTextZoom() {
        return settings.getSelectionEnd();
    }

    public void setTextZoom(int zoom) {
        // Zero and negative values are ignored.
        if (zoom <= 0) {
            return;
        }
        settings.setSelectionEnd(zoom);
        OptionFlags.getInstance().setHighlighted(true);
    }

    public Map<String, Integer> getSiteZooms() {
        return siteZooms;
    }

    public LiveData<Map<String, Integer>> getZoomsLiveData() {
        return zoomsLiveData;
    }

    public boolean isZoomEnabled() {
        return settings.getReadingFlags().isSmartQuotes();
    }

    public void setZoomEnabled(boolean enabled) {
        ReaderOptions flags = settings.getReadingFlags();
        flags.setSmartQuotes(enabled);
        settings.setReadingFlags(flags);
    }

    public void reloadZooms() {
        for (String key : store.getHosts()) {
            SiteConf conf = store.getSiteConf(key);
            // A missing configuration counts as zoom 0. Only hosts with getFlag1 set and a
            // positive zoom enter the map. Reloading adds or overwrites entries but never removes
            // existing ones.
            int zoom = conf == null ? 0 : conf.getTextSizeOrDefault(0);
            if (conf != null && conf.getFlag1() && zoom > 0) {
                siteZooms.put(key, zoom);
            }
        }

        zoomsLiveData.setValue(siteZooms);
    }

    public void setZoom(String site, int zoom) {
        // The host is normalized by HostUtils so that the map and the store share one key; a null
        // or empty result stops the call.
        String key = HostUtils.normalizeHost(site);
        if (key == null || key.isEmpty()) {
            return;
        }

        EditableSiteConf conf = store.getEditable(key);
        conf.setFlag1(true);
        // The zoom value is not range-checked here.
        conf.setTextSize(zoom);
        store.saveSite(key, conf);

        OptionFlags.getInstance().setHighlighted(true);

        siteZooms.put(key, zoom);
        zoomsLiveData.setValue(siteZooms);
    }

    public void removeZoom(String site) {
        String key = HostUtils.normalizeHost(site);
        // Only hosts already in the map are removed, so the map must first be filled by
        // reloadZooms or setZoom.
        if (key == null || key.isEmpty() || !siteZooms.containsKey(key)) {
            return;
        }

        EditableSiteConf conf = store.getEditable(key);
        // Size 0 is the value reloadZooms treats as no zoom. If clearing it leaves the
        // configuration empty, the configuration is deleted instead of saved.
        conf.setTextSize(0);
        if (conf.isEmpty()) {
            store.remove(key);
        } else {
            store.saveSite(key, conf);
        }

        OptionFlags.getInstance().setHighlighted(true);

        siteZooms.remove(key);
        zoomsLiveData.setValue(siteZooms);
    }

}
