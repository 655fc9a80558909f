package app.backup;

/**
 * All of exportable items need implement this interface
 */
public interface BackupItem {
    /**
     * Export a string from the item
     *
     * @return content
     */
    String export();

    /**
     * Import data to the item
     *
     * @param text text encoded by base64
     */
    boolean importData(String text);

    /**
     * Key name for the item
     *
     * @return key name
     */
    String getKey();
}
