/*
 * Tests characters against a bitmask of ASCII ranges plus an optional list of extra code points,
 * for one character, for every character of a string, or for any character of one. The string
 * checks first prune the extra list with excludeMasked, so each character is tested against the
 * ranges and then only against extras the ranges do not cover. It also finds the first whitespace
 * character from a start index. The shared instance keeps no fields.
 */
package app.browser.url;

import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;

import java.util.Arrays;

public final class CharClasses {

    public static final CharClasses instance = new CharClasses();

    /**
     * Default-argument bridge: bit 4 of flags replaces exclude with null, so only the mask
     * decides; marker is ignored.
     */
    public static boolean matchesMask$default(CharClasses charClasses, int cp, int mask, int[] exclude, int flags, Object marker) {
        return charClasses.matchesMask(cp, mask, (flags & 4) != 0 ? null : exclude);
    }

    public static boolean allCharsMatch$default(CharClasses charClasses, String s, int mask, int[] exclude, int flags, Object marker) {
        return charClasses.allCharsMatch(s, mask, (flags & 4) != 0 ? null : exclude);
    }

    /** Mask 1 = uppercase, 2 = lowercase, 4 = digit, 8 = hex; the extra characters also match */
    public boolean matchesMask(int cp, int mask, int[] exclude) {
        // With no ranges selected, only membership in exclude counts, and a null or empty list
        // gives false.
        if (mask == 0) return exclude != null && exclude.length != 0 && ArraysKt.contains(exclude, cp);

        if ((mask & 1) != 0 && cp >= 65 && cp <= 90) return true;
        if ((mask & 2) != 0 && cp >= 97 && cp <= 122) return true;
        if ((mask & 4) != 0 && cp >= 48 && cp <= 57) return true;
        // Example: 'b' (98) with mask 8 matches through the 97..102 range, while 'g' (103) does
        // not.
        if ((mask & 8) != 0 && (cp >= 48 && cp <= 57 || cp >= 97 && cp <= 102 || cp >= 65 && cp <= 70)) return true;

        return exclude != null && exclude.length != 0 && ArraysKt.contains(exclude, cp);
    }

    public boolean allCharsMatch(String s, int mask, int[] exclude) {
        // A null or empty string never counts as all matching.
        if (s == null || s.length() <= 0) return false;

        // Nothing could match, so this fails before scanning.
        if (mask == 0 && (exclude == null || exclude.length == 0)) {
            return false;
        }
        // Pruned once up front, so the loop tests the ranges first and the list only for the
        // characters the ranges miss.
        int[] exclusions = excludeMasked(mask, exclude);

        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Passing null keeps matchesMask to the ranges, and the pruned list is checked
            // separately.
            if (!matchesMask(c, mask, null) && (exclusions == null || !ArraysKt.contains(exclusions, c))) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAnyChar(String s, int mask, int[] exclude) {
        if (s == null || s.length() == 0) return false;

        if (mask == 0 && (exclude == null || exclude.length == 0)) {
            return false;
        }
        int[] exclusions = excludeMasked(mask, exclude);

        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Returns at the first hit; otherwise the whole string is scanned.
            if (matchesMask(c, mask, null) || exclusions != null && ArraysKt.contains(exclusions, c)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAnyOf(String s, int[] chars) {
        // Mask 0 means only the listed characters count.
        return containsAnyChar(s, 0, chars);
    }

    /**
     * Returns the extra characters that are NOT already covered by the mask, sorted,
     * or null if none remain.
     * Example: digits are dropped when the mask includes digits.
     */
    public int[] excludeMasked(int mask, int[] exclude) {
        // With mask 0 nothing is pruned, so the same array comes back, unsorted.
        if (exclude == null || exclude.length == 0 || mask == 0) return exclude;

        int[] temp = new int[exclude.length];
        int idx = 0;

        for (int ch : exclude) {
            if (!matchesMask(ch, mask, null)) {
                temp[idx++] = ch;
            }
        }
        // Example: mask 4 with {'5','-','.'} drops '5' and returns {45,46}; if every entry were a
        // digit, null comes back.
        if (idx <= 0) return null;

        int[] result = Arrays.copyOf(temp, idx);
        if (idx > 1) {
            ArraysKt.sort(result);
        }
        return result;
    }

    public boolean isWhitespace(char c) {
        return c == ' ' ||
                c == '\n' ||
                c == '\t' ||
                c == '\u00A0' || // non-breaking space
                CharsKt.isWhitespace(c);
    }

    public int indexOfWhitespace(String input, int start) {
        // Gives -1 for null input or for a start at or past the end.
        if (input == null || start >= input.length()) return -1;

        for (int i = start, len = input.length(); i < len; ++i) {
            if (isWhitespace(input.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
