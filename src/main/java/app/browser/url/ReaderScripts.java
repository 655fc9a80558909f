package app.browser.url;

/**
 * Scripts of the reader view: it lifts the page's main text into a .via-reader-body overlay
 * (header with title and site, then .via-reader-content) that ReaderModeController styles.
 */
public final class ReaderScripts {
    public static final ReaderScripts INSTANCE = new ReaderScripts();

    /**
     * The element holding most paragraph text: an article or main element when there is one.
     */
    public static final String FIND_CONTENT = "function viaReaderContent(){var a=document.querySelector(\"article\")||document.querySelector(\"main\");"
            + "if(a&&a.innerText.length>200)return a;var best=null,score=0,ps=document.getElementsByTagName(\"p\"),seen=[];"
            + "for(var i=0;i<ps.length;i++){var p=ps[i].parentNode;if(!p||seen.indexOf(p)>=0)continue;seen.push(p);var s=0,c=p.children;"
            + "for(var j=0;j<c.length;j++)if(c[j].tagName==\"P\")s+=c[j].innerText.length;if(s>score){score=s;best=p}}return score>200?best:null}";

    public final String buildStyleScript(String css) {
        return styleScript("via-reader-style", css);
    }

    public final String wrapStyle(String css) {
        return styleScript("via-reader-custom-style", css);
    }

    private String styleScript(String id, String css) {
        // Backslashes are doubled first. Doing that after the other steps would also double the
        // backslashes added before quotes and newlines.
        String text = css.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        // The style element is found again by id, so a second call replaces the CSS instead of
        // adding another style block.
        return "(function(){var s=document.getElementById(\"" + id + "\");if(!s){s=document.createElement(\"style\");s.id=\"" + id + "\";"
                + "(document.head||document.documentElement).appendChild(s)}s.textContent=\"" + text + "\"})();";
    }

    /**
     * Builds the reader view; throws (an evaluation error) when the page has no readable text.
     */
    public final String getStatusScript() {
        // An open reader view returns "1" at once, so running this twice still builds one overlay.
        // The content is a clone, so the page's nodes stay in place underneath. Scripts, forms,
        // navigation and inputs are removed from the copy only.
        return "(function(){" + FIND_CONTENT + "if(document.querySelector(\".via-reader-body\"))return\"1\";var c=viaReaderContent();"
                + "if(!c)throw new Error(\"no content\");var b=document.createElement(\"div\");b.className=\"via-reader-body\";"
                + "var h=document.createElement(\"div\");h.className=\"via-reader-header\";var t=document.createElement(\"h1\");t.textContent=document.title;"
                + "var d=document.createElement(\"div\");var l=document.createElement(\"a\");l.href=location.href;l.textContent=location.hostname;d.appendChild(l);"
                + "h.appendChild(t);h.appendChild(d);var m=document.createElement(\"div\");m.className=\"via-reader-content\";m.appendChild(c.cloneNode(true));"
                + "var x=m.querySelectorAll(\"script,style,iframe,form,nav,aside,button,input\");for(var i=0;i<x.length;i++)x[i].remove();"
                + "b.appendChild(h);b.appendChild(m);document.body.appendChild(b);return\"1\"})();";
    }

    public final String disableScript() {
        // Removing the overlay and both style elements restores the page, since its content was
        // never moved.
        return "(function(){var b=document.querySelectorAll(\".via-reader-body,#via-reader-style,#via-reader-custom-style\");"
                + "for(var i=0;i<b.length;i++)b[i].remove()})();";
    }

    /**
     * The text of the reader view, or of the page's main content when the view is not open.
     */
    public final String getTextScript() {
        return "(function(){" + FIND_CONTENT + "var c=document.querySelector(\".via-reader-content\")||viaReaderContent()||document.body;"
                + "return c?c.innerText:\"\"})();";
    }

    public final String prepareScript() {
        // Defined on window so getBooleanScript can test it later. Before this runs, that script
        // answers false.
        return "window.viaReaderActive=function(){return!!document.querySelector(\".via-reader-body\")};";
    }

    public final String getBooleanScript() {
        return "(function(){return window.viaReaderActive?window.viaReaderActive():false})();";
    }

    /**
     * The page title the reader view shows.
     */
    public final String getStringScript() {
        return "(function(){var t=document.querySelector(\".via-reader-header>h1\");return t?t.textContent:document.title})();";
    }

    /**
     * 1 while the reader view is open, else 0.
     */
    public final String getIntParseScript() {
        return "(function(){return document.querySelector(\".via-reader-body\")?1:0})();";
    }

    /**
     * 1 while the reader view is open, 2 when the page has text to read, else 0.
     */
    public final String getIntParseFallbackScript() {
        return "(function(){" + FIND_CONTENT + "if(document.querySelector(\".via-reader-body\"))return 1;return viaReaderContent()?2:0})();";
    }
}
