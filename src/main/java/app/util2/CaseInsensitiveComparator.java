/*
 * Orders two strings character by character, comparing the uppercased pinyin reading of each
 * Chinese character, or the character itself otherwise, so Chinese text sorts by reading and Latin
 * text sorts without regard to case.
 */
package app.util2;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Locale;

public class CaseInsensitiveComparator {

    public static int compareIgnoreCase(String source, String target) {
        // Two nulls are equal, and a null sorts after any non-null string.
        if (source == null && target == null) return 0;

        if (source == null) {
            return 1;
        } else if (target == null) {
            return -1;
        }

        int sourceSize = source.length();
        int targetSize = target.length();
        if (sourceSize == 0 || targetSize == 0) {
            return sourceSize - targetSize;
        }

        for (int i = 0, j = 0; i < sourceSize && j < targetSize; i++, j++) {
            int result = toPinyin(source.charAt(i)).toUpperCase(Locale.ROOT)
                    .compareTo(toPinyin(target.charAt(j)).toUpperCase(Locale.ROOT));
            if (result != 0) {
                return result;
            }
        }

        // When one string is a prefix of the other, the shorter sorts first: "ab" against "abc"
        // gives 2 - 3 = -1.
        return sourceSize - targetSize;
    }

    /**
     * A Chinese character stands for its first pinyin reading without the tone number; any other
     * character stands for itself.
     */
    public static String toPinyin(char c) {
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
        if (readings == null || readings.length == 0) {
            return String.valueOf(c);
        }
        return readings[0].replaceAll("[0-9]", "");
    }
}
