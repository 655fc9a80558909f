/*
 * Treats null, empty, or the literal text null as blank.
 */
package app.util2;

public class StringUtils {
    public static boolean isBlank(String content) {
        return content == null || content.isEmpty() || "null".equals(content);
    }
}
