/*
 * Generates an HTML homepage and its matching stylesheet as text written to a TextSink, driven by
 * HomepageConfig. renderPage writes the markup and its inline search, pull-gesture and suggestion
 * scripts, and builds one tile per bookmark through renderBookmark. renderStyles writes CSS whose
 * ids and class names must match that markup. Both methods first overwrite the sink with an empty
 * string and finally close it, so each call replaces earlier output. Bookmark text, links and
 * colors pass through escapeHtml, and icon paths first through escapeCssString.
 */
package app.browser.url;

import java.util.List;

public final class PageRenderer {
public static final PageRenderer instance = new PageRenderer();

/**
 * The stylesheet is linked by cssUrl rather than inlined, so renderStyles output must be reachable
 * there. pageTitle and the link go to HeadBuilder, while bookmarkTitle and searchTitle become
 * title and aria-label attribute values.
 */
public final void renderPage(  TextSink writer,   HomepageConfig config,   String cssUrl,   String logoUrl,   List<HomepageFavorite> bookmarks,   String pageTitle,   String bookmarkTitle,   String searchTitle) {
// Clearing first makes the sink hold only this page after the call instead of appending to older
// content.
writer.overwrite("");
String styleLink = "<link rel=\"stylesheet\" href=\"" + cssUrl + "\">";
writer.write(HeadBuilder.instance.build(pageTitle, styleLink));
writer.write("<body><div class='frosted-glass' id='gesture-indicator'></div><div id=\"content\">");
writer.write("<div class=\"search_part\">");
writer.write("<a class=\"logo\" href=\"\" onclick=\"javascript:window.via.cmd(257);\" title=\"" + bookmarkTitle + "\">");
// The 0/1 ternary is true when logoUrl is null or empty, which picks the built-in inline image.
// Otherwise logoUrl itself is written as the logo's markup.
writer.write((logoUrl != null && logoUrl.length() != 0 ? 0 : 1) != 0 ? "<img class=\"smaller\" src=\"data:image/svg+xml;base64,PHN2ZyBmaWxsPSJub25lIiBoZWlnaHQ9IjkwIiB2aWV3Qm94PSIwIDAgMTI0IDkwIiB3aWR0aD0iMTI0IiB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciPjxwYXRoIGQ9Im0yMS43Mzg0IDI2LjY3MzljLjE5MzktMS42MTY1IDEuMzQ4My0yLjk1NDEgMi45MTktMy4zODI1bDExLjM3NTYtMy4xMDI0YzEuMjcyMy0uMzQ3IDIuNTI2Mi42MTA4IDIuNTI2MiAxLjkyOTV2MTcuODgxNWwtMjEuMDU5MiAyMnoiIGZpbGw9IiMwMGE1ZjYiLz48cGF0aCBkPSJtNjcgNy41IDMuNSAyMy0zMS43MTE0IDM3Ljg2NDRjLTEuMDc0OSAxLjI4MzQtMi44MzU0IDEuNzYxOC00LjQxMiAxLjE5ODdsLTE1LjUzNDktNS41NDgyYy0xLjM0ODQtLjQ4MTYtMS43Njg4LTIuMTgyNS0uOC0zLjIzNjd6IiBmaWxsPSIjZmYzZTAwIi8+PHBhdGggZD0ibTY2LjcyMTQgOC4yOTQzYy0uMTExNC0uNjUxMDkuNDI3OS0xLjIyOTM3IDEuMDg1Mi0xLjE2MzY0bDE3LjM5MjEgMS43MzkyMWMuNzkwNS4wNzkwNSAxLjQ1OTMuNjE4NTMgMS43MDM5IDEuMzc0NDNsMjAuOTEwNCA2NC42MzM1Yy4zNjcgMS4xMzI4LS4zMzEgMi4zMzI5LTEuNDk3IDIuNTc0MWwtMjIuNzYxIDQuNzA5MWMtMi4yMTY1LjQ1ODYtNC4zNzE2LTEuMDExNi00Ljc1MzItMy4yNDI2eiIgZmlsbD0iI2ZmYjcwMCIvPjwvc3ZnPg==\" />" : logoUrl);
writer.write("</a>");
// onsubmit returns search()'s result, which is always false, so the form never submits and
// navigation happens only through location.href inside search(). search() ignores empty input,
// otherwise opens the custom search URL with the text URI-encoded, then clears and blurs the
// input.
writer.write("<form onsubmit=\"return search()\" class=\"search_bar\" title=\"" + searchTitle + "\">");
writer.write("<button onclick=\"search()\" id=\"search_submit\" value=\"\" aria-label=\"" + searchTitle + "\">");
writer.write("<div class=\"search icon\"></div>");
writer.write("</button><span>");
// The submit button appears on focus and is hidden on blur only if the input is still empty, so
// typed text keeps it visible.
writer.write("<input class=\"search\" onfocus=\"showButton()\" onblur=\"hideButton()\" type=\"text\" value=\"\" autocomplete=\"off\" id=\"search_input\" title=\"" + searchTitle + "\">");
writer.write("</span></form></div>");
// The bookmark container is written only for a non-null, non-empty list, so an empty list leaves
// no #bookmark_part element at all.
if (!(bookmarks == null || bookmarks.isEmpty())) {
writer.write("<div id=\"bookmark_part\"><div id=\"box_container\">");
for (HomepageFavorite bookmark : bookmarks) {
// Every tile gets the same two config flags, which turn off per-bookmark colors and icon images.
writer.write(renderBookmark(bookmark, config.getFavoriteColorDisabled(), config.getFavoriteIconDisabled()));
}
writer.write("</div></div>");
}
// initGesture is bound to both the indicator layer and #content. During touchmove, content moves
// down by the accumulated finger offset clamped to 0..98px and dims to max(0.1, 1 - a/98); a 49px
// pull, for example, gives opacity 0.5. Releasing beyond 88.2px, which is 90% of 98, calls
// window.via.cmd(514), and any nonzero pull springs back and fades in. fadeIn starts from at least
// 0.05 and grows opacity 10% every 6ms up to 1. Gestures are skipped while the input has focus,
// when cmd(515) returns falsy, or when the page is scrolled.
writer.write("<script type=\"text/javascript\">function showButton(){document.getElementById(\"search_submit\").style.display=\"block\"}\n" + "function hideButton(){\"\"==document.getElementById(\"search_input\").value&&(document.getElementById(\"search_submit\").style.display=\"none\")}\n" + "function search(){var a=document.getElementById(\"search_input\");if(\"\"!=a.value){try{location.href='via://search?q='+encodeURIComponent(a.value);}catch(b){}a.value=\"\";document.getElementById(\"search_submit\").style.display=\"none\";document.activeElement.blur()}return!1}\n" + "function fadeIn(a){if(a&&a.style)var b=Math.max(.05,parseFloat(a.style.opacity)),d=setInterval(function(){1<=b&&clearInterval(d);a.style.opacity=Math.min(1,b);b+=.1*b},6)}\n" + "function isGestureDisabled(){return document.activeElement&&\"search_input\"==document.activeElement.id||window.via&&!window.via.cmd(515)?!0:0!=(document.documentElement.scrollTop||document.body.scrollTop)};\n" + "function initGesture(f){var c=document.getElementById(\"content\"),d=!1,h=0,b=0,g=0,a=0;f.addEventListener(\"touchstart\",function(e){d=isGestureDisabled();d||(h=e.touches[0].screenY,a=b=0,document.body.style.overflow=\"visible\")},!1);f.addEventListener(\"touchmove\",function(e){d||(g=b,b=e.touches[0].screenY-h,a=Math.min(98,Math.max(0,a+b-g)),c.style.transform=\"translateY(\"+a+\"px)\",c.style.opacity=Math.max(.1,1-a/98),1<g!=1<b&&(document.body.style.overflow=1<b?\"hidden\":\"visible\"))},!1);f.addEventListener(\"touchend\",function(e){if(!d){if(0!==a){if(88.2<a)try{window.via.cmd(514)}catch(k){}c.style.transform=\"translateY(0px)\";fadeIn(c)}document.body.style.overflow=\"visible\"}},!1)};\n" + "initGesture(document.getElementById(\"gesture-indicator\"));initGesture(document.getElementById(\"content\"));</script>");
// bind finds the input, walks up to its enclosing FORM, and creates the hidden .opSug_wpr table
// after the form only once. On input and focus it posts action 106 with the current text under
// __VIA_SECRET__, ignoring errors. pushSuggestions rebuilds rows as text nodes, shows the panel
// and adds the active class to the form. An empty list, or a click outside the input, hides the
// panel and removes the class. A clicked row passes its text to the callback.
writer.write("<script type=\"text/javascript\">var OpenSuggestion=function(){function m(b){function a(c){c=c.target.value;try{window.via.postMessage(__VIA_SECRET__,JSON.stringify({action:106,text:c}))}catch(g){}}b.addEventListener(\"input\",a);b.addEventListener(\"focus\",a);document.addEventListener(\"click\",function(c){b.contains(c.target)||k()},!1)}function n(b){e.innerHTML=\"\";if(b&&0!==b.length){d.style.display=\"block\";f.classList.add(h);for(var a=0;a<b.length;a++){var c=document.createElement(\"tr\"),g=document.createElement(\"td\");g.appendChild(document.createTextNode(b[a].toString()));\n" + "c.onclick=function(){l(this.getElementsByTagName(\"td\")[0].textContent)};c.className=\"sug-item\";c.appendChild(g);e.appendChild(c)}}else k()}function k(){\"none\"!==d.style.display&&(d.style.display=\"none\",f.classList.remove(h))}var f,d,e,l,h;return{bind:function(b,a,c){if(b=document.getElementById(b)){l=c;h=a.formActiveClassName||\"sug-form-active\";for(a=b;a&&\"FORM\"!==a.tagName;)a=a.parentElement;a&&(f=a,d||(d=document.createElement(\"div\"),d.className=\"opSug_wpr\",d.style.display=\"none\",a=document.createElement(\"table\"),\n" + "e=document.createElement(\"tbody\"),e.id=\"sug_tbody\",a.appendChild(e),d.appendChild(a),f.parentNode.insertBefore(d,f.nextSibling)),m(b))}},pushSuggestions:function(b){n(b)}}}();</script>");
// show is that callback: it copies the chosen suggestion into the input and runs search().
// 'search_bar_active' matches the open-panel rule that renderStyles writes.
writer.write("<script type=\"text/javascript\">function show(str){var searchbox = document.getElementById(\"search_input\"); searchbox.value = str; searchbox.blur(); search();}var params = {\"formActiveClassName\":'search_bar_active' }; OpenSuggestion.bind(\"search_input\",params,show); </script>");
writer.write("</div></body></html>");
writer.close();
}

/**
 * Derives colors from night mode, theme, search-bar alpha and blur, then writes rules in a fixed
 * order. A trailing prefers-color-scheme block restates colors, and later rules beat earlier ones
 * of equal specificity, so the order of writes matters.
 */
public final void renderStyles(  TextSink writer,   HomepageConfig config) {
// light comes from isNight and picks the base color and the white or black alpha channel.
// lightTheme comes from isLight and decides which color of each pair goes to the base rules and
// which to the media block.
boolean light = !config.isNight();
boolean lightTheme = config.isLight();
// True only for a non-null, non-empty background path. Without blur it chooses white-backed rather
// than black-backed suggestion panels when light is also set.
boolean hasSearchText = config.getBackgroundPath() != null && config.getBackgroundPath().length() > 0;
String baseColor = light ? "#fafafa" : "#1b1b1b";
String mediaTapColor = "rgba(255,255,255,0.1)";
String faintColor = light ? "rgba(255,255,255,0.1)" : "rgba(0,0,0,0.1)";
String borderColor = "rgba(" + (light ? "255, 255, 255" : "0, 0, 0") + ", " + config.getSearchBarStrokeAlpha() + ')';
String borderColorLight = "rgba(233, 233, 233, " + config.getSearchBarStrokeAlpha() + ")";
String alphaWhite = "rgba(255, 255, 255, " + config.getSearchBarAlpha() + ")";
String alphaBg = light ? "rgba(255, 255, 255, " + config.getSearchBarAlpha() + ")" : "rgba(0, 0, 0, " + config.getSearchBarAlpha() + ")";
// For example, with alpha 0.3 text uses baseColor (#fafafa in day mode), while 0.7 gives #1b1b1b.
// subtleColor is dark only in day mode with alpha at least 0.5.
String textColor = (double) config.getSearchBarAlpha() < 0.5D ? baseColor : "#1b1b1b";
String subtleColor = light && config.getSearchBarAlpha() >= 0.5D ? "#1b1b1b" : "#afafaf";
String secondaryText;
String alphaWhiteClamped;
String alphaClamped;
String textColorAlt;
// With blur, the panel colors reuse the search bar's own alpha values unchanged.
if (config.getUsingBlur()) {
secondaryText = subtleColor;
alphaClamped = alphaBg;
alphaWhiteClamped = alphaWhite;
textColorAlt = textColor;
} else {
// boxed as Number so a float alpha keeps its own printed form
Number alpha = (config.getUsingBlur() || config.getSearchBarAlpha() >= 0.85D) ? (Number) config.getSearchBarAlpha() : (Number) 0.85D;
// secondaryText is read before subtleColor is reassigned below. It keeps the alpha-based
// search-bar color, while subtleColor switches to the background-based color used for suggestion
// text.
secondaryText = subtleColor;
alphaWhiteClamped = "rgba(255, 255, 255, " + alpha + ")";
alphaClamped = light && hasSearchText ? "rgba(255, 255, 255, " + alpha + ")" : "rgba(0, 0, 0, " + alpha + ")";
subtleColor = light && hasSearchText ? "#1b1b1b" : "#afafaf";
textColorAlt = "#1b1b1b";
}
// Each pair from here swaps on lightTheme: the first name feeds the base rules and the second the
// media block near the end. With lightTheme the logo is #afafaf by default and baseColor inside
// the block; without it, the reverse.
String logoColor = lightTheme ? "#afafaf" : baseColor;
baseColor = lightTheme ? baseColor : "#afafaf";
String tapColor = lightTheme ? "rgba(255,255,255,0.1)" : faintColor;
mediaTapColor = lightTheme ? faintColor : mediaTapColor;
String borderColorOut = lightTheme ? borderColorLight : borderColor;
borderColor = lightTheme ? borderColor : borderColorLight;
String searchBg = lightTheme ? alphaBg : alphaWhite;
alphaBg = lightTheme ? alphaWhite : alphaBg;
String searchColor = lightTheme ? secondaryText : textColor;
textColor = lightTheme ? textColor : secondaryText;
String suggestBg = lightTheme ? alphaClamped : alphaWhiteClamped;
alphaClamped = lightTheme ? alphaWhiteClamped : alphaClamped;
String suggestText = lightTheme ? subtleColor : textColorAlt;
String activeText = lightTheme ? textColorAlt : subtleColor;
String blurStyle = config.getUsingBlur() ? "backdrop-filter: blur(10px);" : "";
// Cleared just before writing, so the color setup above leaves no partial output if it throws.
writer.overwrite("");
writer.write("* { padding:0; margin:0; box-sizing:border-box; /*user-drag:none; -webkit-user-drag:none;*/ }");
writer.write("html { height:100%; -webkit-focus-ring-color: transparent; -webkit-tap-highlight-color: " + tapColor + "; font-family: ui-sans-serif,-apple-system,system-ui,Segoe UI,Helvetica,Apple Color Emoji,Arial,sans-serif,Segoe UI Emoji,Segoe UI Symbol; -webkit-user-drag: none; user-drag: none; }");
writer.write("body { min-height:100%; max-width:100%; width:600px; margin: auto; text-align: center; }");
writer.write("#gesture-indicator { height:100%; width:100%; max-width:600px; position:absolute; top:0; bottom:0; z-index:0; overflow:hidden; word-break:break-all; }");
writer.write("#content { position: absolute; max-width: 600px; width: 100%; }");
// Bold and italic declarations are omitted when off, leaving only spaces in the rule.
writer.write(".logo { color: " + logoColor + "; font-size: " + config.getLogoFontSize() + "px; " + (config.isLogoBold() ? "font-weight: bold;" : "") + ' ' + (config.isLogoItalic() ? "font-style: italic;" : "") + " white-space: normal; word-wrap: break-word; overflow: auto; text-decoration: none; }");
// Logo sizing is written only for a non-empty logo path, and a zero width or height drops that
// dimension. For example, width 64 and height 0 yields only "width: 64px;".
if (config.getLogoPath().length() > 0) {
writer.write("img.smaller {" + (config.getLogoWidth() != 0 ? "width: " + config.getLogoWidth() + "px;" : "") + ' ' + (config.getLogoHeight() != 0 ? "height: " + config.getLogoHeight() + "px;" : "") + " border-radius: " + config.getLogoRadius() + "px; object-fit: cover; }");
}
// The dimming filter sits in the base rules for the light theme; otherwise it is written inside
// the media block further down.
if (lightTheme) {
writer.write("img.smaller, .overlay, .title { -webkit-filter: brightness(75%); filter: brightness(75%); }");
}
writer.write("span { display:block; overflow:hidden; padding-left:5px; vertical-align:middle; }");
writer.write(".search_part { display:table; vertical-align:middle; width:90%; max-width:600px; margin:0 auto 20px; padding:0; }");
writer.write(".search.icon { width: 12px; height: 12px; border: solid 2px currentColor; border-radius: 100%; -webkit-transform: rotate(-45deg); transform: rotate(-45deg); text-align: center; margin: auto; }");
writer.write(".search.icon:before { content: ''; position: absolute; top: 10px; left: 3px; height: 5px; width: 2px; background-color: currentColor; }");
writer.write(".search_bar { display: table; width: 100%; margin: 15px auto 0; }");
writer.write("#search_input { height: 46px; padding: 0 12px; width: 100%; outline: none; border: none; font-size: 15px; background-color: transparent; }");
writer.write("#search_submit { display: none; outline: none; height: 46px; width: 56px; float: right; font-size: 15px; font-weight: bold; border: none; background-color: transparent; padding: 0 10px; }");
// The line option draws only a bottom border instead of a full outline, using the same stroke
// width and color.
writer.write(".search_bar {" + (config.getSearchBarLineEnabled() ? "border-bottom" : "border") + ": " + config.getSearchBarStrokeWidth() + "px solid " + borderColorOut + "; border-radius: " + config.getSearchBarRadius() + "px; background: " + searchBg + "; " + blurStyle + " }");
writer.write(".search_bar { color: " + searchColor + "; }");
writer.write(".search.icon, #search_input, #search_submit { color: inherit; }");
// The negative top margin equal to the stroke width pulls the panel up so its border overlaps the
// bar's. The lower corners take the bar's radius to continue its shape.
writer.write(".opSug_wpr { background: " + suggestBg + "; " + blurStyle + " border: " + config.getSearchBarStrokeWidth() + "px solid " + borderColorOut + "; border-radius: 0 0 " + config.getSearchBarRadius() + "px " + config.getSearchBarRadius() + "px; overflow-y: scroll; line-height: normal; position: absolute; width: 90%; max-width: 600px; margin: -" + config.getSearchBarStrokeWidth() + "px 0 0; z-index: 9999; }");
writer.write(".opSug_wpr::-webkit-scrollbar {width: 0;}");
writer.write(".opSug_wpr table {background: none; padding: 0px; width: 100%; border-spacing: 0;}");
writer.write(".opSug_wpr tr {padding: 0px; margin: 0px; display: table-row; vertical-align: inherit; border-color: inherit;}");
writer.write(".opSug_wpr tr:hover {color: #FFF; background: #7B90E3;}");
writer.write(".opSug_wpr td { color: " + suggestText + "; font-size: 14px; padding: 10px 17px; background: none; text-align: left; vertical-align: middle; font: 14px verdana; text-decoration: none; text-indent: 0px;}");
// While suggestions are open, the bar keeps rounded top corners only and joins the panel below it.
writer.write(".search_bar_active {border-radius: " + config.getSearchBarRadius() + "px " + config.getSearchBarRadius() + "px 0 0; }");
writer.write(".search_bar_active { color: " + suggestText + "; background: " + suggestBg + "; }");
writer.write("#bookmark_part { text-align: center; max-width:600px; background-color: transparent; margin: 0 auto; padding: 0; border-radius: 0px; }");
writer.write("#box_container { text-align: left; margin: 0 auto; font-size: 0; }");
writer.write(".box { vertical-align: top; margin: 4px 9px 4px; width: " + config.getFavoriteItemWidth() + "px; border: 0; position: relative; display: inline-block; text-align: center; }");
writer.write(".box a { width: 100%; height: 100%; position: absolute; left: 0; top: 0; }");
writer.write(".overlay { position: absolute; left: 0; top: 0; border-radius: " + config.getFavoriteItemRadius() + "px; width: " + config.getFavoriteItemWidth() + "px; height: " + config.getFavoriteItemHeight() + "px; }");
writer.write(".title { border-radius: " + config.getFavoriteItemRadius() + "px; color: " + (config.getFavoriteColorDisabled() ? logoColor : "#ffffff") + "; width: " + config.getFavoriteItemWidth() + "px; line-height: " + config.getFavoriteItemHeight() + "px; height: " + config.getFavoriteItemHeight() + "px; font-size: 15px; }");
writer.write(".url { color: " + logoColor + "; margin: 2px 0 0; width: " + config.getFavoriteItemWidth() + "px; height: 20px; line-height: 20px; white-space: normal; word-wrap: break-word; overflow: hidden; text-overflow: clip; ms-text-overflow: clip; font-size: 10px; }");
// 18 is the tile's 9px left and right margin, so boxSpacing is the width one tile occupies, and
// 540px caps the container. Width 72 gives spacing 90 and 6 columns; with the search bar on,
// offset 1 puts the first breakpoint at 180px (container 90px) and the last at 630px (container
// 540px). Spacing above 540 yields no breakpoints.
int boxSpacing = config.getFavoriteItemWidth() + 18;
int maxColumns = 540 / boxSpacing;
int offset = config.getSearchBarEnabled() ? 1 : 0;
// one width breakpoint per number of bookmark columns that fits
for (int column = 1; column <= maxColumns; column++) {
writer.write("@media only screen and (min-width: " + ((column + offset) * boxSpacing) + "px) { #box_container { width: " + (boxSpacing * column) + "px } }");
}
String contentTopStyle;
// With the search bar, #content starts at 25% height, then steps to fixed tops as the viewport
// grows taller. Both branches end in the single write below. Without it, content sits near the top
// and the search part is hidden.
if (config.getSearchBarEnabled()) {
writer.write("#content { top: 25%; transition: 0.14s; }");
writer.write("@media only screen and (min-height:250px) { #content { top: 62px } }");
writer.write("@media only screen and (min-height:350px) { #content { top: 87px } }");
writer.write("@media only screen and (min-height:450px) { #content { top: 135px } }");
writer.write("@media only screen and (min-height:650px) { #content { top: 195px } }");
contentTopStyle = "@media only screen and (min-height:850px) { #content { top: 255px } }";
} else {
contentTopStyle = "#content { top: 18px; } .search_part { display: none; }";
}
writer.write(contentTopStyle);
// RTL flips text direction, tile alignment and the submit button's side.
if (config.isRtl()) {
writer.write("html { direction: rtl; } #box_container { text-align: right; } #search_submit { float: left; }");
}
writer.write(".sort-ghost { opacity: 0.3; }");
// This block is closed by the lone "}" write below. Its rules apply only when the system scheme
// matches and override the base colors written earlier.
writer.write("@media (prefers-color-scheme:" + (lightTheme ? "light" : "dark") + "){");
writer.write("html { -webkit-tap-highlight-color: " + mediaTapColor + "; }");
writer.write(".logo { color: " + baseColor + "; }");
writer.write(".opSug_wpr td { color: " + textColor + "; }");
writer.write(".title { color: " + (config.getFavoriteColorDisabled() ? baseColor : "#ffffff") + "; }");
writer.write(".url { color: " + baseColor + "; }");
writer.write(".search_bar { " + (config.getSearchBarLineEnabled() ? "border-bottom" : "border") + ": " + config.getSearchBarStrokeWidth() + "px solid " + borderColor + "; background: " + alphaBg + "; }");
writer.write(".search_bar { color: " + textColor + "; }");
if (!lightTheme) {
writer.write("img.smaller, .overlay, .title { -webkit-filter: brightness(75%); filter: brightness(75%); }");
}
writer.write(".opSug_wpr { background: " + alphaClamped + "; border: " + config.getSearchBarStrokeWidth() + "px solid " + borderColor + "; }");
writer.write(".search_bar_active { color: " + activeText + "; background: " + alphaClamped + "; }");
writer.write(".opSug_wpr td { color: " + activeText + "; }");
writer.write("}");
// Appended last, so custom rules win over earlier rules of equal specificity; null adds nothing.
String customCss = config.getAdditionalStyleSheet();
if (customCss != null) {
writer.write(customCss);
}
writer.close();
}

/**
 * Builds one tile: an icon-text block, an overlay for the icon image, the site label, and a
 * transparent link stretched over the whole tile. The stylesheet color is used when the bookmark
 * has none or useDefaultColor is set. The image is dropped when its path is missing or
 * plainOverlay is set. Null title, url, icon text and path become empty strings.
 */
public final String renderBookmark(  HomepageFavorite bookmark,   boolean useDefaultColor,   boolean plainOverlay) {
String label = escapeHtml(bookmark.getTitle() != null ? bookmark.getTitle() : "");
String safeLink = escapeHtml(bookmark.getUrl() != null ? bookmark.getUrl() : "");
boolean noColor = bookmark.getIconColor() == null || bookmark.getIconColor().length() == 0 || useDefaultColor;
boolean noImage = bookmark.getIconPath() == null || bookmark.getIconPath().length() == 0 || plainOverlay;
// The path is CSS-escaped for the single-quoted url(), then the whole style is HTML-escaped for
// the double-quoted attribute. The url quotes become &#39;, which the browser decodes before
// parsing the CSS.
String imageStyle = "background: url('" + escapeCssString(bookmark.getIconPath() != null ? bookmark.getIconPath() : "") + "') no-repeat;background-size: cover;background-position:center center;";
return "<div class=\"box\"><p class=\"title\" aria-hidden=\"true\" " + (noColor ? "" : " style=\"background:" + escapeHtml(bookmark.getIconColor()) + ";\"") + '>' + escapeHtml(bookmark.getIconText() != null ? bookmark.getIconText() : "") + "</p><div class=\"overlay\"" + (noImage ? "" : " style=\"" + escapeHtml(imageStyle) + "\"") + "></div><p class=\"url\" aria-hidden=\"true\">" + label + "</p><a href=\"" + safeLink + "\" title=\"" + label + "\"></a></div>";
}

/**
 * Replaces the five characters that matter in HTML text and quoted attributes with entities and
 * copies everything else; for example a"b<c becomes a&quot;b&lt;c. A null value throws
 * NullPointerException at length(), so callers pass "" for missing text.
 */
public static String escapeHtml(String value) {
StringBuilder sb = new StringBuilder(value.length());
for (int i = 0; i < value.length(); i++) {
char c = value.charAt(i);
switch (c) {
case '&': sb.append("&amp;"); break;
case '<': sb.append("&lt;"); break;
case '>': sb.append("&gt;"); break;
case '"': sb.append("&quot;"); break;
case '\'': sb.append("&#39;"); break;
default: sb.append(c);
}
}
return sb.toString();
}

/**
 * Quotes, backslash, parentheses, angle brackets and control characters (below 0x20, plus 0x7f)
 * become CSS hex escapes; for example ') becomes \27 \29 followed by a space. The trailing space
 * ends each escape so a following hex-digit character is not read as part of it.
 */
private static String escapeCssString(String value) {
StringBuilder sb = new StringBuilder(value.length());
for (int i = 0; i < value.length(); i++) {
char c = value.charAt(i);
if (c == '\'' || c == '"' || c == '\\' || c == '(' || c == ')' || c == '<' || c == '>' || c < 0x20 || c == 0x7f) {
sb.append('\\').append(Integer.toHexString(c)).append(' ');
} else {
sb.append(c);
}
}
return sb.toString();
}
}
