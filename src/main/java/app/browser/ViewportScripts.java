package app.browser;

import android.content.Context;

/**
 * Builds JavaScript that adjusts the page's viewport meta tag. viewportScript runs at once and
 * again on load: it removes other viewport tags, keeps or creates one, and sets width to the
 * larger of the given width and the page's first measured width, stored in data-width so later
 * runs reuse it. With 980 and an inner width of 400, content becomes "width=980, user-scalable=1".
 * viewportResetScript keeps only width, initial-scale and minimum-scale entries, so
 * "width=device-width, maximum-scale=1" becomes "width=device-width".
 */
public class ViewportScripts {
   public static String viewportScript(Context context, int windowWidth) {
      String script = "(function(){function e(){var b=document.getElementsByTagName(\"head\")[0];if(null!=b){var f=__WIDTH__,a=document.createElement(\"meta\");a.setAttribute(\"name\",\"viewport\");document.querySelectorAll('meta[name=\"viewport\"]').forEach(function(c){c.hasAttribute(\"data-width\")?a=c:c.remove()});var d=window.innerWidth;a.hasAttribute(\"data-width\")&&(d=a.getAttribute(\"data-width\"));a.setAttribute(\"content\",\"width=\"+Math.max(f,d)+\", user-scalable=1\");a.setAttribute(\"data-width\",d);b.appendChild(a)}}e();window.addEventListener(\"load\",\nfunction(b){e()})})();";
      return script.replace("__WIDTH__", String.valueOf(windowWidth));
   }

   public static String viewportResetScript(Context context) {
      return "(function(){var b=document.querySelector(\"meta[name=viewport]\");if(b){for(var d=b.getAttribute(\"content\").split(\",\"),e=[],c=0;c<d.length;c++){var a=d[c].trim();(a.startsWith(\"width\")||a.startsWith(\"initial-scale\")||a.startsWith(\"minimum-scale\"))&&e.push(a)}b.setAttribute(\"content\",e.join(\",\").trim())}})();";
   }
}
