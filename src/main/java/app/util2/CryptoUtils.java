/*
 * Encrypts strings and files with AES in CBC mode under a fresh random IV stored in front of the
 * ciphertext, and decrypts them by reading that IV back. Keys come from the caller or from
 * deriveKey, which turns a password and salt into 32 bytes. encryptRsa and decryptRsa use the
 * key-store pair under KEY_ALIAS, which createKeyPair must have made first. Methods that use a
 * cipher or the key store catch their exceptions, log them, and report failure as null or false,
 * or only log it.
 */
package app.util2;

import android.util.Base64;

import app.keystore.KeyStoreApi;
import app.net.util.UrlResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * AES for stored secrets and backups, with the AES key wrapped by an RSA pair in the key store.
 * AES output is the 16-byte random IV followed by the CBC ciphertext; for strings that is Base64
 * encoded. Failures give null (false for files) and are logged.
 */
public final class CryptoUtils {

    /**
     * Alias of the RSA pair that wraps the password key.
     */
    public static final String KEY_ALIAS = "passwords";

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text become 16 bytes of ciphertext
     * and 16 bytes become 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";
    /**
     * With PKCS#1 v1.5 padding the input must be at least 11 bytes shorter than the key's modulus,
     * or doFinal throws and the caller gets null.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    /**
     * CBC needs an IV exactly one AES block long, which is 16 bytes.
     */
    private static final int IV_SIZE = 16;

    private CryptoUtils() {
    }

    // ===== key store =====

    public static boolean hasKeyPair(KeyStoreApi keyStore) {
        try {
            // A key store that can't be read counts as having no pair.
            return keyStore.hasKey(KEY_ALIAS);
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    public static void createKeyPair(KeyStoreApi keyStore) {
        try {
            keyStore.createKeyPair(KEY_ALIAS);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static byte[] encryptRsa(KeyStoreApi keyStore, byte[] data) {
        try {
            PublicKey key = keyStore.getPublicKey(KEY_ALIAS);
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public static byte[] decryptRsa(KeyStoreApi keyStore, byte[] data) {
        // Null input gives null output, so a failed result can be passed straight in without a
        // check.
        if (data == null) {
            return null;
        }
        try {
            PrivateKey key = keyStore.getPrivateKey(KEY_ALIAS);
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    // ===== keys =====

    /**
     * A 256-bit AES key from the password and salt (PBKDF2 with HMAC-SHA1, 10000 rounds); the
     * same pair always gives the same key. Null when either is null.
     */
    public static byte[] deriveKey(String password, String salt) {
        if (password == null || salt == null) {
            return null;
        }
        try {
            // Asking for 256 bits yields a 32-byte key, which SecretKeySpec later uses as AES-256.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    // ===== strings =====

    public static String encryptAesRandomIv(byte[] key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            // A new IV for each call makes the same text under the same key encrypt differently
            // every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout example: 5 bytes of text give 16 bytes of ciphertext, the IV makes it 32
            // bytes, and Base64 turns that into 44 characters.
            byte[] out = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
            return encodeBase64(out);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public static String decryptAesWithPrefixedIv(byte[] key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] data = decodeBase64(text);
            // Input no longer than the IV holds no ciphertext block, so it returns null before
            // doFinal is reached; malformed Base64 throws and is caught below.
            if (data.length <= IV_SIZE) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_SIZE));
            // Decryption starts right after the IV; a wrong key usually fails the padding check,
            // throws, and returns null.
            return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * encryptAesRandomIv with the key derived from seed and salt.
     */
    public static String encryptAesCbc(String seed, String salt, String text) {
        // The key is derived again on every call, so each call pays for the 10000 PBKDF2 rounds.
        return encryptAesRandomIv(deriveKey(seed, salt), text);
    }

    public static String decryptAesCbc(String seed, String salt, String text) {
        return decryptAesWithPrefixedIv(deriveKey(seed, salt), text);
    }

    // ===== files =====

    public static boolean encryptFile(byte[] key, File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            in = new FileInputStream(source);
            OutputStream file = new FileOutputStream(target);
            // The IV is written straight to the file before the cipher stream wraps it, so it
            // stays plain at the head where decryptFile expects it.
            file.write(iv);
            out = new CipherOutputStream(file, cipher);
            copy(in, out);
            // Closing the cipher stream runs doFinal and writes the last padded block, which flush
            // in copy does not do.
            out.close();
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            UrlResourceLoader.closeQuietly(in);
            UrlResourceLoader.closeQuietly(out);
        }
    }

    public static boolean decryptFile(byte[] key, File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            InputStream file = new FileInputStream(source);
            in = file;
            byte[] iv = new byte[IV_SIZE];
            int read = 0;
            // read may return fewer bytes than asked, hence the loop; a source shorter than 16
            // bytes returns false before the target is created.
            while (read < IV_SIZE) {
                int n = file.read(iv, read, IV_SIZE - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            in = new CipherInputStream(file, cipher);
            out = new FileOutputStream(target);
            copy(in, out);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            UrlResourceLoader.closeQuietly(in);
            UrlResourceLoader.closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The flush pushes out any buffered bytes but does not finish a cipher stream; that is
        // left to close.
        out.flush();
    }

    // ===== Base64 =====

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line with no newlines, and decodeBase64 uses the same
        // flag.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }
}
