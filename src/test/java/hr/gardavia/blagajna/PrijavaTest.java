package hr.gardavia.blagajna;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 1, 2, 3 and 15: activation, login, shifts, log out. */
public class PrijavaTest extends Okolina {
    @Test
    public void aktivacija_uredaja() throws Exception {
        pokreni();
        klikni("Zatraži aktivacijski kod");
        cekaj("Vaš aktivacijski kod:");
        String kod = kod();
        klikni("Pošalji kod vlasniku sustava");
        Intent dijeljenje = shadowOf(akt).getNextStartedActivity();
        assertTrue(dijeljenje.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(kod));
        Files.write(new File(mapa, "aktivacije.txt").toPath(), (kod + " vlasnik\n").getBytes(StandardCharsets.UTF_8));
        klikni("Provjeri aktivaciju");
        cekaj("Zadnji polog");
    }

    @Test
    public void lozinka_smjena_i_odjava() throws Exception {
        prijaviVlasnika();
        cekaj("Ana Vlasnik");
        klikni("Zatvori smjenu");
        klikni("Da");
        cekaj("Nova smjena");
        upisi("Lozinka za otvaranje smjene", "vlasnik123");
        klikni("Otvori smjenu");
        cekaj("Pregled računa");
        klikni("Odjava");
        klikni("Da");
        cekaj("Smjena je već otvorena");
        upisi("Unesite lozinku", "vlasnik123");
        klikni("Prijava");
        cekaj("Pregled računa");
    }

    @Test
    public void pin_se_postavlja_dvaput_i_prazna_polja_javljaju() throws Exception {
        pokreni();
        aktiviraj("marko");
        klikni("Prijava");
        cekaj("Upišite PIN.");
        upisi("Postavite novi PIN", "1234");
        upisi("Ponovite PIN", "1235");
        klikni("Prijava");
        cekaj("PIN-ovi se ne podudaraju.");
        upisi("Ponovite PIN", "1234");
        klikni("Prijava");
        cekaj("Pregled računa");
    }

    @Test
    public void istekla_licenca_zaustavlja_a_blizu_isteka_upozorava() throws Exception {
        promijeniPodatke(d -> d.put("licencaDo", java.time.LocalDate.now().plusDays(10).toString()));
        pokreni();
        aktiviraj("vlasnik");
        klikni("Prijava");
        cekaj("Upišite korisničko ime i lozinku.");
        cekaj("Licenca istječe");
        promijeniPodatke(d -> d.put("licencaDo", "2020-01-01"));
        akt = upravljac.recreate().get();
        cekaj("Zakup ili licenca je istekla.");
        assertNull(nadji("Prijava"));
        promijeniPodatke(d -> d.put("licencaDo", "2099-01-01").put("blokirano", true));
        klikni("Provjeri ponovno");
        cekaj("Pristup je blokiran.");
    }

    @Test
    public void vozac_iz_taksimetra_jednim_dodirom_a_bez_smjene_se_odjavljuje_pri_zaustavljanju() throws Exception {
        pokreni();
        aktiviraj("ivo");
        klikni("Prijava: Ivo Taksist");
        cekaj("Pregled računa");
        klikni("Zatvori smjenu");
        klikni("Da");
        cekaj("Nova smjena");
        upravljac.pause().stop().start().resume();
        cekaj("Prijava: Ivo Taksist");
    }
}
