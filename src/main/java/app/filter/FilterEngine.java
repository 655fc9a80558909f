/*
 * Wraps a FilterCore and passes most calls straight to it, so all filter state lives in that core.
 * The static create method builds the core from a Context source, a custom-filter file source and
 * an asset source. On top of the core it adds a few things. It drops empty custom filters and
 * filters that start with '!'. It exports and imports custom filters and subscription URLs as
 * JSON, reloading once when an import changed something. It turns rule matches into block
 * decisions, where a matched exception rule means "do not block". It also provides shared
 * empty-text and GIF responses.
 */
package app.filter;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.filter.rule.core.CoreFilterEngine;
import app.filter.rule.core.FilterCore;
import app.filter.rule.core.asset.AssetFilterSource;
import app.filter.rule.core.context.ContextFilterSource;
import app.filter.rule.core.file.FileFilterSource;
import app.filter.rule.NetworkRule;
import app.filter.model.Subscription;
import timber.log.Timber;
import app.filter.util.UrlUtils;
import app.flags.ReaderSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FilterEngine {
  public static final String TAG = "a";
  public static final WebResourceResponse EMPTY_RESPONSE = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
  /**
   * The GIF bytes are decoded once, at class load, from the embedded Base64 string using default
   * decoder flags (0).
   */
  public static final WebResourceResponse GIF_RESPONSE = new WebResourceResponse("image/gif", "UTF-8", new ByteArrayInputStream(Base64.decode("R0lGODlhAQABAID/AMDAwAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", 0)));

  /**
   * Only state this wrapper holds; every query and change goes through it.
   */
  public final FilterCore elementStore;

  public FilterEngine(FilterCore elementStore) {
    this.elementStore = elementStore;
  }

  /**
   * reloadOnInit, updateSubscriptionsPeriod and settings are passed unchanged to CoreFilterEngine,
   * which decides how they are used.
   */
  public static FilterEngine create(Context context, String customFilterPath,
                                    String subscribedFilterPath, boolean reloadOnInit,
                                    int updateSubscriptionsPeriod, ReaderSettings settings) {
    FilterCore elementStore = new CoreFilterEngine(
        new ContextFilterSource(context),
        new FileFilterSource(customFilterPath),
        new AssetFilterSource(subscribedFilterPath),
        reloadOnInit,
        updateSubscriptionsPeriod,
        settings);
    return new FilterEngine(elementStore);
  }

  public void addCustomFilter(String filter) {
    // A leading '!' marks the line as a comment, so it never reaches the core; null and empty
    // input are ignored the same way.
    if (filter == null || filter.isEmpty() || filter.charAt(0) == '!') {
      return;
    }
    elementStore.addCustomFilter(filter);
  }

  public boolean hasElementHiding(String url) {
    // True whenever the core returns a non-null result for the URL.
    return elementStore.getElementHidingRules(url) != null;
  }

  /**
   * A negative length means no limit. Otherwise custom filters longer than length are left out:
   * with length 1000, a 1500-character custom text gives JSON without a "custom" key. Exceptions
   * are printed and the JSON built so far is returned.
   */
  public JSONObject toJson(int length) {
    JSONObject json = new JSONObject();
    try {
      String filter = elementStore.getCustomFilters();
      if (!TextUtils.isEmpty(filter) && (length < 0 || filter.length() <= length)) {
        json.put("custom", filter);
      }
      List<Subscription> subscriptions = elementStore.getSubscriptions();
      if (!subscriptions.isEmpty()) {
        StringBuilder builder = new StringBuilder();
        for (Subscription s : subscriptions) {
          if (s.getUrl() == null || s.getUrl().isEmpty()) {
            continue;
          }
          // Only the URL is copied into a fresh Subscription, so no other field of s reaches the
          // output. Entries without a URL are skipped, and each kept entry ends with "\n".
          Subscription tmp = new Subscription(s.getUrl());
          builder.append(tmp.serialize()).append("\n");
        }
        json.put("subscribed", builder.toString());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return json;
  }

  public String getCustomFilterPath() {
    return elementStore.getCustomFilterPath();
  }

  public String getStyleRules(String url) {
    return elementStore.getStyleRules(url);
  }

  public List<Subscription> getSubscriptions() {
    return elementStore.getSubscriptions();
  }

  public boolean isEnabled() {
    return elementStore.isEnabled();
  }

  /**
   * Returns true only if the custom filters or the subscriptions changed, and then reloads all
   * filters once. The try covers both steps, so a change applied before an exception still counts
   * and still triggers the reload.
   */
  public boolean loadFromJson(String content) {
    if (TextUtils.isEmpty(content)) {
      return false;
    }
    int changeCount = 0;
    try {
      JSONObject json = new JSONObject(content);
      // isNull is true both for a missing key and for an explicit JSON null.
      if (!json.isNull("custom") && elementStore.setCustomFilters(json.optString("custom"))) {
        changeCount += 1;
      }
      if (!json.isNull("subscribed")) {
        List<Subscription> subscriptions = new ArrayList<>();
        // String.split drops trailing empty strings, so the final "\n" written by toJson adds no
        // empty item. Lines that Subscription.parse rejects (null) are dropped.
        String[] array = json.optString("subscribed").split("\n");
        for (String item : array) {
          Subscription s = Subscription.parse(item);
          if (s != null) {
            subscriptions.add(s);
          }
        }
        if (elementStore.restoreSubscriptions(subscriptions)) {
          changeCount += 1;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (changeCount > 0) {
      reloadAllFilters();
    }
    return changeCount > 0;
  }

  public void reloadAllFilters() {
    // elapsedRealtime is monotonic, so the logged cost is not affected by wall-clock changes.
    long time = SystemClock.elapsedRealtime();
    elementStore.loadAllFilters();
    time = SystemClock.elapsedRealtime() - time;
    Timber.tag(TAG).d("load all filters done, cost: " + time + "ms");
  }

  public NetworkRule findRequestMatch(WebResourceRequest request, String documentUrl) {
    return elementStore.findRequestMatch(request, documentUrl);
  }

  public NetworkRule findMatch(String url, int objectTypes, String documentUrl) {
    return elementStore.findMatch(url, objectTypes, documentUrl);
  }

  public NetworkRule findUrlMatch(String url, String documentUrl) {
    return elementStore.findUrlMatch(url, documentUrl);
  }

  public void removeCustomFilter(String filter) {
    if (filter == null || filter.isEmpty() || filter.charAt(0) == '!') {
      return;
    }
    elementStore.removeCustomFilter(filter);
  }

  public void updateSubscriptions(List<Subscription> subscriptions) {
    // Reloads only when the core reports a change. Unlike reloadAllFilters, this path writes no
    // timing log.
    if (elementStore.updateSubscriptions(subscriptions)) {
      elementStore.loadAllFilters();
    }
  }

  public void setEnabled(boolean enabled) {
    if (elementStore.setEnabled(enabled)) {
      elementStore.loadAllFilters();
    }
  }

  public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
    NetworkRule rule = findRequestMatch(request, pageUrl);
    // No match, or a match against an exception rule, both mean the request is allowed.
    return rule != null && !rule.isException();
  }

  public boolean shouldBlockUrl(String resourceUrl, String pageUrl) {
    NetworkRule rule = findUrlMatch(resourceUrl, pageUrl);
    return rule != null && !rule.isException();
  }

  public boolean shouldBlockResource(String resourceUrl, String pageUrl) {
    // A null URL skips the UrlUtils lookup and uses type 0.
    int objectType = 0;
    if (resourceUrl != null) {
      objectType = UrlUtils.getObjectType(resourceUrl, pageUrl);
    }
    // Flag 0x1000 is always ORed into the object type given to the core.
    NetworkRule rule = findMatch(resourceUrl, objectType | 0x1000, pageUrl);
    return rule != null && !rule.isException();
  }
}
