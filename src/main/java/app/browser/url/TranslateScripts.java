/*
 * Builds self-running JavaScript snippets that load a translation library into the page or switch
 * its language. The caller's strings are spliced straight into the script text. Each snippet also
 * adds a one-shot securitypolicyviolation listener that runs the caller's fallback code and then
 * removes itself.
 */
package app.browser.url;

public final class TranslateScripts {

	public static final TranslateScripts INSTANCE = new TranslateScripts();

	/**
	 * langs lands inside a double-quoted JS string and fallback runs as raw statements, so both
	 * must already be valid JavaScript in those places. A translator already stored on window only
	 * has its banner shown again. Otherwise the Google Translate element script is loaded.
	 */
	public String buildTranslatorScript(String langs, String fallback) {
		return "(function(){if(window.__via_translator__)window.__via_translator__.showBanner(!0);else{window.googleTranslateElementInit=function(){window.__via_translator__||(window.__via_translator__=new google.translate.TranslateElement({autoDisplay:!1,floatPosition:0,multilanguagePage:!0,includedLanguages:\"" + langs + "\",pageLanguage:\"auto\"}));window.__via_translator__.showBanner(!0)};var e=document.createElement(\"script\");e.src=\"https://translate.google.com/translate_a/element.js?cb=googleTranslateElementInit\";document.getElementsByTagName(\"head\")[0].appendChild(e)}document.addEventListener(\"securitypolicyviolation\",function e(n){" + fallback + ";document.removeEventListener(\"securitypolicyviolation\",e)})})();";
	}

	/**
	 * If the bridge script element exists and translate is defined, the language changes only when
	 * it differs. If the element exists without translate, it is replaced by a fresh copy to
	 * reload it. Otherwise the library is loaded and then configured.
	 */
	public String buildLanguageSwitchScript(String lang, String fallback) {
		return "(function(){var e=\"via-translate-bridge\",t=document.getElementById(e);if(t)if(\"undefined\"!=typeof translate)\"" + lang + "\"!=translate.to&&translate.changeLanguage(\"" + lang + "\");else{var n=document.createElement(\"script\");n.id=e;n.src=t.src;n.onload=t.onload;t.parentNode.replaceChild(n,t)}else{(t=document.createElement(\"script\")).id=e;t.src=\"https://fastly.jsdelivr.net/gh/xnx3/translate@v3.14.0/translate.js/translate.min.js\";t.onload=function(){translate.selectLanguageTag.show=!1;translate.service.use(\"client.edge\");translate.changeLanguage(\"" + lang + "\")};document.head.appendChild(t)}document.addEventListener(\"securitypolicyviolation\",function e(t){" + fallback + ";document.removeEventListener(\"securitypolicyviolation\",e)})})();";
	}
}
