/*
 * Keeps CSS selectors keyed by domain: "" holds generic selectors, and "~" plus a domain holds
 * that domain's exceptions. After thaw, selectors sit in editable hash sets. freeze turns them
 * into compact arrays, and all lookups read only those arrays. getHidingCss combines domain,
 * base-domain and generic selectors, removes the matching exceptions, and emits the rest as
 * display:none CSS in groups.
 */
package app.filter.store;

import android.util.Pair;

import app.filter.rule.ElementRule;
import timber.log.Timber;
import app.filter.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ElementHidingStoreImpl implements ElementHidingStore {
  public static final String TAG = "b";

  /**
   * Lookups read only this map. It is empty between thaw and freeze, so getHidingCss returns null
   * in that phase.
   */
  public final Map<String, String[]> frozenRules;
  /**
   * Non-null exactly between thaw and freeze; addRuleForDomain and removeRuleForDomain check it to
   * pick which map to change.
   */
  public Map<String, Set<String>> editableRules;
  public int version;

  public ElementHidingStoreImpl(int version) {
    frozenRules = new HashMap<>();
    editableRules = null;
    this.version = version;
  }

  @Override
  public void freeze() {
    // Calling freeze while already frozen does nothing.
    if (editableRules == null) {
      return;
    }
    for (Map.Entry<String, Set<String>> entry : editableRules.entrySet()) {
      frozenRules.put(entry.getKey(), entry.getValue().toArray(new String[0]));
    }
    editableRules.clear();
    editableRules = null;
    // ruleCount counts domain keys, not selectors.
    Timber.tag(TAG).d("load element filter done, total size: " + ruleCount());
  }

  @Override
  public void thaw() {
    // Calling thaw while already thawed keeps the current editable sets.
    if (editableRules != null) {
      return;
    }
    editableRules = new HashMap<>();
    if (frozenRules.isEmpty()) {
      return;
    }
    for (Map.Entry<String, String[]> entry : frozenRules.entrySet()) {
      editableRules.put(entry.getKey(), new HashSet<>(Arrays.asList(entry.getValue())));
    }
    frozenRules.clear();
  }

  @Override
  public void addRule(ElementRule rule) {
    // Rules carrying option 1 are dropped when the store version is below 105.
    if (rule.hasOption(1) && version < 105) {
      return;
    }
    if (rule.getDomains() == null || rule.getDomains().length == 0) {
      addGenericRule(rule.getSelector());
      return;
    }
    for (String domain : rule.getDomains()) {
      // Domains of one or two characters are skipped ("" adds the generic rule) and the rest of
      // the list is still processed.
      if (domain == null || !domain.isEmpty() && domain.length() <= 2) {
        continue;
      }
      addRuleForDomain(rule.getSelector(), domain);
    }
  }

  @Override
  public void clear() {
    frozenRules.clear();
  }

  @Override
  public String getHidingCss(String url) {
    Set<String> rules = getRuleSet(url);
    if (rules == null || rules.isEmpty()) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    // Selectors are written in comma-separated groups of 100, each closed by one declaration
    // block. With 250 selectors, blocks close at i = 99, 199 and 249, giving three CSS rules of
    // 100, 100 and 50 selectors.
    for (int i = 0, size = rules.size(), counter = 0; i < size; ++i) {
      builder.append(rules.toArray()[i]);
      if (++counter % 100 == 0 || i == size - 1) {
        builder.append("{display:none!important}\n");
      } else {
        builder.append(',');
      }
    }
    return builder.toString();
  }

  @Override
  public void removeRule(ElementRule rule) {
    if (rule.getDomains() == null || rule.getDomains().length == 0) {
      removeGenericRule(rule.getSelector());
      return;
    }
    for (String domain : rule.getDomains()) {
      if (domain == null || !domain.isEmpty() && domain.length() <= 2) {
        break;
      }
      removeRuleForDomain(rule.getSelector(), domain);
    }
  }

  /**
   * If only one side has selectors, that set is returned as is. Otherwise domain selectors come
   * first, then generic ones, and duplicates collapse.
   */
  public final Set<String> getRuleSet(String url) {
    Pair<Set<String>, Set<String>> rules = combineRules(url);
    if (rules == null) {
      return null;
    }
    if (rules.first == null) {
      return rules.second;
    } else if (rules.second == null) {
      return rules.first;
    }
    Set<String> set = new LinkedHashSet<>();
    set.addAll(rules.first);
    set.addAll(rules.second);
    return set;
  }

  public final String[] getFrozenDomainRules(String domain) {
    return frozenRules.get(domain);
  }

  /**
   * The argument is used directly as the map key. When UrlUtils.getBaseDomain returns a different
   * string, that string's selectors and its '~' exceptions also apply. The pair holds specific
   * selectors first and generic second; an empty side becomes null.
   */
  public final Pair<Set<String>, Set<String>> combineRules(String domain) {
    String[] domainRules = getFrozenDomainRules(domain);
    String[] parentRules = null;
    String tmp = UrlUtils.getBaseDomain(domain);
    if (!domain.equals(tmp)) {
      parentRules = getFrozenDomainRules(tmp);
    }
    String[] genericRules = getGenericRules();
    if ((domainRules == null || domainRules.length == 0) &&
        (parentRules == null || parentRules.length == 0) &&
        (genericRules == null || genericRules.length == 0)) {
      // Returns before any exception key is read when there is nothing positive to show.
      return null;
    }
    String[] domainExceptionRules = null;
    String[] parentExceptionRules = null;
    domainExceptionRules = getFrozenDomainRules('~' + domain);
    if (!domain.equals(tmp)) {
      parentExceptionRules = getFrozenDomainRules('~' + tmp);
    }
    Set<String> rules = new HashSet<>();
    Set<String> genericSets = new HashSet<>();
    if (domainRules != null) {
      rules.addAll(Arrays.asList(domainRules));
    }
    if (parentRules != null) {
      rules.addAll(Arrays.asList(parentRules));
    }
    if (genericRules != null) {
      genericSets.addAll(Arrays.asList(genericRules));
    }
    // Exceptions remove selectors from both the specific set and the generic set, so "~a.com" can
    // hide a generic selector for a.com.
    if (domainExceptionRules != null) {
      for (String s : domainExceptionRules) {
        rules.remove(s);
        genericSets.remove(s);
      }
    }
    if (parentExceptionRules != null) {
      for (String s : parentExceptionRules) {
        rules.remove(s);
        genericSets.remove(s);
      }
    }
    if (rules.isEmpty()) {
      rules = null;
    }
    if (genericSets.isEmpty()) {
      genericSets = null;
    }
    // null means nothing is left after exceptions, which getRuleSet and getHidingCss pass on as
    // "no CSS".
    if (rules == null && genericSets == null) {
      return null;
    }
    return new Pair<>(rules, genericSets);
  }

  public final String[] getGenericRules() {
    return getFrozenDomainRules("");
  }

  /**
   * While thawed, the selector goes into the live set. While frozen, the stored array is copied
   * into a set, the selector is added and the array is rebuilt, so adding the same selector twice
   * keeps one copy.
   */
  public final void addRuleForDomain(String selector, String domain) {
    if (selector == null || selector.isEmpty()) {
      return;
    }
    if (domain == null) {
      domain = "";
    }
    Set<String> set;
    if (editableRules != null) {
      set = editableRules.get(domain);
      if (set == null) {
        set = new HashSet<>();
        editableRules.put(domain, set);
      }
    } else {
      String[] rules = frozenRules.get(domain);
      set = new HashSet<>(rules == null ? new ArrayList<>() : Arrays.asList(rules));
    }
    set.add(selector);
    if (editableRules == null) {
      frozenRules.put(domain, set.toArray(new String[0]));
    }
  }

  public final void addGenericRule(String rule) {
    addRuleForDomain(rule, "");
  }

  public final void removeRuleForDomain(String selector, String domain) {
    if (selector == null || selector.isEmpty()) {
      return;
    }
    if (domain == null) {
      domain = "";
    }
    Set<String> set;
    if (editableRules != null) {
      set = editableRules.get(domain);
      if (set == null) {
        return;
      }
    } else {
      String[] rules = frozenRules.get(domain);
      if (rules == null) {
        return;
      }
      set = new HashSet<>(Arrays.asList(rules));
    }
    set.remove(selector);
    // A domain left with no selectors loses its key, so lookups see null rather than an empty
    // array.
    if (set.isEmpty()) {
      if (editableRules != null) {
        editableRules.remove(domain);
      } else {
        frozenRules.remove(domain);
      }
    } else if (editableRules == null) {
      frozenRules.put(domain, set.toArray(new String[0]));
    }
  }

  public final void removeGenericRule(String rule) {
    removeRuleForDomain(rule, "");
  }

  /**
   * Counts frozen domain keys, including "" and "~" keys; selectors per key are not summed.
   */
  public int ruleCount() {
    return frozenRules.size();
  }
}
