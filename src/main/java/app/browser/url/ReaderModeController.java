/*
 * Drives a page's reader mode by running JavaScript in a tab. Each public method checks the tab,
 * its JavaScript setting and whether the URL is a web URL, and then runs scripts from
 * ReaderScripts. Results come back through small static adapters that turn the script's string
 * result or error into the int, String or Boolean callback. Status codes seen here are 0 for
 * success or nothing to report, 1 when JavaScript is off, 2 on a script error and 4 for a non-web
 * URL.
 */
package app.browser.url;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class ReaderModeController {

	public static final ReaderModeController INSTANCE = new ReaderModeController();
	
	public void enableReaderMode(JsEvaluator tab, Function1<? super Integer, Unit> cb) {
		if (tab == null) {
			return;
		}
		if (!tab.isJavaScriptEnabled()) {
			if (cb != null)
				cb.invoke(1);
			return;
		}
		String url = tab.getUrl();
		if (!UrlHelper.instance.isWebUrl(url)) {
			if (cb != null)
				cb.invoke(4);
			return;
		}
		var scripts = ReaderScripts.INSTANCE;
		// The default-argument bridge with mask 2 leaves the callback parameter at its default, so
		// this style injection reports nothing. Only the status script that runs after it drives
		// cb.
		JsEvaluator.DefaultImpls.evaluateJavaScript$default(tab, scripts.buildStyleScript("@media print{body{overflow:auto!important}body>*{display:none!important}.via-reader-body{display:block!important;position:static!important}}.via-reader-body{position:fixed;left:0;right:0;top:0;bottom:0;overflow:auto;z-index:2147483647!important;color:#000}.via-reader-body *{background-color:transparent!important}.via-reader-header{text-align:start;margin:0 16px 32px}.via-reader-header>h1{font-size:1.4em;font-weight:700;line-height:1.8;width:100%;padding:32px 0 0;margin:0;text-indent:0!important}.via-reader-header>div{opacity:.8;font-size:.8em}.via-reader-header>div>a{color:#0269c8}.via-reader-content{font-size:1em;line-height:1.2;margin:10px 16px 0;overflow-wrap:break-word}.via-reader-content a,.via-reader-content a:active,.via-reader-content a:hover,.via-reader-content a:visited{color:#0269c8}.via-reader-content h1,.via-reader-content h2,.via-reader-content h3,.via-reader-content h4,.via-reader-content h5{margin-top:16px;margin-bottom:16px;font-weight:700;line-height:1.8}.via-reader-content h1{font-size:1.4em}.via-reader-content h2{font-size:1.2em}.via-reader-content h3{font-size:1.1em}.via-reader-content *{max-width:100%;height:auto}.via-reader-content p{font-size:1em;line-height:1.8;padding:0 0 20px}.via-reader-content .wp-caption,.via-reader-content figure{width:100%;margin:0 0 32px}.via-reader-content .wp-caption img,.via-reader-content figure img,.via-reader-content p>a:only-child>img:only-child,.via-reader-content p>img:only-child{margin-left:auto;margin-right:auto}.via-reader-content .caption,.via-reader-content .wp-caption-text,.via-reader-content figcaption{font-size:.9em;margin:0;padding-top:4px}.via-reader-content code,.via-reader-content pre{white-space:pre-wrap;margin-bottom:3px;font-family:monospace!important}.via-reader-content code{padding:2px 4px;font-size:.9em;background-color:#f9f2f4;border-radius:4px}.via-reader-content pre{padding:9px;font-size:.9em;border:1px solid #ccc;border-radius:4px}.via-reader-content blockquote{margin:0 0 20px;padding:0;padding-inline-start:16px;border:0;border-left:2px solid}.via-reader-content ol,.via-reader-content ul{margin:0 0 20px;padding:0;line-height:1.5}.via-reader-content ul{padding-inline-start:30px;list-style:disc!important}.via-reader-content ol{padding-inline-start:35px;list-style:decimal!important}.via-reader-content img.emoji,.via-reader-content img.wp-smiley{border-width:0;width:1em;margin:0 .07em;padding:0}.via-reader-content table{border-collapse:collapse;border:1px solid hsla(0,0%,50.2%,.5)}.via-reader-content td,.via-reader-content th{border:1px solid hsla(0,0%,50.2%,.5);padding:2px}"), null, 2, null);
		// cb gets 0 when the status script returns without an error and 2 when it errors. The
		// script's value is ignored.
		tab.evaluateJavaScript(scripts.getStatusScript(), (value, error) -> reportStatusCode(cb, value, error));
	}

	/**
	 * Code 0 is reported as soon as the disable script has been sent, without waiting for its
	 * result. A tab that is null or has JavaScript off gets 1.
	 */
	public void disableReaderMode(JsEvaluator tab, Function1<? super Integer, Unit> cb) {
		if (tab != null && tab.isJavaScriptEnabled()) {
			JsEvaluator.DefaultImpls.evaluateJavaScript$default(tab, ReaderScripts.INSTANCE.disableScript(), null, 2, null);
			if (cb != null) {
				cb.invoke(0);
			}
		} else if (cb != null) {
			cb.invoke(1);
		}
	}

	/**
	 * With a null tab or null callback nothing runs, so cb is never called in that case.
	 */
	public void fetchReaderContent(JsEvaluator tab, Function1<? super String, Unit> cb) {
		if (tab != null && cb != null) {
			tab.evaluateJavaScript(ReaderScripts.INSTANCE.getTextScript(), (value, error) -> passNonEmptyText(cb, value, error));
		}
	}

	/**
	 * A null tab or non-web URL answers false at once. Otherwise prepareScript is sent first, with
	 * no callback, and the boolean script after it.
	 */
	public void queryReaderActive(JsEvaluator tab, Function1<? super Boolean, Unit> cb) {
		if (tab == null) {
			if (cb != null)
				cb.invoke(Boolean.FALSE);
			return;
		}
		String url = tab.getUrl();
		if (!UrlHelper.instance.isWebUrl(url)) {
			if (cb != null)
				cb.invoke(Boolean.FALSE);
			return;
		}
		var scripts = ReaderScripts.INSTANCE;
		JsEvaluator.DefaultImpls.evaluateJavaScript$default(tab, scripts.prepareScript(), null, 2, null);
		tab.evaluateJavaScript( scripts.getBooleanScript(), (value, error) -> reportBooleanFlag(cb, value, error));
	}

	/**
	 * Like fetchReaderContent, this calls back nothing for a null tab or null callback, and an
	 * error or empty value gives "".
	 */
	public void fetchReaderSetting(JsEvaluator tab, Function1<? super String, Unit> cb) {
		if (tab != null && cb != null) {
			tab.evaluateJavaScript(ReaderScripts.INSTANCE.getStringScript(), (value, error) -> passNonEmptyString(cb, value, error));
		}
	}

	public void injectReaderStyle(JsEvaluator tab, int color, int fontSizeSp, String customCss) {
		if (tab == null) {
			return;
		}
		// A color of 0 becomes -1, whose low 24 bits give a white "ffffff" background. The font
		// size is clamped to 8..84, so 100 becomes 84 and 4 becomes 8.
		int background = color == 0 ? -1 : color;
		int fontSize = Math.min(84, Math.max(8, fontSizeSp));
		String css = buildReaderCss(background, fontSize, customCss);
		String script = ReaderScripts.INSTANCE.wrapStyle(css);
		JsEvaluator.DefaultImpls.evaluateJavaScript$default(tab, script, null, 2, null);
	}
	
	/**
	 * Unlike the other entry points, the refusal cases here report 0, not 1 or 4.
	 */
	public void checkReaderState(JsEvaluator tab, Function1<? super Integer, Unit> cb) {
		if (cb == null || tab == null)
			return;
		
		if (!tab.isJavaScriptEnabled()) {
			cb.invoke(0);
			return;
		}
		
		String url = tab.getUrl();
		if (!UrlHelper.instance.isWebUrl(url)) {
			cb.invoke(0);
			return;
		}
		
		// A true result from isNonSearchUrl picks getIntParseScript, and anything else picks the
		// fallback script. Both replies go through parseIntCallback.
		tab.evaluateJavaScript(isNonSearchUrl(url) ? ReaderScripts.INSTANCE.getIntParseScript() : ReaderScripts.INSTANCE.getIntParseFallbackScript(), (value, error) -> parseIntCallback(cb, value, error));
	}
	
	// True for empty URLs, search result pages, tool.lu and user scripts; false for .js files and other pages
	public boolean isNonSearchUrl(String url) {
		if (url == null || url.length() == 0)
			return true;
		
		// A "js" extension, in any case, returns false before any of the host patterns is tried.
		String ext = UrlHelper.instance.getFileExtension(url);
		String lowerExt = ext != null ? ext.toLowerCase(Locale.ROOT) : null;
		if ("js".equals(lowerExt))
			return false;
		
		if (url.contains(".baidu.com/") && url.contains("/s?"))
			return true;
		
		if (url.contains(".bing.com/") && url.contains("/search?"))
			return true;
		
		if (url.contains(".sogou.com/") && url.contains("/sl?"))
			return true;
		
		if (url.contains(".so.com/") && url.contains("/s?"))
			return true;
		
		if (url.contains(".google.com/") && url.contains("/search?"))
			return true;
		
		if (url.contains(".metaso.cn/") && url.contains("/search/"))
			return true;
		
		if (url.contains("://tool.lu/"))
			return true;
		
		if (url.endsWith(".user.js"))
			return true;
		
		return false;
	}
	
	/**
	 * The text color is black on light backgrounds and white on dark ones. A second palette, for
	 * prefers-color-scheme dark, blends the background 30% toward black and picks its text color
	 * the same way.
	 */
	public String buildReaderCss(int color, int fontSizeSp, String customCss) {
		int fontColor;
		if (ColorUtils.INSTANCE.isLightColor(color))
			fontColor = 0xFF000000;
		else
			fontColor = 0xFFFFFFFF;
		
		int revColor = ColorUtils.INSTANCE.blendColors(color, 0xFF000000, 0.3F);
		int revFontColor;
		if (ColorUtils.INSTANCE.isLightColor(revColor))
			revFontColor = 0xFF000000;
		else
			revFontColor = 0xFFFFFFFF;
		
		// Alpha is masked off and the hex is left-padded to six digits: 0xFF00FF00 gives "ff00",
		// then "00ff00".
		String colorRGB = StringsKt.padStart(Integer.toString(color & 0xFFFFFF, CharsKt.checkRadix(16)), 6, '0');
		String fontColorRGB = StringsKt.padStart(Integer.toString(fontColor & 0xFFFFFF, CharsKt.checkRadix(16)), 6, '0');
		String revColorRGB = StringsKt.padStart(Integer.toString(revColor & 0xFFFFFF, CharsKt.checkRadix(16)), 6, '0');
		String revFontColorRGB = StringsKt.padStart(Integer.toString(revFontColor & 0xFFFFFF, CharsKt.checkRadix(16)), 6, '0');
		
		String fontSizeString = String.valueOf(fontSizeSp);
		// Each newline becomes a backslash followed by 'n', which keeps the CSS on one line for
		// wrapStyle. The custom CSS comes last, so its rules can override the generated ones.
		String customCssString = (customCss != null) ? customCss.replace("\n", "\\n") : "";
		
		return ".via-reader-body,.via-reader-body>div{background-color: #" + colorRGB
				+ " !important;}.via-reader-body {color: #" + fontColorRGB
				+ " !important;font-size: " + fontSizeString
				+ "px !important;}@media (prefers-color-scheme: dark) {.via-reader-body,.via-reader-body>div{background-color: #" + revColorRGB
				+ " !important;}.via-reader-body {color: #" + revFontColorRGB
				+ " !important;}}" + customCssString;
	}

	/**
	 * Any reply that is not a whole number, including null, becomes state 0. The error argument is
	 * not checked.
	 */
	public static Unit parseIntCallback(Function1<? super Integer, Unit> cb, String value, String error) {
		Integer state;
		if (value == null || (state = StringsKt.toIntOrNull(value)) == null) {
			state = 0;
		}
		cb.invoke(state);
		return Unit.INSTANCE;
	}

	public static Unit reportStatusCode(Function1<? super Integer, Unit> cb, String value, String error) {
		if (error == null || error.length() == 0) {
			if (cb != null) {
				cb.invoke(0);
			}
		} else if (cb != null) {
			cb.invoke(2);
		}
		return Unit.INSTANCE;
	}

	/**
	 * A reported error or an empty or null value becomes "", so cb always receives a non-null
	 * string.
	 */
	public static Unit passNonEmptyText(Function1<? super String, Unit> cb, String value, String error) {
		String text;
		if ((error != null && error.length() != 0) || value == null || value.length() == 0) {
			text = "";
		} else {
			text = value;
		}
		cb.invoke(text);
		return Unit.INSTANCE;
	}

	public static Unit passNonEmptyString(Function1<? super String, Unit> cb, String value, String error) {
		String text;
		if ((error != null && error.length() != 0) || value == null || value.length() == 0) {
			text = "";
		} else {
			text = value;
		}
		cb.invoke(text);
		return Unit.INSTANCE;
	}

	/**
	 * Reports the script's boolean answer; an error reports false.
	 */
	public static Unit reportBooleanFlag(Function1<? super Boolean, Unit> cb, String value, String error) {
		if (error == null || error.length() == 0) {
			if (cb != null) {
				// Only the exact string "true" counts as true. Any other value, null included,
				// gives false.
				cb.invoke("true".equals(value));
			}
		} else if (cb != null) {
			cb.invoke(Boolean.FALSE);
		}
		return Unit.INSTANCE;
	}

}
