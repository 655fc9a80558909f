package app.filter.rule;

/**
 * An element hiding rule: a CSS selector and the domains it is limited to (null for every
 * site). A domain "~d" marks an exception (#@#) for d. Option 1: the selector needs :has(), which
 * WebView supports from version 105.
 */
public class ElementRule {
    public static final int OPTION_HAS = 1;

    public final String selector;
    /**
     * Null means every site. An entry "" is the generic key, added by UrlUtils.parseFilter beside
     * rules that only have "~" entries.
     */
    public final String[] domains;
    public final int options;

    public ElementRule(String selector, String[] domains, int options) {
        this.selector = selector;
        this.domains = domains;
        this.options = options;
    }

    public String getSelector() {
        return selector;
    }

    public String[] getDomains() {
        return domains;
    }

    /**
     * True when any bit of option is set.
     */
    public boolean hasOption(int option) {
        return (options & option) != 0;
    }
}
