/*
 * Manages key pairs kept under a caller-chosen alias: create one if absent, test whether it
 * exists, and fetch its private or public half. Each method declares the checked exceptions of
 * loading the key store and generating keys, so callers must handle storage and algorithm failures
 * themselves.
 */
package app.keystore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface KeyStoreApi {
    void createKeyPair(String cn)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException;

    PrivateKey getPrivateKey(String cn) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException;

    boolean hasKey(String cn)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    PublicKey getPublicKey(String cn)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
