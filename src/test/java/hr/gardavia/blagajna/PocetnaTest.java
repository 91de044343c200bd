package hr.gardavia.blagajna;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: home, menu, profile, help and terms. */
public class PocetnaTest extends Okolina {
    @Test
    public void pocetna_izbornik_profil_upute_i_uvjeti() throws Exception {
        prijaviVlasnika();
        cekaj("Ana Vlasnik");
        cekaj("PU 123-AB · osobni");
        klikni("☰  Izbornik");
        klikni("☺   Moj profil");
        cekaj("Taxi Primjer d.o.o.");
        cekaj("OIB 12345678903");
        cekaj("Naplatni uređaj: 1");
        cekaj("Korisnik: Ana Vlasnik (vlasnik firme)");
        cekaj("Okruženje: TEST (bez pravnog učinka)");
        klikni("☰  Izbornik");
        klikni("?   Upute");
        cekaj("KRAJ RADA");
        klikni("☰  Izbornik");
        klikni("ⓘ   Uvjeti i privatnost");
        cekaj("VAŠA PRAVA");
        klikni("⌂  Početna");
        cekaj("Zatvori smjenu");
    }

    @Test
    public void izbornik_vozaca_nema_uredivanja_tarifa() throws Exception {
        prijaviVlasnika();
        klikni("☰  Izbornik");
        assertTrue(zaslon().contains("✎   Tarife i cjenik (uređivanje)"));
        promijeniPodatke(d -> d.getJSONArray("korisnici").getJSONObject(0).put("vlasnik", false));
        klikni("⌂  Početna");
        cekaj("Zatvori smjenu");
        klikni("☰  Izbornik");
        cekaj("☺   Moj profil");
        assertFalse(zaslon().contains("Tarife i cjenik (uređivanje)"));
    }

    @Test
    public void istekla_prijava_vraca_na_prijavu() throws Exception {
        prijaviVlasnika();
        promijeniPodatke(d -> d.remove("prijave"));
        klikni("Stanje smjene");
        cekaj("Smjena je već otvorena u vozilu PU 123-AB.");
    }
}
