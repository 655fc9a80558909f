/*
 * Bit flags for WebTab.openUrlWithFlags, tested there with a bitwise AND.
 */
package app.tabs2;

public class TabFlags {
    public static int FLAG_SKIP_HISTORY = 1;
}
