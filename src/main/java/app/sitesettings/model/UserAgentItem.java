package app.sitesettings.model;

import app.storage.sync.SearchEngine;

/**
 * A host with its own user agent: the chosen entry's id, name and agent text, plus the custom
 * agent text stored for the host. Items are equal when their hosts are, and sort by host.
 */
public class UserAgentItem implements Comparable<UserAgentItem> {
    public final String host;
    public int id;
    public String name;
    public String userAgent;
    public String customAgent;

    public UserAgentItem(String host) {
        // -1000 is the no-choice id, the same one UserAgentResolver gives for choice 0.
        this(host, -1000, null, null);
    }

    public UserAgentItem(String host, int id, String name, String userAgent) {
        this.host = host;
        this.id = id;
        this.name = name;
        this.userAgent = userAgent;
    }

    public static UserAgentItem create(String host, SearchEngine engine) {
        return new UserAgentItem(host, engine.getId(), engine.getName(), engine.getValue());
    }

    public String getHost() {
        return host;
    }

    /**
     * The chosen entry; its value is the host's custom agent text when there is one.
     */
    public SearchEngine getEngine() {
        // A new entry on every call; changing it does not change this item.
        return SearchEngine.create(id, name, customAgent != null ? customAgent : userAgent);
    }

    public String getLabel() {
        return name;
    }

    public String getCustomAgent() {
        return customAgent;
    }

    public void setCustomAgent(String customAgent) {
        this.customAgent = customAgent;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the host alone, so changing id, name or agents keeps the item's place in
        // sets and maps.
        return o instanceof UserAgentItem && host != null && host.equals(((UserAgentItem) o).host);
    }

    @Override
    public int hashCode() {
        return host != null ? host.hashCode() : 0;
    }

    @Override
    public int compareTo(UserAgentItem other) {
        // A null host sorts like the empty string, first.
        String a = host != null ? host : "";
        String b = other.host != null ? other.host : "";
        return a.compareTo(b);
    }
}
