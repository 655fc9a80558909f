package app.password;

import java.util.List;

/**
 * Storage interface. Implementations keep name and username unique through saveAll and
 * upsertEntry.
 */
public interface PasswordDao {

    /**
     *
     * @param id
     * @return  false if not deleted from the data source
     */
    boolean deleteById(String id);

    List<PasswordEntry> queryByNames(String[] names);

    PasswordEntry getEntryById(String id);

    String findIdByNameAndUsername(String name, String username);

    /**
     *
     * @return not null
     */
    List<PasswordEntry> getAllEntries();

    int count();
    /**
     * save passwords into database
     * @param passwords
     * @return false if the list is null or empty
     */
    boolean saveAll(List<PasswordEntry> passwords);

    List<PasswordEntry> searchEntries(String keyword);

    /**
     * update by id
     * @param passwordEntryId
     * @param entry
     * @return false on error
     */
    boolean updateEntry(String passwordEntryId, PasswordEntry entry);

    /**
     * update or insert the entry
     * @param entry
     * @return false on error
     */
    boolean upsertEntry(PasswordEntry entry);
}
