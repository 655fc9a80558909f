/*
 * Contract for an element-hiding selector store with freeze/thaw phases and per-URL CSS output.
 */
package app.filter.store;

import app.filter.rule.ElementRule;

public interface ElementHidingStore {
  void freeze();
  void thaw();

  void addRule(ElementRule rule);
  void clear();
  String getHidingCss(String url);
  void removeRule(ElementRule rule);
}
