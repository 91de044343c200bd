package hr.gardavia.blagajna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import otisak.SenzorOtiska;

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

    @Test
    public void otisak_prsta_se_ukljucuje_i_prijavljuje() throws Exception {
        prijaviVlasnika();
        klikni("☰  Izbornik");
        klikni("⚙   Postavke");
        klikni("Uključi otisak prsta");
        cekaj("Upišite lozinku.");
        upisi("Vaša lozinka", "vlasnik123");
        klikni("Uključi otisak prsta");
        assertTrue(dok(SenzorOtiska::prst));
        cekaj("Uključeno: prijava i otvaranje smjene otiskom prsta.");
        klikni("⌂  Početna");
        klikni("Zatvori smjenu");
        klikni("Da");
        klikni("Otvori smjenu otiskom prsta");
        assertTrue(dok(SenzorOtiska::prst));
        cekaj("Pregled računa");
        klikni("Odjava");
        klikni("Da");
        klikni("Prijava otiskom prsta");
        assertTrue(dok(SenzorOtiska::prst));
        cekaj("Zatvori smjenu");
        Otisak.spremi(akt, "vlasnik123", () -> {}, t -> {});
        assertFalse(Otisak.ukljucen(akt));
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
