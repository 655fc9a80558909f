/*
 * Supplies a page script that installs itself once per document and cancels every dragstart unless
 * the target or an ancestor has draggable="true".
 */
package app.browser.url;

public final class DragScript {
public static final DragScript instance = new DragScript();

public final String getDragScript() {
return "(function(){if(!document.__via_disable_dnd){document.__via_disable_dnd=!0;document.addEventListener(\"dragstart\",function(t){let e=t.target;for(;e&&e!==document;){if(e.getAttribute&&\"true\"===e.getAttribute(\"draggable\"))return;e=e.parentNode}t.preventDefault()},!0)}})();";
}
}
