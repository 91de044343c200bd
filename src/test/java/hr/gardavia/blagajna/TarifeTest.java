package hr.gardavia.blagajna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 12: the owner's tariff and fixed-route editor, and the rules that pick a tariff. */
public class TarifeTest extends Okolina {
    private static Calendar u(int godina, int mjesec, int dan, int sat) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb"));
        c.clear();
        c.set(godina, mjesec - 1, dan, sat, 0);
        return c;
    }

    @Test
    public void vlasnik_mijenja_tarifu_i_dodaje_relaciju() throws Exception {
        prijaviVlasnika();
        klikni("☰  Izbornik");
        klikni("✎   Tarife i cjenik (uređivanje)");
        Spinner odabir = (Spinner) prvi(akt.getWindow().getDecorView(), Spinner.class);
        odabir.setSelection(1);
        idle();
        upisi("Start (€)", "3,50");
        klikni("Spremi tarifu");
        cekaj("Dnevna · osobni (od " + java.time.LocalDate.now(java.time.ZoneId.of("Europe/Zagreb")) + "): start 3,50 €");
        upisi("Polazište", "Pula");
        upisi("Odredište", "Rovinj");
        upisi("Opis rute (ceste)", "preko Vodnjana");
        upisi("Standardna udaljenost (km)", "35");
        upisi("Cijena (€)", "60,00");
        klikni("Dodaj relaciju");
        assertTrue(dok(() -> !zaslon().contains("preko Vodnjana")));
        klikni("☰  Izbornik");
        klikni("€   Cjenik");
        cekaj("Pula – Rovinj: 60,00 € (preko Vodnjana)");
    }

    @Test
    public void pravila_tarife_po_danu_satu_i_blagdanu() throws Exception {
        JSONArray tarife = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/podaci.json")), "UTF-8")).getJSONArray("tarife");
        assertEquals(0, MainActivity.tarifaZa(tarife, u(2026, 12, 21, 10)));
        assertEquals(1, MainActivity.tarifaZa(tarife, u(2026, 12, 21, 23)));
        assertEquals(2, MainActivity.tarifaZa(tarife, u(2026, 12, 19, 10)));
        assertEquals(2, MainActivity.tarifaZa(tarife, u(2026, 12, 25, 10)));
        assertEquals(-1, MainActivity.tarifaZa(null, u(2026, 12, 21, 10)));
        JSONArray poNazivu = new JSONArray().put(new JSONObject().put("naziv", "Dnevna")).put(new JSONObject().put("naziv", "Noćna tarifa"));
        assertEquals(1, MainActivity.tarifaZa(poNazivu, u(2026, 12, 19, 10)));
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 0, 0, 22, 6, 0}, MainActivity.uvjetiTarife(poNazivu.getJSONObject(1)));
        assertEquals(null, MainActivity.uvjetiTarife(new JSONObject().put("naziv", "Grad")));
        int[] noc = {0, 0, 0, 0, 0, 0, 0, 22, 6, 0};
        assertTrue(MainActivity.uSatu(noc, 23) && MainActivity.uSatu(noc, 3));
        assertFalse(MainActivity.uSatu(noc, 12) || MainActivity.uSatu(noc, 6));
        assertTrue(MainActivity.blagdan(u(2027, 3, 29, 12)) && MainActivity.blagdan(u(2027, 5, 27, 12)));
        assertFalse(MainActivity.blagdan(u(2027, 3, 30, 12)));
    }
}
