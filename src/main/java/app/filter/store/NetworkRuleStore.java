/*
 * Contract for a network-rule store with freeze/thaw phases, rule add/remove and URL matching.
 */
package app.filter.store;

import app.filter.rule.NetworkRule;

public interface NetworkRuleStore {
  void freeze();
  void thaw();

  void addRule(NetworkRule rule);
  void clear();
  NetworkRule matchRule(String url, int objectType, String documentUrl);
  void removeRule(NetworkRule rule);
}
