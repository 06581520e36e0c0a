package com.priridor.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the Gemini key encrypted with AES/GCM under a key that never leaves Android Keystore; only
 * the IV and ciphertext (Base64) are written, to private preferences.
 */
final class Secrets {
    static final String STORE = "AndroidKeyStore", ALIAS = "gemini_key";
    /** Private preferences holding the encrypted value under VALUE. */
    static final String PREFS = "secrets", VALUE = "key";
    /** Where a key kept in plain text in the "cfg" preferences is moved from by migrate. */
    static final String PLAIN = "gemini_key";
    /** GCM nonce length that the keystore generates. */
    static final int IV = 12;

    /** Moves a plain-text key into encrypted storage; the plain one is removed only once stored. */
    static void migrate(Context c) {
        SharedPreferences cfg = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        String k = cfg.getString(PLAIN, null);
        if (k == null) return;
        try {
            put(c, k);
            cfg.edit().remove(PLAIN).commit();
        } catch (Throwable ignored) {}
    }

    /** The stored key, or null when there is none or it cannot be decrypted. */
    static String get(Context c) {
        if (!supported()) return null;
        String v = prefs(c).getString(VALUE, null);
        if (v == null) return null;
        try {
            byte[] b = Base64.decode(v, Base64.NO_WRAP);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, b, 0, IV));
            return new String(ci.doFinal(b, IV, b.length - IV), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Throws when the key cannot be stored encrypted, so the caller can keep the editor open. */
    static void put(Context c, String k) throws Exception {
        if (!supported()) throw new Exception("محتاج أندرويد 6 أو أحدث");
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks the IV itself; it is stored in front of the ciphertext.
        ci.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = ci.getIV(), ct = ci.doFinal(k.getBytes("UTF-8"));
        byte[] b = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, b, 0, iv.length);
        System.arraycopy(ct, 0, b, iv.length, ct.length);
        if (!prefs(c).edit().putString(VALUE, Base64.encodeToString(b, Base64.NO_WRAP)).commit())
            throw new Exception("مش قادر أكتب في التخزين");
    }

    static void clear(Context c) {
        prefs(c).edit().remove(VALUE).commit();
    }

    /** KeyGenParameterSpec, and with it keystore-held AES keys, came with API 23. */
    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Only the last 4 characters show; a key of 4 or fewer shows none. */
    static String mask(String k) {
        return "••••" + (k.length() > 4 ? k.substring(k.length() - 4) : "");
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads the AES key from the keystore, generating it on first use. */
    static Key key() throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        Key k = ks.getKey(ALIAS, null);
        if (k != null) return k;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }
}
