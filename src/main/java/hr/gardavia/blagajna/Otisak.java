/*
 * Keeps a secret encrypted under an AndroidKeyStore AES-GCM key that can be used only after
 * biometric authentication, and recovers it after a successful prompt. spremi generates the key
 * and prompts with an encrypting cipher. It then stores the ciphertext and IV as Base64 in the
 * "postavke" preferences. procitaj loads the key, builds a decrypting cipher from the stored IV
 * and prompts again. Both go through pitaj, and results and error texts come back through
 * callbacks on the main executor. iskljuci clears both the preferences and the key; procitaj calls
 * it when the key is missing or invalidated.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Otisak {
    /**
     * Receives the decrypted secret after a successful prompt.
     */
    interface Uspjeh { void lozinka(String tajna); }

    /**
     * Receives the user-facing error text.
     */
    interface Neuspjeh { void poruka(String tekst); }

    private static final String PREFS = "postavke";
    /**
     * Keystore alias; generating a key under the same alias in spremi replaces the previous key,
     * so older ciphertext can no longer be decrypted, and spremi clears it first.
     */
    private static final String KLJUC = "taxifiskal-otisak";

    private Otisak() {}

    static boolean podrzan(Context c) {
        // BiometricPrompt, used by pitaj, needs API 28, so older devices report no support.
        if (Build.VERSION.SDK_INT < 28) return false;
        // On API 30 and up, only strong biometrics count.
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricManager bm = c.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT == 29) {
            BiometricManager bm = c.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // API 28 falls back to checking for fingerprint hardware, without checking whether a
        // fingerprint is enrolled.
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    static boolean ukljucen(Context c) {
        // Checks only that ciphertext is stored; a missing key is caught later by procitaj.
        return !c.getSharedPreferences(PREFS, 0).getString("otisakTajna", "").isEmpty();
    }

    static void iskljuci(Context c) {
        c.getSharedPreferences(PREFS, 0).edit()
                .remove("otisakTajna").remove("otisakIv").apply();
        // Failures deleting the key are ignored; the preferences are already cleared.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KLJUC);
        } catch (Exception ignored) {}
    }

    // Spremi lozinku uz otisak prsta
    static void spremi(Activity akt, String tajna, Runnable uspjeh, Neuspjeh greska) {
        iskljuci(akt);
        try {
            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KLJUC,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true);
            // The key needs user authentication for each use, and enrolling a new biometric
            // invalidates it; procitaj handles this through KeyPermanentlyInvalidatedException.
            b.setInvalidatedByBiometricEnrollment(true);
            gen.init(b.build());
            SecretKey klj = gen.generateKey();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one; it is read back with getIV and
            // stored for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, klj);
            // Encryption waits until the prompt succeeds because the key is unusable before
            // authentication.
            pitaj(akt, "Uključi prijavu otiskom prsta", cipher, c -> {
                try {
                    byte[] enc = c.doFinal(tajna.getBytes(StandardCharsets.UTF_8));
                    akt.getSharedPreferences(PREFS, 0).edit()
                            .putString("otisakTajna", Base64.encodeToString(enc, Base64.NO_WRAP))
                            .putString("otisakIv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                            .apply();
                    // Runs after the preferences write has been queued with apply.
                    uspjeh.run();
                } catch (Exception e) {
                    greska.poruka("Otisak prsta nije spremljen.");
                }
            }, greska);
        } catch (Exception e) {
            // Covers any failure before the prompt is shown, including key generation and cipher
            // initialisation.
            greska.poruka("Otisak prsta nije dostupan na ovom telefonu.");
        }
    }

    static void procitaj(Activity akt, String naslov, Uspjeh uspjeh, Neuspjeh greska) {
        SharedPreferences prefs = akt.getSharedPreferences(PREFS, 0);
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey klj = (SecretKey) ks.getKey(KLJUC, null);
            // Preferences can outlive the key; clearing them makes ukljucen report false until the
            // user enables the feature again.
            if (klj == null) { // ključ ne postoji
                iskljuci(akt);
                greska.poruka("Otisak prsta treba ponovno uključiti (Postavke).");
                return;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit GCM tag and the IV saved by spremi; both must match the encryption
            // for doFinal to succeed.
            cipher.init(Cipher.DECRYPT_MODE, klj, new GCMParameterSpec(128,
                    Base64.decode(prefs.getString("otisakIv", ""), Base64.NO_WRAP)));
            byte[] enc = Base64.decode(prefs.getString("otisakTajna", ""), Base64.NO_WRAP);
            pitaj(akt, naslov, cipher, c -> {
                try {
                    // doFinal also checks the GCM tag, so altered stored data throws and is
                    // reported here.
                    uspjeh.lozinka(new String(c.doFinal(enc), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    greska.poruka("Otisak prsta nije uspio; upišite lozinku.");
                }
            }, greska);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Thrown when a newly enrolled biometric has invalidated the key; stored state is
            // cleared so the user can log in with the password and enable the feature again.
            iskljuci(akt);
            greska.poruka("U telefon je dodan novi otisak. Prijavite se lozinkom i ponovno"
                    + " uključite otisak (Postavke).");
        } catch (Exception e) {
            greska.poruka("Otisak prsta nije dostupan; upišite lozinku.");
        }
    }

    /**
     * Continuation that receives the cipher authorised by the prompt.
     */
    private interface SCipherom { void gotovo(Cipher c); }

    private static void pitaj(Activity akt, String naslov, Cipher cipher,
                              SCipherom dalje, Neuspjeh greska) {
        // The negative button's listener does nothing, so cancelling shows no message.
        BiometricPrompt prompt = new BiometricPrompt.Builder(akt)
                .setTitle(naslov)
                .setSubtitle(akt.getString(R.string.app_name))
                .setNegativeButton("Odustani", akt.getMainExecutor(), (d, w) -> {})
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher),
                new CancellationSignal(), akt.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        // Only the cipher returned in the result is authorised for the keystore
                        // key, so it is passed on.
                        dalje.gotovo(r.getCryptoObject().getCipher());
                    }

                    @Override
                    public void onAuthenticationError(int kod, CharSequence tekst) {
                        // User or system cancellation stays silent; other errors, such as lockout,
                        // are shown with the system's own text.
                        if (kod != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                && kod != BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
                            greska.poruka(String.valueOf(tekst));
                    }
                });
    }
}
