/*
 * Builds a self-invoking page script that reports load progress to the host. It posts action 101
 * with runAt 1 once document.head exists, 2 at DOMContentLoaded and 4 at load. Each message
 * carries the given secret and view, sent through webkit message handlers or window.via.
 */
package app.browser.url;

public final class BridgeScript {
public static final BridgeScript instance = new BridgeScript();

public final String buildBridgeScript(  String secret,   String view) {
return "(function(){\"use strict\";function e(e){var t=\"" + secret + "\",n=JSON.stringify({action:101,runAt:e,from:" + view + "});window&&window.webkit?webkit.messageHandlers.viaAndroidBridgeMessageHandler.postMessage({key:t,msg:n}):window&&window.via&&window.via.postMessage(t,n)}try{(function(){function t(){if(document.head){e(1);return!0}return!1}if(!t()){const e=new MutationObserver((e,n)=>{t()&&n.disconnect()}),n=document.documentElement||document;e.observe(n,{childList:!0,subtree:!0})}})()}catch(e){}try{\"loading\"===document.readyState?document.addEventListener(\"DOMContentLoaded\",function(){e(2)}):e(2)}catch(e){}try{\"complete\"!==document.readyState?window.addEventListener(\"load\",function(){e(4)}):e(4)}catch(e){}})();";
}
}
