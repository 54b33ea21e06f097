/*
 * Keeps a process-wide 64-byte value and reorders identifier strings. The static initializer
 * tries, on first use of the class, to create an RSA key pair in the Android KeyStore under the
 * alias "buildversioncheck" if none exists. setupKeys then takes the first 64 bytes of that key's
 * encoded public key as realmConfig. When the keystore path fails, it uses instead a random
 * 64-byte value persisted as Base64 in the default shared preferences. getRealmConfig returns null
 * until setupKeys has set the value.
 */
package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.welnemex.error.VariableException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

@SuppressWarnings({"unchecked", "deprecation"})
public class VariableUtil {

    static {
        // Every listed exception is swallowed here, leaving setupKeys to deal with a missing
        // certificate.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before it can be
            // queried.
            ks.load(null);
            // A key is created only when the alias is absent, so the same key and thus the same
            // derived value persist across launches.
            if(!ks.containsAlias("buildversioncheck")){
                KeyPairGenerator keyPairGenerator;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ the pair is generated inside AndroidKeyStore under the alias,
                    // which is what makes it retrievable by setupKeys.
                    keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("buildversioncheck",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(512)
                            .build());
                } else {
                    // This branch uses the default provider, and the returned pair is discarded,
                    // so it does not by itself create the alias setupKeys looks up.
                    keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                    keyPairGenerator.initialize(512);
                }
                keyPairGenerator.generateKeyPair();
            }
        } catch (ProviderException | KeyStoreException | CertificateException | NoSuchAlgorithmException |
                IOException | NoSuchProviderException | InvalidAlgorithmParameterException ignored) {
        }
    }

    // The 64-byte value; null until setupKeys succeeds on either path.
    private static byte[] realmConfig;

    // Returns the shared array itself, so callers must not modify it.
    public static byte[] getRealmConfig() {
        return realmConfig;
    }

    // Reverses the characters and puts a colon between them: "ABC" gives "C:B:A"; an empty string
    // gives "".
    static String parseSerial(String serial){
        char[] chars = serial.toCharArray();
        StringBuilder builder = new StringBuilder();
        for(int idx = chars.length - 1; idx >= 0; idx--){
            builder.append(chars[idx]);
            if(idx > 0) builder.append(":");
        }
        return builder.toString();
    }

    // Reverses the colon-separated groups of the device address and joins them with no separator:
    // "AA:BB:CC" gives "CCBBAA".
    @SuppressWarnings("WeakerAccess")
    public static String parseString(BluetoothDevice device) {
        String deviceName = device.getAddress();
        String[] subComponents = deviceName.split(":");
        StringBuilder sb = new StringBuilder();
        for(int idx = subComponents.length - 1; idx >= 0; idx-- ){
            sb.append(subComponents[idx]);
        }
        return sb.toString();
    }

    // Does nothing once realmConfig is set, so later calls keep the first value.
    public static void setupKeys(Context context) {
        if (realmConfig == null) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                Certificate cert = ks.getCertificate("buildversioncheck");
                if (cert != null) {
                    PublicKey key = cert.getPublicKey();
                    realmConfig = new byte[64];
                    // Uses the first 64 bytes of the public key's standard encoding, which must be
                    // at least 64 bytes long.
                    System.arraycopy(key.getEncoded(), 0, realmConfig, 0, 64);
                } else {
                    // A missing certificate is raised as VariableException only so that it reaches
                    // the same fallback catch as keystore errors.
                    throw new VariableException(9000, "missing certificate");
                }
            } catch (KeyStoreException | NoSuchAlgorithmException |
                    IOException | CertificateException | VariableException e) { //if we can't load the KeyStore- store unencrypted :-)
                // The first fallback run creates and stores a random value, and later runs read it
                // back, so the value stays the same while the preferences survive; apply() writes
                // asynchronously.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains("fallbackconfig")) {
                    byte[] randomblob = new byte[64];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(randomblob);
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("fallbackconfig", Base64.encodeToString(randomblob, Base64.DEFAULT)).apply();
                    realmConfig = randomblob;
                } else {
                    // Decodes the stored value with the same Base64 flags that were used to store
                    // it.
                    realmConfig = Base64.decode(PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("fallbackconfig", null), Base64.DEFAULT);
                }
            }
        }
    }
}
