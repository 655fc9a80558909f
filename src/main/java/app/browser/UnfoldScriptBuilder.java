package app.browser;

import android.content.Context;

import app.script.model.ScriptBundle;

/**
 * The built-in user script behind the "unfold" switch: on every page it opens text that sites
 * fold away behind a "read more" / "展开全文" link, by clicking such links once and lifting the
 * height limit of the box they sit in.
 */
public class UnfoldScriptBuilder {

    /**
     * The viaUnfold flag marks an element as handled, so reruns never click it twice. An element
     * with more than two children is skipped, so a whole block is not treated as a link. Up to
     * four ancestors have their height limit lifted. The script only clicks links that stay on the
     * page (no href, "#" or javascript:). Page changes rerun the pass 500 ms after the last
     * mutation.
     */
    public static final String SCRIPT = "// ==UserScript==\n"
            + "// @name         Auto Unfold\n"
            + "// @namespace    internal\n"
            + "// @version      1.0\n"
            + "// @match        *://*/*\n"
            + "// @run-at       document-idle\n"
            + "// ==/UserScript==\n"
            + "(function () {\n"
            + "  var words = /^\\s*(展开全文|阅读全文|展开阅读全文|点击展开|查看全文|展开|read more|show more|continue reading)\\s*[>›»]*\\s*$/i;\n"
            + "  function unfold(root) {\n"
            + "    var nodes = root.querySelectorAll('a, button, span, div');\n"
            + "    for (var i = 0; i < nodes.length; i++) {\n"
            + "      var n = nodes[i];\n"
            + "      if (n.dataset.viaUnfold || n.children.length > 2 || !words.test(n.textContent || '')) continue;\n"
            + "      n.dataset.viaUnfold = '1';\n"
            + "      var box = n.parentElement;\n"
            + "      for (var d = 0; box && d < 4; d++, box = box.parentElement) {\n"
            + "        var s = getComputedStyle(box);\n"
            + "        if (s.maxHeight !== 'none' || s.overflow === 'hidden') {\n"
            + "          box.style.maxHeight = 'none';\n"
            + "          box.style.height = 'auto';\n"
            + "          box.style.overflow = 'visible';\n"
            + "        }\n"
            + "      }\n"
            + "      var a = n.closest('a');\n"
            + "      if (!a || !a.href || a.getAttribute('href').charAt(0) === '#' || /^javascript:/i.test(a.href)) n.click();\n"
            + "    }\n"
            + "  }\n"
            + "  unfold(document);\n"
            + "  var timer;\n"
            + "  new MutationObserver(function () { clearTimeout(timer); timer = setTimeout(function () { unfold(document); }, 500); })\n"
            + "    .observe(document.documentElement, { childList: true, subtree: true });\n"
            + "})();\n";

    /**
     * The script, ready to be stored; null only if its header could not be read.
     */
    public static ScriptBundle buildRule(Context context) {
        return ScriptBundle.parse(SCRIPT, null);
    }
}
