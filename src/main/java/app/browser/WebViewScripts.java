/*
 * Builds JavaScript for a WebView by filling placeholders in fixed templates. One script fires a
 * synthetic context menu at a relative point. The other two report download links and login forms
 * through a page bridge object, tagging each message with the given secret.
 */
package app.browser;

import android.content.Context;

import java.util.Locale;

public class WebViewScripts {
    /**
     * Coordinates are fractions of the viewport, clamped to 0..1 and formatted to two decimals in
     * Locale.ROOT so a comma-decimal locale cannot break the number. For example, 0.5 and 0.25
     * target the point halfway across and a quarter down the visual viewport, or the window size
     * when there is no visual viewport.
     */
    public static String getContextMenuScript(Context context, float relativeX, float relativeY) {
        return "javascript:(function(){var a=__RX__,c=__RY__;a=Math.max(0,Math.min(1,a));c=Math.max(0,Math.min(1,c));if(window.visualViewport){var b=window.visualViewport;a=b.offsetLeft+a*b.width;b=b.offsetTop+c*b.height}else a*=window.innerWidth,b=c*window.innerHeight;c=document.elementFromPoint(a,b)||document;a=new MouseEvent(\"contextmenu\",{bubbles:!0,cancelable:!1,view:window,button:2,buttons:0,clientX:a,clientY:b});c.dispatchEvent(a)})();"
            .replace("__RX__", String.format(Locale.ROOT, "%.2f", Float.valueOf(relativeX)))
            .replace("__RY__", String.format(Locale.ROOT, "%.2f", Float.valueOf(relativeY)));
    }

    /**
     * A global flag prevents a second installation. Anchors that have a download attribute get a
     * click handler at load, and so does any anchor later made through a wrapped
     * document.createElement. Each click posts action 104 with the href and attribute value,
     * unless the attribute is missing, reads "undefined" or "null", or the href is empty or longer
     * than 1048576 characters.
     */
    public static String getDownloadHookScript(Context context, String secret) {
        return "(function(){let n=\"via-dl1\";if(!window[n]){window[n]=!0;(function(){\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",function(){e()}):e();(function(){const n=document.createElement;document.createElement=function(e,o){if(\"string\"!=typeof e)return n.call(document,e,o);const c=o?n.call(document,e,o):n.call(document,e);\"a\"===e.toLowerCase()&&t(c);return c}})()})()}function t(n){n&&n.addEventListener(\"click\",function(){const t=n.getAttribute(\"download\");if(null==t||\"undefined\"==t||\"null\"==t)return;const e=n.href;if(e&&!(e.length>1048576))try{window.via.postMessage(\"__SECRET__\",JSON.stringify({action:104,url:e,name:t}))}catch(n){}})}function e(){const n=document.querySelectorAll(\"a[download]\");for(let e=0;e<n.length;e++)t(n[e])}})();"
                .replace("__SECRET__", secret);
    }

    /**
     * A page with a password field reports it to the native bridge as action 107 with its url;
     * a login form sent from it reports again with the username and password typed.
     */
    public static String getLoginScript(Context context, String secret) {
        // A global flag prevents double registration. The submit listener runs in the capture
        // phase and takes the form's first text, email or untyped input as the username, sending
        // an empty string if there is none. Forms with an empty password send nothing.
        return ("(function(){if(window[\"via-pw1\"])return;window[\"via-pw1\"]=1;function s(m){m.action=107;m.url=location.href;try{window.via.postMessage(\"__SECRET__\",JSON.stringify(m))}catch(e){}}"
                + "function f(){if(!document.querySelector(\"input[type=password]\"))return;s({});document.addEventListener(\"submit\",function(e){var p=e.target.querySelector(\"input[type=password]\");if(!p||!p.value)return;"
                + "var n=e.target.querySelector(\"input[type=text],input[type=email],input:not([type])\");s({username:n?n.value:\"\",password:p.value})},!0)}"
                + "\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",f):f()})();")
                .replace("__SECRET__", secret);
    }

    /**
     * Returns null, not an empty script.
     */
    public static String getEmptyScript(Context context) {
        return null;
    }
}
