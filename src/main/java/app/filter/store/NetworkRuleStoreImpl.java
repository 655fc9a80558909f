/*
 * Indexes network rules for fast URL matching. Plain "|host^" rules go into a host set, and other
 * rules are stored under one five-character token. The token is taken from the rule's pattern, or
 * from its domain when the pattern is short or missing. Each map key holds only one rule,
 * separately for exception and block rules. thaw moves all indexed rules into a pending set and
 * freeze re-indexes them. matchRule checks the host set first, then scans tokens of the request
 * URL and of the document host. An exception rule that matches wins over any block match.
 */
package app.filter.store;

import app.filter.rule.NetworkRule;
import app.filter.util.UrlUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NetworkRuleStoreImpl implements NetworkRuleStore {
  /**
   * One rule per token key; a rule whose tokens are all taken cannot be stored here.
   */
  public final Map<String, NetworkRule> blockRulesByToken;
  public final Map<String, NetworkRule> exceptionRulesByToken;
  /**
   * Holds rules that have domains and a pattern that is null or at most five characters, keyed by
   * a token of their single domain.
   */
  public final Map<String, NetworkRule> blockRulesByDomain;
  public final Map<String, NetworkRule> exceptionRulesByDomain;
  /**
   * Host set for plain "|host^" rules, checked before any token lookup. thaw leaves it in place,
   * so these rules keep matching while thawed.
   */
  public final Set<String> blockedHosts;
  /**
   * Non-null exactly between thaw and freeze. While it is set, addRule and removeRule only change
   * this queue, and token lookups see empty maps.
   */
  public Set<NetworkRule> pendingRules;

  public NetworkRuleStoreImpl() {
    blockRulesByToken = new HashMap<>();
    exceptionRulesByToken = new HashMap<>();
    blockRulesByDomain = new HashMap<>();
    exceptionRulesByDomain = new HashMap<>();
    blockedHosts = new HashSet<>();
    pendingRules = null;
  }

  @Override
  public void freeze() {
    // An empty queue just ends the thawed phase.
    if (pendingRules == null || pendingRules.isEmpty()) {
      pendingRules = null;
      return;
    }
    for (NetworkRule rule : pendingRules) {
      String token = null;
      if (rule.isException()) {
        // UrlUtils.findUnusedToken receives the pattern and the keys already in use; a non-null
        // result becomes this rule's key.
        token = UrlUtils.findUnusedToken(rule.getPattern(), exceptionRulesByToken.keySet());
        if (token != null) {
          exceptionRulesByToken.put(token, rule);
          continue;
        }
      } else {
        token = UrlUtils.findUnusedToken(rule.getPattern(), blockRulesByToken.keySet());
        if (token != null) {
          blockRulesByToken.put(token, rule);
          continue;
        }
      }
      // With no usable pattern token, the rule falls back to the domain index, which may also
      // leave it out.
      indexRule(rule);
    }
    pendingRules.clear();
    pendingRules = null;
  }

  @Override
  public void thaw() {
    if (pendingRules != null) {
      return;
    }
    // The LinkedHashSet keeps the order exception-token, block-token, exception-domain,
    // block-domain, and freeze re-indexes in that order.
    pendingRules = new LinkedHashSet<>();
    if (!exceptionRulesByToken.isEmpty()) {
      pendingRules.addAll(exceptionRulesByToken.values());
      exceptionRulesByToken.clear();
    }
    if (!blockRulesByToken.isEmpty()) {
      pendingRules.addAll(blockRulesByToken.values());
      blockRulesByToken.clear();
    }
    if (!exceptionRulesByDomain.isEmpty()) {
      pendingRules.addAll(exceptionRulesByDomain.values());
      exceptionRulesByDomain.clear();
    }
    if (!blockRulesByDomain.isEmpty()) {
      pendingRules.addAll(blockRulesByDomain.values());
      blockRulesByDomain.clear();
    }
  }

  public final void indexRule(NetworkRule rule) {
    // Only rules with domains and a pattern that is null or at most five characters are indexed by
    // domain; any other rule is ignored here.
    if (rule.getDomains() == null || rule.getDomains().length == 0 || rule.getPattern() != null && rule.getPattern().length() > 5) {
      return;
    }
    // If an equal rule already sits under any token of the domain, nothing changes. Otherwise the
    // rule takes the first free token; when every token is taken, it is not stored.
    if (rule.getDomains().length == 1) {
      String[] domains = UrlUtils.getTokens(rule.getDomains()[0]);
      if (domains == null || domains.length == 0) {
        return;
      }
      for (String domain : domains) {
        NetworkRule domainRule = rule.isException() ? exceptionRulesByDomain.get(domain) : blockRulesByDomain.get(domain);
        if (domainRule != null && domainRule.equals(rule)) {
          return;
        }
      }
      for (String domain : domains) {
        NetworkRule domainRule;
        if (rule.isException()) {
          domainRule = exceptionRulesByDomain.get(domain);
          if (domainRule != null) {
            continue;
          }
          exceptionRulesByDomain.put(domain, rule);
          return;
        }
        domainRule = blockRulesByDomain.get(domain);
        if (domainRule != null) {
          continue;
        }
        blockRulesByDomain.put(domain, rule);
        return;
      }
      return;
    }
    for (String domain : rule.getDomains()) {
      // A rule with several domains becomes one single-domain rule per domain, keeping the pattern
      // and options: {"a.com","b.com"} is indexed as two rules.
      indexRule(new NetworkRule(rule.getPattern(), new String[] { domain }, rule.getOptions()));
    }
  }

  @Override
  public void clear() {
    blockRulesByToken.clear();
    exceptionRulesByToken.clear();
    exceptionRulesByDomain.clear();
    blockRulesByDomain.clear();
    blockedHosts.clear();
  }

  @Override
  public NetworkRule matchRule(String url, int objectType, String documentUrl) {
    String host = UrlUtils.getHost(url);
    NetworkRule match = null;
    // A host or base-domain hit in blockedHosts produces a synthetic "|host^" block rule. The
    // token scan still runs when exception rules exist, because one of them may override the hit.
    if (blockedHosts.contains(host)) {
      match = new NetworkRule("|" + host + "^");
    }
    if (match == null && host != null) {
      String tmp = UrlUtils.getBaseDomain(host);
      if (!tmp.equals(host) && blockedHosts.contains(tmp)) {
        match = new NetworkRule("|" + tmp + "^");
      }
    }
    if (match != null && exceptionRulesByToken.isEmpty() && exceptionRulesByDomain.isEmpty()) {
      return match;
    }
    String documentHost = UrlUtils.getHost(documentUrl);
    boolean thirdParty = UrlUtils.isThirdParty(host, documentHost);
    int lastPosition = url.indexOf("://");
    if (lastPosition >= 0) {
      lastPosition += 2;
    }
    int count = 0;
    int stopPosition = url.length() - 5;
    // Look up every five-character token of the url after the scheme
    while (true) {
      String token;
      NetworkRule rule;
      // count grows only when a block rule is found under a token, so at most 32 block candidates
      // are checked. A URL shorter than five characters yields no token.
      if (++lastPosition <= stopPosition && count < 32) {
        token = url.substring(lastPosition, lastPosition + 5);
      } else {
        break;
      }
      rule = exceptionRulesByToken.get(token);
      if (rule != null && rule.matches(url, documentHost, objectType, thirdParty)) {
        return rule;
      }
      // Once a block match exists, later tokens are checked only for exception rules.
      if (match != null) {
        continue;
      }
      rule = blockRulesByToken.get(token);
      if (rule != null) {
        count += 1;
        if (!rule.matches(url, documentHost, objectType, thirdParty)) {
          continue;
        }
        match = rule;
        // With no exception rules at all, nothing can override the match, so the scan stops early.
        if (exceptionRulesByToken.isEmpty()) {
          break;
        }
      }
    }
    // The document-host phase needs a host and at least one domain-indexed rule.
    if (documentHost == null || exceptionRulesByDomain.isEmpty() && blockRulesByDomain.isEmpty()) {
      return match;
    }
    // Document host tokens start at index 0, since a host has no scheme to skip.
    lastPosition = -1;
    count = 0;
    stopPosition = documentHost.length() - 5;
    // Same lookup over the tokens of the document host
    while (true) {
      String token;
      NetworkRule rule;
      if (++lastPosition <= stopPosition && count < 32) {
        token = documentHost.substring(lastPosition, lastPosition + 5);
      } else {
        break;
      }
      rule = exceptionRulesByDomain.get(token);
      if (rule != null && rule.matches(url, documentHost, objectType, thirdParty)) {
        return rule;
      }
      if (match != null) {
        continue;
      }
      rule = blockRulesByDomain.get(token);
      if (rule != null) {
        count += 1;
        if (!rule.matches(url, documentHost, objectType, thirdParty)) {
          continue;
        }
        match = rule;
        if (exceptionRulesByDomain.isEmpty()) {
          break;
        }
      }
    }
    return match;
  }

  @Override
  public void removeRule(NetworkRule rule) {
    String token = null;
    // Host-shaped rules live only in blockedHosts, so removing them never touches the queue or the
    // maps.
    String hostKey = hostKeyOf(rule);
    if (hostKey != null) {
      blockedHosts.remove(hostKey);
      return;
    }
    if (pendingRules != null) {
      pendingRules.remove(rule);
      return;
    }
    // Finds the token under which an equal rule is stored and removes only that key. A pattern
    // without tokens is looked up in the domain index instead.
    String[] tokens = UrlUtils.getTokens(rule.getPattern());
    if (tokens == null || tokens.length == 0) {
      unindexRule(rule);
      return;
    }
    NetworkRule indexedRule = null;
    for (int i = 0; i < tokens.length; ++i) {
      token = tokens[i];
      indexedRule = rule.isException() ? exceptionRulesByToken.get(token) : blockRulesByToken.get(token);
      if (indexedRule != null && indexedRule.equals(rule)) {
        break;
      }
      indexedRule = null;
    }
    if (indexedRule != null) {
      if (rule.isException()) {
        exceptionRulesByToken.remove(token);
      } else {
        blockRulesByToken.remove(token);
      }
    }
  }

  @Override
  public void addRule(NetworkRule rule) {
    // Host-shaped rules go to blockedHosts even while thawed, so they are never queued.
    String hostKey = hostKeyOf(rule);
    if (hostKey != null) {
      blockedHosts.add(hostKey);
      return;
    }
    if (pendingRules != null) {
      pendingRules.add(rule);
      return;
    }
    String[] tokens = UrlUtils.getTokens(rule.getPattern());
    if (tokens == null || tokens.length == 0) {
      indexRule(rule);
      return;
    }
    // An equal rule under any of the pattern's tokens means it is already stored.
    for (String token : tokens) {
      NetworkRule indexedRule = rule.isException() ? exceptionRulesByToken.get(token) : blockRulesByToken.get(token);
      if (indexedRule != null && indexedRule.equals(rule)) {
        return;
      }
    }
    // The rule is stored under the first token that is still free. When every token is taken, the
    // rule is not stored.
    for (String token : tokens) {
      NetworkRule indexedRule;
      if (rule.isException()) {
        indexedRule = exceptionRulesByToken.get(token);
        if (indexedRule == null) {
          exceptionRulesByToken.put(token, rule);
          return;
        }
      } else {
        indexedRule = blockRulesByToken.get(token);
        if (indexedRule == null) {
          blockRulesByToken.put(token, rule);
          return;
        }
      }
    }
  }

  // Returns the host of a plain "|host^" rule without options or domains, otherwise null
  public final String hostKeyOf(NetworkRule rule) {
    String host = null;
    if (rule.getOptions() != 0 || rule.getDomains() != null || rule.getPattern() == null || rule.getPattern().length() < 3) {
      return null;
    }
    String realRule = rule.getPattern();
    int l = realRule.length();
    char first = realRule.charAt(0);
    char last = realRule.charAt(l - 1);
    char c = realRule.charAt(1);
    char second = realRule.charAt(l - 2);
    // "|ads.example.com^" gives "ads.example.com". "|localhost^" has no dot and gives null.
    // "|a..b^" and "|.a.b^" fail on the dot checks.
    if (first != '|' || last != '^' || c == '.' || second == '.') {
      return null;
    }
    int lastDotPos = -1;
    int i = 1;
    int j = l - 1;
    for (; i < j; ++i) {
      c = realRule.charAt(i);
      if (c == '.') {
        if (lastDotPos == i - 1) {
          return null;
        }
        lastDotPos = i;
      } else {
        // Letters, digits and '-' are the only characters accepted besides dots.
        if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-') {
          continue;
        }
        return null;
      }
    }
    if (lastDotPos >= 0) {
      host = realRule.substring(1, l - 1);
    }
    return host;
  }

  /**
   * Mirrors indexRule: a rule is removed only from the domain token where an equal rule is found,
   * and multi-domain rules are split the same way first.
   */
  public final void unindexRule(NetworkRule rule) {
    if (rule.getDomains() == null || rule.getDomains().length == 0 || rule.getPattern() != null && rule.getPattern().length() > 5) {
      return;
    }
    if (rule.getDomains().length == 1) {
      String[] domains = UrlUtils.getTokens(rule.getDomains()[0]);
      if (domains == null || domains.length == 0) {
        return;
      }
      for (String domain : domains) {
        NetworkRule domainRule = rule.isException() ? exceptionRulesByDomain.get(domain) : blockRulesByDomain.get(domain);
        if (domainRule != null && domainRule.equals(rule)) {
          if (rule.isException()) {
            exceptionRulesByDomain.remove(domain);
          } else {
            blockRulesByDomain.remove(domain);
          }
          return;
        }
      }
      return;
    }
    for (String domain : rule.getDomains()) {
      unindexRule(new NetworkRule(rule.getPattern(), new String[] { domain }, rule.getOptions()));
    }
  }
}
