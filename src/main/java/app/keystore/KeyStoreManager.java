/*
 * Implements the key pair contract on the Android Keystore, where keys are addressed by alias.
 * Each call loads a fresh KeyStore instance, so nothing is cached between calls. createKeyPair
 * returns early when the alias exists, otherwise it generates an RSA pair with a spec chosen by
 * API level. The getters return null for an unknown alias.
 */
package app.keystore;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class KeyStoreManager implements KeyStoreApi {
    /**
     * The application context is kept rather than the caller's, so the manager does not hold an
     * activity.
     */
    public final Context appContext;

    public KeyStoreManager(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void createKeyPair(String cn) throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // An existing pair is kept, which makes repeated calls with the same alias harmless.
        if (hasKey(cn)) {
            return;
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        AlgorithmParameterSpec spec;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 the alias is cn and the 2048-bit key may encrypt and decrypt, with
            // PKCS#1 v1.5 as the only padding allowed.
            spec = new KeyGenParameterSpec.Builder(cn, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
            kpg.initialize(spec);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On 4.3 to 5.1 the older spec needs a self-signed certificate: subject CN=cn (alias
            // "sync" gives "CN=sync"), a random non-negative 64-bit serial, and validity from now
            // for 20 years.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 20);
            KeyPairGeneratorSpec.Builder pgsBuilder = new KeyPairGeneratorSpec.Builder(appContext)
                    .setAlias(cn)
                    .setSubject(new X500Principal("CN=" + cn))
                    .setSerialNumber(new BigInteger(64, new SecureRandom()))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime());
            // Key size can only be set from 4.4; on 4.3 the provider's default size applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pgsBuilder.setKeySize(2048);
            }
            spec = pgsBuilder.build();
            kpg.initialize(spec);
        }
        // The pair is stored under the alias as a side effect, so the returned object is not
        // needed.
        kpg.generateKeyPair();
    }

    @Override
    public PrivateKey getPrivateKey(String cn) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before any lookup; the Android store takes no input stream.
        ks.load(null);
        if (!ks.containsAlias(cn)) {
            return null;
        }
        // Android Keystore entries have no password, hence the null.
        return (PrivateKey) ks.getKey(cn, null);
    }

    @Override
    public boolean hasKey(String cn) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks.containsAlias(cn);
    }

    @Override
    public PublicKey getPublicKey(String cn) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(cn)) {
            return null;
        }
        // The public key is read from the certificate stored with the pair.
        return ks.getCertificate(cn).getPublicKey();
    }
}
