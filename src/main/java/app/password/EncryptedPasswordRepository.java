/*
 * Stores password entries through a PasswordDao and encrypts each password with an AES key, which
 * is itself kept wrapped by an RSA key pair from the key store. The constructor starts two
 * background jobs. One is prepareKey, which ends by releasing a latch. The other loads the
 * excluded domains. Every method that needs the AES key calls getKey, which blocks on that latch,
 * so callers cannot assume the key is ready right after construction. Passwords are encrypted on
 * the way into the DAO and decrypted only by getEntry and getAllDecrypted; the other read methods
 * return the stored ciphertext.
 */
package app.password;

import app.browser.url.UrlHelper;
import app.flags.ReaderSettings;
import app.keystore.KeyStoreApi;
import timber.log.Timber;
import app.ui.util.StringUtils;
import app.util2.UiThreads;
import app.util2.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class EncryptedPasswordRepository implements PasswordRepository {
    public final KeyStoreApi keyStore;
    public final ReaderSettings settings;
    public final PasswordDao passwordDao;
    public final ExcludedDomains exclusions;

    public EncryptedPasswordRepository(final KeyStoreApi keyStore,
                                       final ReaderSettings settings,
                                       final PasswordDao passwordDao,
                                       final ExcludedDomains exclusions) {
        this.keyStore = keyStore;
        this.settings = settings;
        this.passwordDao = passwordDao;
        this.exclusions = exclusions;
        // prepareKey must run here, since only its background job counts down the latch that every
        // getKey caller waits on.
        prepareKey();
        scheduleExclusionLoad();
    }

    /**
     * Orders entries by match score, higher first, then by creation time, older first.
     */
    private int compareEntries(String authority, String name, PasswordEntry e1, PasswordEntry e2) {
        int v1, v2;
        v1 = matchScore(e1, authority, name);
        v2 = matchScore(e2, authority, name);

        // Returning 1 when v1 is lower puts the higher score first; with equal scores the older
        // createdAt comes first, and equal timestamps give 1.
        if (v1 < v2) {
            return 1;
        } else if (v1 > v2) {
            return -1;
        }

        return e1.getCreatedAt() < e2.getCreatedAt() ? -1 : 1;
    }

    public final int matchScore(PasswordEntry e, String authority, String name) {
        // For authority "a.b.com" and name "b.com", an entry named "a.b.com" scores 3, one named
        // "b.com" scores 2, and one named ".b.com" falls through to 1.
        if (authority.equalsIgnoreCase(e.getName())) return 3; //match authority, high priority
        if (name.equalsIgnoreCase(e.getName())) return 2; //match name(pure)
        return 1;
    }

    private void loadExclusions() {
        exclusions.load();
    }

    public final void scheduleExclusionLoad() {
        // exclusions.load runs off the calling thread, so isDomainAllowed calls made before it
        // finishes check the set as it then stands.
        UiThreads.runInBackground(this::loadExclusions);
    }

    public final void prepareKey() {
        // The Base64 text of the RSA-wrapped AES key is kept in the settings value read by
        // getLastSearch; ensureKey writes it back through setLastSearch.
        final String encKey = settings.getLastSearch();
        final boolean exist = CryptoUtils.hasKeyPair(keyStore);
        // textEnc stays null when nothing is stored or the key pair is missing, which sends
        // ensureKey to the branch that makes a new key.
        final byte[] textEnc = encKey == null
                || encKey.isEmpty()
                || !exist
                ? null
                : CryptoUtils.decodeBase64(encKey);
        UiThreads.runInBackground(() -> {
            try {
                ensureKey(textEnc, exist, encKey);
            } finally {
                keyReady.countDown();
            }
        });
    }

    private void ensureKey(byte[] textEnc, boolean exist, String encKey) {
        if (textEnc != null && textEnc.length > 0) {

            // Unwraps the stored AES key, then tests it with an encrypt-decrypt round trip of a
            // fixed text; the stored key is kept only when the round trip matches.
            byte[] key = CryptoUtils.decryptRsa(keyStore, textEnc);

            String textRaw = "Hello";
            final String enc = CryptoUtils.encryptAesRandomIv(key, textRaw);

            if (textRaw.equals(CryptoUtils.decryptAesWithPrefixedIv(key, enc))) {
                Timber.d("Encrypt passed");
                this.encryptedKey = textEnc;
                return;
            }
        }

        // Reached when no stored key passed the round trip; a key pair is created only when the
        // earlier hasKeyPair check found none.
        if (!exist) {
            Timber.d("Init key pair");
            CryptoUtils.createKeyPair(keyStore);
        }

        // A random UUID without its dashes gives 32 hex characters, which deriveKey turns into the
        // new AES key, with settings.getLanguage() as its second input.
        final String key = UUID.randomUUID().toString().replace("-", "");
        final byte[] newKeyAes = CryptoUtils.deriveKey(key, settings.getLanguage());
        final byte[] ret = CryptoUtils.encryptRsa(keyStore, newKeyAes);
        // Existing entries are decrypted with the previously stored key and rewritten under the
        // new one before the new wrapped key is saved, so an exception during that step leaves the
        // old key recorded.
        final byte[] oldKeyAes = CryptoUtils.decryptRsa(keyStore, CryptoUtils.decodeBase64(encKey));
        reencryptAll(oldKeyAes, newKeyAes);
        settings.setLastSearch(CryptoUtils.encodeBase64(ret));
        this.encryptedKey = ret;
        Timber.d("Generate a new secret");
    }

    public final void reencryptAll(final byte[] oldKey, final byte[] newKey) {
        List<PasswordEntry> entries = passwordDao.getAllEntries();

        if (entries != null && !entries.isEmpty()) {
            for (PasswordEntry e : entries) {
                final String plainPass = CryptoUtils.decryptAesWithPrefixedIv(oldKey, e.getPassword());
                final String p = CryptoUtils.encryptAesRandomIv(newKey, plainPass);
                // A null encryption result is stored as an empty string rather than null.
                e.setPassword(StringUtils.emptyIfNull(p));
            }

            // All rewritten entries go back in one DAO saveAll call, which replaces rows by name
            // and username.
            passwordDao.saveAll(entries);
        }
    }

    /**
     * Holds the RSA-wrapped AES key; volatile because ensureKey writes it on a background thread
     * and getKey reads it on others.
     */
    public volatile byte[] encryptedKey;

    /**
     * Count of one, released once by the prepareKey job.
     */
    private final CountDownLatch keyReady = new CountDownLatch(1);

    /**
     * Unwraps the AES key through the key store on each call. It waits for ensureKey to finish
     * setting encryptedKey.
     */
    public final byte[] getKey() {
        try {
            keyReady.await();
        } catch (InterruptedException ie) {
            // On interruption the flag is restored and the key is unwrapped without further
            // waiting, so encryptedKey may not be set yet.
            Thread.currentThread().interrupt();
        }
        return CryptoUtils.decryptRsa(keyStore, this.encryptedKey);
    }

    @Override
    public boolean deleteById(String id) {
        return passwordDao.deleteById(id);
    }

    @Override
    public boolean updateEntry(final String id, final PasswordEntry entry) {
        if (id == null || id.isEmpty() || entry == null) return false;
        // Encrypts the password in place, so the caller's entry now holds ciphertext; a null
        // password stays null, and toContentValues then leaves the stored column unchanged.
        if (entry.getPassword() != null)
            entry.setPassword(CryptoUtils.encryptAesRandomIv(getKey(), entry.getPassword()));
        return passwordDao.updateEntry(id, entry);
    }

    @Override
    public void setExcluded(final String url, final boolean shouldExclude) {
        if (exclusions.setExcluded(url, shouldExclude)) {
            exclusions.save();
        }
    }

    @Override
    public List<PasswordEntry> searchEntries(String query) {
        return passwordDao.searchEntries(query);
    }

    @Override
    public boolean upsertEntry(final PasswordEntry entry) {
        if (entry == null) return false;
        // Same in-place encryption as updateEntry; the DAO then replaces any row with the same
        // name and username.
        if (entry.getPassword() != null)
            entry.setPassword(CryptoUtils.encryptAesRandomIv(getKey(), entry.getPassword()));
        return passwordDao.upsertEntry(entry);
    }

    @Override
    public List<PasswordEntry> findByDomain(final String url) {
        String authority = UrlHelper.instance.getAuthority(url);

        // An empty authority yields an empty list without querying.
        if (authority.isEmpty()) return new ArrayList<>();

        final String name = UrlHelper.instance.getSiteName(url);

        List<PasswordEntry> results;
        // Example: authority "a.b.com" with name "b.com" queries "a.b.com", "b.com" and names
        // ending in ".b.com"; when name equals authority, only the authority and its dotted-suffix
        // form are queried. Results keep ciphertext passwords.
        if (name.equals(authority)) {
            results = passwordDao.queryByNames(new String[]{authority, "." + authority});
        } else {
            results = passwordDao.queryByNames(new String[]{authority, name, "." + name});
        }

        // Sorts by matchScore descending, with ties going to the older entry first.
        Collections.sort(results, (e1, e2) ->
                compareEntries(authority, name, e1, e2)
        );
        return results;
    }

    @Override
    public PasswordEntry getEntry(final String id) {
        PasswordEntry entry = passwordDao.getEntryById(id);
        if (entry != null && entry.getPassword() != null) {
            // Replaces the password with plaintext; getRawEntry returns the same row with its
            // stored ciphertext.
            entry.setPassword(CryptoUtils.decryptAesWithPrefixedIv(getKey(), entry.getPassword()));
        }
        return entry;
    }

    @Override
    public List<PasswordEntry> getAllEntries() {
        // Passwords stay in their stored, encrypted form.
        return passwordDao.getAllEntries();
    }

    @Override
    public PasswordEntry getRawEntry(String id) {
        return passwordDao.getEntryById(id);
    }

    @Override
    public boolean saveAll(List<PasswordEntry> entries) {
        if (entries == null || entries.isEmpty()) return false;
        // The key is fetched once for the whole batch; each entry is encrypted in place before the
        // DAO replaces rows matching its name and username.
        final byte[] key = getKey();
        for (PasswordEntry e : entries) {
            e.setPassword(CryptoUtils.encryptAesRandomIv(key, e.getPassword()));
        }
        return passwordDao.saveAll(entries);
    }

    @Override
    public String findIdByNameAndUsername(String name, String username) {
        return passwordDao.findIdByNameAndUsername(name, username);
    }

    @Override
    public List<PasswordEntry> getAllDecrypted() {
        List<PasswordEntry> entries = passwordDao.getAllEntries();
        if (entries != null && !entries.isEmpty()) {
            // getKey is called only when there is at least one entry, so an empty store never
            // waits on the latch.
            byte[] key = getKey();
            for (PasswordEntry p : entries) {
                if (p.getPassword() != null) {
                    p.setPassword(CryptoUtils.decryptAesWithPrefixedIv(key, p.getPassword()));
                }
            }
        }
        return entries;
    }

    @Override
    public boolean isEmpty() {
        // count returns 0 when its query fails, so a failed count also reads as empty.
        return passwordDao.count() <= 0;
    }

    @Override
    public boolean isDomainAllowed(final String url) {
        // The isPasswordsEnabled flag becomes the answer for any domain not in the exclusion set;
        // a listed domain is always refused.
        final boolean autoExclude = settings.getLayoutFlags().isPasswordsEnabled();
        return exclusions.allows(url, autoExclude);
    }

}
