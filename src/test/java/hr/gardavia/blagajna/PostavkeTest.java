package hr.gardavia.blagajna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.widget.Spinner;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: settings, and the vehicle profile before login. */
public class PostavkeTest extends Okolina {
    private final SharedPreferences postavke = RuntimeEnvironment.getApplication().getSharedPreferences("postavke", Context.MODE_PRIVATE);

    @Test
    public void pisac_se_bira_i_zaboravlja() throws Exception {
        upariPisac("Pisac58");
        prijaviVlasnika();
        klikni("☰  Izbornik");
        klikni("⚙   Postavke");
        cekaj("Printer nije povezan.");
        klikni("Poveži printer");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        cekaj("Povezan: Pisac58 · papir 80 mm");
        assertEquals("00:11:22:33:44:55", postavke.getString("pisac", ""));
        klikni("Zaboravi printer");
        cekaj("Printer nije povezan.");
        assertFalse(postavke.contains("pisac"));
    }

    /** Test shadow: Robolectric's own answers without the cipher, so this one hands the prompt's CryptoObject back. */
    @Implements(BiometricPrompt.class)
    public static class Prst {
        static BiometricPrompt.CryptoObject kripto;
        static BiometricPrompt.AuthenticationCallback povrat;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject k, CancellationSignal otkaz, Executor izvrsitelj, BiometricPrompt.AuthenticationCallback p) {
            kripto = k;
            povrat = p;
        }

        static void prihvati() {
            assertTrue(dok(() -> povrat != null));
            BiometricPrompt.AuthenticationCallback p = povrat;
            povrat = null;
            p.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(kripto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        }
    }

    @Test
    @Config(shadows = Prst.class)
    public void otisak_prsta_se_ukljucuje_i_prijavljuje() throws Exception {
        prijaviVlasnika();
        klikni("☰  Izbornik");
        klikni("⚙   Postavke");
        klikni("Uključi otisak prsta");
        cekaj("Upišite lozinku.");
        upisi("Vaša lozinka", "vlasnik123");
        klikni("Uključi otisak prsta");
        Prst.prihvati();
        cekaj("Uključeno: prijava i otvaranje smjene otiskom prsta.");
        klikni("⌂  Početna");
        klikni("Zatvori smjenu");
        klikni("Da");
        klikni("Otvori smjenu otiskom prsta");
        Prst.prihvati();
        cekaj("Pregled računa");
        klikni("Odjava");
        klikni("Da");
        klikni("Prijava otiskom prsta");
        Prst.prihvati();
        cekaj("Zatvori smjenu");
    }

    @Test
    public void vozila_prije_prijave_i_u_postavkama_te_email() throws Exception {
        pokreni();
        aktiviraj("vlasnik");
        klikni("Profil vozila");
        upisi("npr. PU 123-AB", "pu 999-zz");
        ((Spinner) prvi(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class)).setSelection(1);
        klikni("Spremi");
        cekaj("Vozilo PU 999-ZZ (kombi) sprema se pri prijavi.");
        upisi("Korisničko ime", "vlasnik");
        upisi("Unesite lozinku", "vlasnik123");
        upisi("Unesite polog", "50");
        klikni("Prijava");
        klikni("Ne");
        cekaj("PU 999-ZZ · kombi");
        klikni("☰  Izbornik");
        klikni("⚙   Postavke");
        klikni("Dodaj vozilo");
        upisi("npr. PU 123-AB", "RI 1-A");
        klikni("Spremi");
        cekaj("RI 1-A  ·  osobni");
        upisi("e-mail adresa", "krivo");
        klikni("Spremi e-mail adresu");
        cekaj("E-mail adresa nije ispravna.");
        upisi("e-mail adresa", "ured@primjer.hr");
        klikni("Spremi e-mail adresu");
        cekaj("E-mail adresa spremljena.");
        assertEquals("ured@primjer.hr", postavke.getString("email", ""));
    }
}
