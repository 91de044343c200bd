/*
 * Stand-in for the phone's fingerprint sensor (a device): a Robolectric shadow of BiometricPrompt
 * that keeps the prompt's CryptoObject, executor and callback. prst() stands for a finger on the
 * sensor: it answers the waiting prompt with success and that same CryptoObject, and says false
 * while no prompt waits.
 */
package otisak;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class SenzorOtiska {
    private static BiometricPrompt.CryptoObject kripto;
    private static Executor izvrsitelj;
    private static BiometricPrompt.AuthenticationCallback povrat;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject k, CancellationSignal otkaz, Executor i, BiometricPrompt.AuthenticationCallback p) {
        kripto = k;
        izvrsitelj = i;
        povrat = p;
    }

    public static boolean prst() {
        BiometricPrompt.AuthenticationCallback p = povrat;
        if (p == null) return false;
        povrat = null;
        BiometricPrompt.AuthenticationResult r = new BiometricPrompt.AuthenticationResult(kripto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        izvrsitelj.execute(() -> p.onAuthenticationSucceeded(r));
        return true;
    }
}
