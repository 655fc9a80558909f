package app.browser.url;

/**
 * Scripts that type into the focused field of a page, as the keyboard would; text arguments come
 * already escaped for a double-quoted JavaScript string.
 */
public final class LogMessages {
    public static final LogMessages instance = new LogMessages();

    public final String insert(String escapedText) {
        // insertText types at the caret of the focused field, so the page sees input as it would
        // from the keyboard. The text goes into the string unchanged.
        return "(function(){document.execCommand(\"insertText\",false,\"" + escapedText + "\")})();";
    }

    public final String text(String escapedText) {
        return insert(escapedText);
    }

    public final String quoted(String escapedText) {
        // Example: abc becomes \"abc\", which the page receives as "abc" with its quotes.
        return insert("\\\"" + escapedText + "\\\"");
    }

    public final String newline() {
        return insert("\\n");
    }

    public final String lineEnd() {
        return insert("\\n");
    }

    public final String separator() {
        return insert("/");
    }

    public final String space() {
        return insert(" ");
    }

    public final String tab() {
        return insert("\\t");
    }
}
