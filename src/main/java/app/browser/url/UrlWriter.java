/*
 * Sends small JavaScript snippets built by LogMessages to a JsEvaluator, one evaluation per
 * snippet, with the evaluator's second argument left at its default. Every method does nothing
 * when the evaluator is null, and the text-carrying ones also do nothing when the string is null
 * or empty; their text passes through escapeJsString before going into a snippet.
 */
package app.browser.url;

import kotlin.text.StringsKt;

/**
 * Runs generated JavaScript snippets on a {@link JsEvaluator}. */

public final class UrlWriter {

    /**
     * Shared instance; the class keeps no other fields, so calls share no state.
     */
    public static final UrlWriter instance = new UrlWriter();

    public final void writeNewline(JsEvaluator jsEvaluator) {
        if (jsEvaluator == null) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.newline(), null, 2, null);
    }
    public final void writeSeparator(JsEvaluator jsEvaluator) {
        if (jsEvaluator == null) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.separator(), null, 2, null);
    }
    public final void writeQuoted(JsEvaluator jsEvaluator, String str) {
        if (jsEvaluator == null || str == null || str.length() == 0) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.quoted(escapeJsString(str)), null, 2, null);
    }
    public final void writeText(JsEvaluator jsEvaluator, String str) {
        if (jsEvaluator == null || str == null || str.length() == 0) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.text(escapeJsString(str)), null, 2, null);
    }
    public final void writeSpace(JsEvaluator jsEvaluator) {
        if (jsEvaluator == null) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.space(), null, 2, null);
    }
    public final void writeTab(JsEvaluator jsEvaluator) {
        if (jsEvaluator == null) {
            return;
        }
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, LogMessages.instance.tab(), null, 2, null);
    }
    /**
     * Two evaluations in this order, so the line end always follows the escaped text.
     */
    public final void writeLine(JsEvaluator jsEvaluator, String str) {
        if (jsEvaluator == null || str == null || str.length() == 0) {
            return;
        }
        LogMessages messages = LogMessages.instance;
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, messages.text(escapeJsString(str)), null, 2, null);
        JsEvaluator.DefaultImpls.evaluateJavaScript$default(jsEvaluator, messages.lineEnd(), null, 2, null);
    }
    private static String escapeJsString(String str) {
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
