package app.password;

import java.util.List;

public interface PasswordRepository {
    boolean deleteById(String id);

    boolean updateEntry(String id, PasswordEntry entry);

    void setExcluded(String url, boolean isExcluded);

    List<PasswordEntry> searchEntries(String query);

    /**
     *
     * @param password
     * @return false on error
     */
    boolean upsertEntry(PasswordEntry password);

    /**
     * Entries are sorted by match score, then by oldest creation time.
     */
    List<PasswordEntry> findByDomain(String origin);

    /**
     * Returns the entry with its password decrypted.
     */
    PasswordEntry getEntry(String passwordEntryId);

    List<PasswordEntry> getAllEntries();

    /**
     * Returns the stored ciphertext without decrypting it.
     */
    PasswordEntry getRawEntry(String passwordEntryId);

    /**
     *
     * @param passwords
     * @return false if the list is null or empty
     */
    boolean saveAll(List<PasswordEntry> passwords);

    String findIdByNameAndUsername(String name, String username);

    /**
     *
     * @return all passes
     */
    List<PasswordEntry> getAllDecrypted();

    /**
     * @return true if no entries are stored
     */
    boolean isEmpty();

    boolean isDomainAllowed(String origin);
}
