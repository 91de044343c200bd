/*
 * Keeps a single EC P-256 signing key pair for the device in the Android Keystore under one fixed
 * alias. osiguraj creates the pair if the alias is missing, and novi deletes and recreates it.
 * javni ensures the pair exists and reads the public key from its certificate; javniKljucBase64
 * and id derive their values from that key's encoded form. potpisi loads the private key directly,
 * so osiguraj or one of the javni-based methods must have run first.
 */
package hr.gardavia.blagajna;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Ključ uređaja za potpisivanje, spremljen u Android Keystoreu.
 */
final class Uredaj {
    private static final String ALIAS = "blagajna-uredaj";
    private static final String KEYSTORE = "AndroidKeyStore";

    private Uredaj() {
    }

    private static KeyStore ks() throws Exception {
        KeyStore store = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore must be loaded, with a null parameter, before aliases or keys can
        // be read.
        store.load(null);
        return store;
    }

    /**
     * Synchronized on the class so two threads cannot both see the alias missing and generate two
     * pairs one after the other.
     */
    static synchronized void osiguraj() throws Exception {
        KeyStore store = ks();
        if (store.containsAlias(ALIAS)) return;

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build();
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    /**
     * Also synchronized; the call to osiguraj reuses the same class lock.
     */
    static synchronized void novi() throws Exception {
        KeyStore store = ks();
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
        osiguraj();
    }

    static String javniKljucBase64() throws Exception {
        return Base64.encodeToString(javni().getEncoded(), Base64.NO_WRAP);
    }

    static String id() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(javni().getEncoded());
        StringBuilder sb = new StringBuilder();
        // Takes the first 16 of the 32 digest bytes as two lowercase hex digits each, giving a
        // 32-character id that changes whenever novi replaces the key.
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
        return sb.toString();
    }

    static String potpisi(String brojRacuna, String sadrzaj) throws Exception {
        PrivateKey key = (PrivateKey) ks().getKey(ALIAS, null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        // The signed bytes are the receipt number, a colon and the content in UTF-8, so a verifier
        // must build exactly the same string.
        signature.update((brojRacuna + ":" + sadrzaj).getBytes(StandardCharsets.UTF_8));
        // The ECDSA signature, Base64-encoded on one line without breaks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static PublicKey javni() throws Exception {
        osiguraj();
        return ks().getCertificate(ALIAS).getPublicKey();
    }
}
