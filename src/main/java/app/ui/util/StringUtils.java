/*
 * Stateless static string helpers for display and parsing, each working on its arguments alone;
 * isEmpty and defaultIfEmpty are the only ones reused inside the class.
 */
package app.ui.util;

import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class StringUtils {

    public static String firstCodePoint(String input) {
        // Uses codePointAt, so a surrogate pair comes back as one two-char string rather than half
        // a pair; null or empty input gives an empty string.
        return input == null || input.isEmpty() ? "" : new String(Character.toChars(input.codePointAt(0)));
    }

    public static String randomAlphanumeric(int length) {
        if (length <= 0) {
            return "";
        }
        Random random = new Random();
        // The pool is 26 lowercase letters plus 10 digits, so each position is one of 36
        // characters picked uniformly by nextInt.
        String VALID_CHARS =  "abcdefghijklmnopqrstuvwxyz" + "0123456789";
        StringBuilder buffer = new StringBuilder(length);
        final int count = VALID_CHARS.length();
        for (int i = 0; i < length; i++) {
            buffer.append(VALID_CHARS.charAt(random.nextInt(count)));
        }
        return buffer.toString();
    }

    public static CharSequence toHtml(List<Pair<String, String>> nameValuePairs) {
        if (nameValuePairs == null || nameValuePairs.isEmpty()) {
            return "";
        }

        // Pairs are separated by a line break, a non-empty name is bolded on its own line above
        // its value, and empty parts are skipped; for [(A, 1), (null, 2)] the markup is
        // <b>A</b><br />1<br />2. Names and values go in unescaped, so any tags in them are parsed
        // as HTML.
        StringBuilder builder = new StringBuilder();
        int size = nameValuePairs.size();
        for (int i = 0; i < size; i++) {
            Pair<String, String> nameValuePair = nameValuePairs.get(i);
            if (i > 0) {
                builder.append("<br />");
            }
            if (!isEmpty(nameValuePair.first)) {
                builder.append("<b>").append(nameValuePair.first).append("</b>").append("<br />");
            }
            if (!isEmpty(nameValuePair.second)) {
                builder.append(nameValuePair.second);
            }
        }

        return HtmlCompat.fromHtml(builder.toString(), 0);
    }

    public static int indexOfIgnoreCase(String input, String content) {
        // With either string empty, String.indexOf decides: an empty content gives 0, and an empty
        // input with non-empty content gives -1.
        if (content.isEmpty() || input.isEmpty()) {
            return input.indexOf(content);
        }

        for (int i = 0; i < input.length(); i++) {
            // 当剩余子字符串的长度小于 keyword 的长度时，无需继续比较
            if (i + content.length() > input.length()) {
                return -1;
            }

            int j = i;
            int k = 0;
            while (j < input.length() && k < content.length()) {
                // Characters are lower-cased one at a time, so searching "AB" in "xab" matches at
                // index 1.
                if (Character.toLowerCase(input.charAt(j)) == Character.toLowerCase(content.charAt(k))) {
                    j++;
                    k++;
                } else {
                    break;
                }
            }

            if (k == content.length()) {
                return i;
            }
        }

        return -1;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static String joinInts(char separator, int[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        // Every element but the last gets a trailing separator, so {1, 2, 3} with ',' becomes
        // 1,2,3.
        for (int i = 0; i < array.length - 1; i++) {
            buf.append(array[i]).append(separator);
        }
        buf.append(array[array.length - 1]);
        return buf.toString();
    }

    public static String joinChars(char separator, Iterable iterable) {
        if (iterable == null) {
            // A null iterable gives null, unlike the empty string returned for an empty one;
            // elements are appended through their string form.
            return null;
        } else {
            Iterator iterator = iterable.iterator();
            if (!iterator.hasNext()) {
                return "";
            } else {
                StringBuilder buf = new StringBuilder();
                while (true) {
                    buf.append(iterator.next());
                    if (!iterator.hasNext()) {
                        return buf.toString();
                    }
                    buf.append(separator);
                }
            }
        }
    }

    public static CharSequence truncateChars(CharSequence text, int maxLength) {
        // The ellipsis is appended after maxLength characters, so the result can be three
        // characters longer than maxLength; text at or under the limit comes back unchanged.
        return text != null && text.length() > maxLength ? text.subSequence(0, maxLength) + "..." : text;
    }

    public static String truncate(String text, int maxLength) {
        return text != null && text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }

    public static String nullToEmpty(String input) {
        return input == null ? "" : input;
    }

    public static String stripWhitespace(String input) {
        if (isEmpty(input)) {
            return input;
        }
        final int size = input.length();
        final char[] filteredChars = new char[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            final char currentChar = input.charAt(i);
            if (!Character.isWhitespace(currentChar)) {
                // Character.isWhitespace is false for a no-break space, so it lands in this branch
                // and is turned into a plain space here.
                filteredChars[count++] = currentChar == '\u00A0' ? ' ' : currentChar;
            } else if (currentChar != '\r') {
                filteredChars[count++] = " ".charAt(0);
            }
        }
        return new String(filteredChars, 0, count);
    }

    public static String emptyIfNull(String input) {
        return defaultIfEmpty(input, "");
    }

    public static String defaultIfEmpty(String input, String defaultValue) {
        return input == null || input.isEmpty() ? defaultValue : input;
    }

    public static List<String> splitTrimmed(String string, char splitBy) {
        List<String> out = new ArrayList<>();
        if (string != null && !string.isEmpty()) {
            int stringLength = string.length();
            // Each token runs to the next separator and is trimmed, and the loop's pos++ then
            // skips that separator. Empty tokens are kept except after a trailing separator:
            // ",a,,b," gives ["", "a", "", "b"].
            for (int pos = 0; pos < stringLength; pos++) {
                int nextPos = string.indexOf(splitBy, pos);
                if (nextPos < 0) {
                    nextPos = stringLength;
                }
                String token = string.substring(pos, nextPos).trim();
                out.add(token);
                pos = nextPos;
            }
        }
        return out;
    }

    public static int[] splitToInts(String string, char splitBy) {
        if (string == null || string.length() == 0) {
            return new int[0];
        }
        String[] split = string.split(String.valueOf(splitBy));
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                // An entry that does not parse leaves 0 in its slot, so "1,x,3" gives {1, 0, 3}.
                out[i] = Integer.parseInt(split[i]);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public static String abbreviateMiddle(String str, int maxWidth) {
        if (str == null || maxWidth < 5 || str.length() <= maxWidth) {
            return str;
        }
        int strLength = str.length();
        // The three ellipsis characters count toward maxWidth: for maxWidth 10, 4 characters are
        // kept from the start and 3 from the end, giving exactly 10.
        int leftHalfLen = maxWidth / 2 - 1;
        int rightHalfLen = maxWidth - leftHalfLen - 3;
        String leftHalf = str.substring(0, leftHalfLen);
        String rightHalf = str.substring(strLength - rightHalfLen);

        return leftHalf + "..." + rightHalf;
    }
}
