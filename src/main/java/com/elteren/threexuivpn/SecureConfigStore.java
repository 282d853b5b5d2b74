/*
 * Keeps one config string encrypted at rest in private shared preferences, using an AES-GCM key
 * held in the Android keystore. save encrypts with a cipher-chosen IV and writes Base64
 * "iv:ciphertext". load reverses this and turns any missing, malformed or undecryptable value into
 * an empty string. Both paths go through getOrCreateKey, so the key is created on first use and
 * found again by alias afterwards.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureConfigStore {
    private static final String PREFS = "secure_vpn_config";
    private static final String PREF_CONFIG = "config";
    private static final String KEY_ALIAS = "three_xui_vpn_config_key";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences preferences;

    SecureConfigStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String load() {
        String encoded = preferences.getString(PREF_CONFIG, "");
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            // Base64 output never contains ':', so the first colon separates IV from ciphertext; a
            // value such as "AbC=:XyZ=" yields exactly two parts, and anything without a colon
            // yields one and is treated as empty.
            String[] parts = encoded.split(":", 2);
            if (parts.length != 2) {
                return "";
            }
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // With a 128-bit tag, a changed IV, ciphertext or key makes doFinal throw, and the
            // catch below maps that to an empty result.
            byte[] clear = cipher.doFinal(encrypted);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    void save(String config) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed because the key requires randomized encryption: the keystore rejects
        // caller-supplied IVs, so the cipher generates one, read back by getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(config.getBytes(StandardCharsets.UTF_8));
        // Stored as "<base64 iv>:<base64 ciphertext>"
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        preferences.edit().putString(PREF_CONFIG, encoded).apply();
    }

    void clear() {
        // Removes every entry in this preferences file; the keystore key is left in place and
        // reused by the next save.
        preferences.edit().clear().apply();
    }

    /**
     * Loading with null opens AndroidKeyStore. An existing alias is returned as is; otherwise a
     * GCM, no-padding AES key is generated under that alias, so these parameters must stay in line
     * with TRANSFORMATION.
     */
    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}
