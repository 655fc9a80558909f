package app.util2;

/**
 * User agent choices kept per site: -999 marks a custom agent string, -1000 "no choice".
 */
public class UserAgentUtils {
    public static final int CUSTOM = -999;

    public static boolean isCustom(int choice) {
        return choice == CUSTOM;
    }

    /**
     * One line of text: line breaks and runs of blanks become one space, ends trimmed.
     */
    public static String normalize(String ua) {
        // \s+ matches tabs and line breaks too. For example, "a\n\t b " gives "a b".
        return ua == null ? null : ua.replaceAll("\\s+", " ").trim();
    }
}
