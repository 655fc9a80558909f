package app.site.config.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.core.data.main.SqliteMainDao;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.SiteConfs;

/**
 * Per-host site settings (SiteConf), read from the site_confs table once and then served from
 * memory; every change is written through to the table.
 */
public class SiteRepository {
    public final SqliteMainDao dao;
    public Map<String, SiteConf> confs;

    public SiteRepository(SqliteMainDao dao) {
        this.dao = dao;
    }

    /**
     * Loads the table on first use, then returns the live cached map, not a copy; changes made to
     * it bypass the table.
     */
    public final synchronized Map<String, SiteConf> confs() {
        if (confs == null) {
            confs = dao.loadAll();
        }
        return confs;
    }

    /**
     * The stored conf of exactly this host, or null when it has none.
     */
    public synchronized SiteConf getSiteConf(String host) {
        if (host == null) {
            return null;
        }
        return confs().get(host);
    }

    /**
     * A copy to change and hand back to saveSite; a host with nothing stored gets an empty conf.
     */
    public synchronized EditableSiteConf getEditable(String host) {
        SiteConf conf = getSiteConf(host);
        return conf == null ? new EditableSiteConf() : SiteConfs.copy(conf);
    }

    public synchronized boolean saveSite(String host, SiteConf conf) {
        if (host == null || conf == null) {
            return false;
        }
        // A copy is cached so later changes to the caller's conf don't reach the cache.
        SiteConf copy = SiteConfs.copy(conf);
        // The cache is updated before the table and stays updated even when the write returns
        // false.
        confs().put(host, copy);
        return dao.save(host, copy);
    }

    public synchronized boolean remove(String host) {
        // A host missing from the cache is not deleted from the table.
        if (host == null || confs().remove(host) == null) {
            return false;
        }
        return dao.delete(host);
    }

    /**
     * Hosts with a stored conf, in alphabetical order.
     */
    public synchronized List<String> getHosts() {
        List<String> hosts = new ArrayList<>(confs().keySet());
        Collections.sort(hosts);
        return hosts;
    }

    public synchronized Map<String, SiteConf> getAll() {
        // A new map, but the SiteConf values in it are the cached ones.
        return new HashMap<>(confs());
    }

    /**
     * Adds or replaces the hosts of the map (entries without a conf are skipped); other hosts stay.
     */
    public synchronized boolean saveAll(Map<String, SiteConf> map) {
        for (Map.Entry<String, SiteConf> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                confs().put(entry.getKey(), entry.getValue());
            }
        }
        // The whole map, as given, goes to the table.
        return dao.saveAll(map);
    }
}
