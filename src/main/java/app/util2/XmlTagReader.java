/*
 * Splits a character stream into opening tags, closing tags and text runs, one token per call, as
 * a loose tokenizer rather than a full XML parser. setInput must come first; each advance then
 * reads until parseElement accepts the accumulated characters, stores the token in element and its
 * kind in elementType. Text is closed when a '<' arrives, and a tag is closed at a '>' outside
 * balanced quotes. getAttribute then reads quoted attributes from the current tag.
 */
package app.util2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Element types: 0 before the first element, 1 at the end of input,
 * 2 opening tag, 3 closing tag, 4 text.
 */
public class XmlTagReader {
    /**
     * buffer holds the single character read per step, and pending collects the characters of the
     * token not yet emitted.
     */
    public final char[] buffer = new char[1];
    public final StringBuilder pending = new StringBuilder();

    public InputStreamReader reader = null;
    /**
     * Starts at -1 until setInput or the first advance, then holds one of the codes listed above.
     */
    public int elementType = -1;
    public String element = null;

    /**
     * Removes whitespace at both ends in place. The tail is deleted first so that start still
     * points at the right index when the head is deleted.
     */
    public static void trimWhitespace(StringBuilder sb) {
        int end = sb.length();
        int start = 0;

        while (start < end && Character.isWhitespace(sb.charAt(start))) {
            ++start;
        }
        while (start < end && Character.isWhitespace(sb.charAt(end - 1))) {
            --end;
        }

        sb.delete(end, sb.length());
        sb.delete(0, start);
    }

    public String getElement() {
        return  element;
    }

    /**
     * Looks for ` NAME="` in all-upper and then all-lower case, so a mixed-case attribute name is
     * not found. The value ends at the first `" `, `">` or `"/>`, and escaped quotes are
     * unescaped. For element `<a href="x.html">` and name "href", the match is at 2, the value
     * starts at 2+4+3=9, `">` is at 15, and the result is "x.html".
     */
    public String getAttribute(String name) {
        if (element == null || name == null || name.isEmpty() ||
            element.length() < name.length() || element.charAt(0) != '<') {
            return null;
        }

        int startIndex = element.indexOf(" " + name.toUpperCase(Locale.ROOT) + "=\"");
        if (startIndex < 0) {
            startIndex = element.indexOf(" " + name.toLowerCase(Locale.ROOT) + "=\"");
        }

        if (startIndex <= 0 || element.length() <= startIndex + 1) {
            return  null;
        }

        startIndex += name.length() + 3;
        int endIndex = element.indexOf("\" ", startIndex);
        if (endIndex < 0) {
            endIndex = element.indexOf("\">", startIndex);
        }
        if (endIndex < 0) {
            endIndex = element.indexOf("\"/>", startIndex);
        }

        if (endIndex > startIndex) {
            String str = element.substring(startIndex, endIndex);
            return  str.replace("\\\"", "\"");
        }

        return null;
    }

    /**
     * A call with elementType -1 only moves the state to 0, without reading. After that, a '<'
     * first tries to close the pending text as a token and then starts the next one. Any other
     * character is appended, and a '>' tries to close a tag. Returns 1 when the input runs out.
     */
    public int advance() throws IOException {
        if (elementType == -1) {
            // Initial state.
            elementType = 0;
            return elementType;
        }

        while (reader.read(buffer) != -1) {
            if ('<' == buffer[0] && parseElement()) {
                pending.append(buffer[0]);
                return elementType;
            }

            pending.append(buffer[0]);
            if ('>' == buffer[0] && parseElement()) {
                return elementType;
            }
        }

        return 1;
    }

    public void setInput(InputStream stream) {
        if (stream == null) {
            throw new NullPointerException("inputStream == null");
        }

        reader = new InputStreamReader(stream);
        elementType  = 0;
    }

    /**
     * Anything that does not both start with '<' and end with '>' counts as text. For example,
     * "</b>" gives 3, "<b>" gives 2 and "hi" gives 4.
     */
    public final int classifyElement(String element) {
        if (element == null || element.isEmpty()) {
            throw new NullPointerException("element == null || element.isEmpty()");
        } else if (element.charAt(0) != '<' || element.charAt(element.length() - 1) != '>') {
            return 4;
        }

        return (element.charAt(1) == '/') ? 3 : 2;
    }

    public final boolean parseElement() {
        trimWhitespace(pending);
        int len = pending.length();
        if (len == 0) {
            return false;
        }

        // A tag is accepted only if its last character is '>' and its quotes are balanced.
        // Otherwise false is returned and reading continues.
        if (pending.charAt(0) == '<') {
            int i;
            char c = '<';
            // Skips the tag name, which is made of letters, digits, ':', '!', '-' and '/', so
            // quote counting starts after it.
            for (i = 1; i < len; i++) {
                c = pending.charAt(i);
                if (c != ':' && c != '!' && c != '-' && c != '/' &&
                    (c < 'a' || 'z' < c) && (c < 'A' || 'Z' < c) &&
                    (c < '0' || '9' < c)) {
                    break;
                }
            }

            // Figure out what the last character is to differentiate between
            // <br/> and <br />
            if (c != '>') {
                c = pending.charAt(len - 1);
            }

            if (c != '>') {
                return false;
            }

            // Counts only quotes of the kind that opened the current quoted span, and a backslash
            // skips the next character. In `<a t="it's">` the apostrophe is ignored and two double
            // quotes are counted, so the tag is complete.
            int quoteCount = 0;
            char quoteChar = '-';
            for (; i < len - 1; i++) {
                char c0 = pending.charAt(i);
                if (c0 == '\\') {
                    // Skip escaped character.
                    i++;
                    continue;
                } else if (c0 == '"' || c0 == '\'') {
                    if ((quoteCount % 2) == 0)
                        quoteChar = c0;
                    if (c0 == quoteChar)
                        quoteCount++;
                }
            }

            // Unbalanced quotes, thus we are not done.
            if ((quoteCount % 2) != 0) {
                return false;
            }
        }

        // This could be text or an element.
        element = pending.toString();
        elementType = classifyElement(element);
        pending.delete(0, len);

        return  true;
    }
}
