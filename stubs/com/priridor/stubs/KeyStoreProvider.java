/*
 * Stand-in for the device's Android Keystore (JCA provider "AndroidKeyStore"), which Robolectric
 * does not have. Keys generated through its AES KeyGenerator from a KeyGenParameterSpec are kept
 * in memory under the spec's alias, for the life of the JVM, and read back through its KeyStore.
 */
package com.priridor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreProvider extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only the key store and AES key generation are registered, whereas Android Keystore also
        // offers HMAC key generation and RSA and EC key pairs.
        put("KeyGenerator.AES", Gen.class.getName());
    }

    /** Adds the provider once; one left by another Robolectric class loader is replaced. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") instanceof KeyStoreProvider) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreProvider());
    }

    public static class Gen extends KeyGeneratorSpi {
        String alias;
        int bits;
        SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) p;
            alias = s.getKeystoreAlias();
            // An unset size (-1) gets the device default for AES, 128 bits.
            bits = s.getKeySize() < 0 ? 128 : s.getKeySize();
            random = r != null ? r : new SecureRandom();
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int size, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            // The stub returns a plain SecretKeySpec whose bytes are exposed and ignores the
            // spec's purposes and block modes. Android Keystore keys do not expose their material
            // and refuse uses the spec does not allow.
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream out, char[] pw) {
            throw new UnsupportedOperationException();
        }
    }
}
