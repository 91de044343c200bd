/*
 * Stand-in for the phone's "AndroidKeyStore" (part of Android, absent under Robolectric): a
 * java.security.Provider under that name holding keys in memory. KeyStore loads, finds, reads,
 * stores and deletes entries; KeyPairGenerator EC makes a pair on the curve the spec names and keeps
 * it with a self-signed certificate; KeyGenerator AES makes a secret key. Install it with
 * AndroidKeyStoreZamjena.ugradi(), which also empties it.
 */
package kljucevi;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreZamjena extends Provider {
    static final Map<String, KeyStore.Entry> UNOSI = new ConcurrentHashMap<>();

    public AndroidKeyStoreZamjena() {
        super("AndroidKeyStore", "1.0", "Zamjena za AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Spremiste.class.getName());
        put("KeyPairGenerator.EC", ParEc.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
    }

    public static void ugradi() {
        UNOSI.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreZamjena());
    }

    public static final class Spremiste extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] lozinka) {
            KeyStore.Entry e = UNOSI.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey()
                    : e instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) e).getSecretKey() : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = UNOSI.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] lanac = engineGetCertificateChain(alias);
            return lanac == null ? null : lanac[0];
        }
        @Override public Date engineGetCreationDate(String alias) { return UNOSI.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key kljuc, char[] lozinka, Certificate[] lanac) {
            UNOSI.put(alias, kljuc instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) kljuc)
                    : new KeyStore.PrivateKeyEntry((java.security.PrivateKey) kljuc, lanac));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] kljuc, Certificate[] lanac) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { UNOSI.put(alias, new KeyStore.TrustedCertificateEntry(c)); }
        @Override public void engineSetEntry(String alias, KeyStore.Entry e, KeyStore.ProtectionParameter zastita) { UNOSI.put(alias, e); }
        @Override public void engineDeleteEntry(String alias) { UNOSI.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(UNOSI.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return UNOSI.containsKey(alias); }
        @Override public int engineSize() { return UNOSI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return !(UNOSI.get(alias) instanceof KeyStore.TrustedCertificateEntry); }
        @Override public boolean engineIsCertificateEntry(String alias) { return UNOSI.get(alias) instanceof KeyStore.TrustedCertificateEntry; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream van, char[] lozinka) { }
        @Override public void engineLoad(InputStream ulaz, char[] lozinka) { }
    }

    public static final class ParEc extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override public void initialize(int velicina, SecureRandom s) { throw new UnsupportedOperationException(); }
        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom s) { spec = (KeyGenParameterSpec) p; }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(spec.getAlgorithmParameterSpec());
                KeyPair par = g.generateKeyPair();
                X500Name ime = new X500Name("CN=" + spec.getKeystoreAlias());
                Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ime, BigInteger.ONE,
                        new Date(), new Date(System.currentTimeMillis() + 10L * 365 * 86400000), ime, par.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(par.getPrivate())));
                UNOSI.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(par.getPrivate(), new Certificate[]{c}));
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Aes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom s) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom s) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(int velicina, SecureRandom s) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey k = g.generateKey();
                UNOSI.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(k));
                return k;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
