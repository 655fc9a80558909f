package app.core.ui.util;

/**
 * Tidies multi-line text typed by the user before it is stored: line endings become "\n",
 * non-breaking spaces plain spaces, and leading and trailing whitespace is removed. Null gives "".
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A0', ' ').trim();
    }
}
