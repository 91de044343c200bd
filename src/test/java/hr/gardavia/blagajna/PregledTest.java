package hr.gardavia.blagajna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8, 9, 10 and 11: receipts review, reports, shift turnover and price list, documents. */
public class PregledTest extends Okolina {
    /** Test shadow: keeps the name of the last print job handed to the print service. */
    @Implements(PrintManager.class)
    public static class Ispis {
        static String naziv;

        @Implementation
        protected PrintJob print(String ime, PrintDocumentAdapter adapter, PrintAttributes atributi) {
            naziv = ime;
            return null;
        }
    }

    private void izdajRacun() throws Exception {
        prijaviVlasnika();
        naplatiRucno("23,50", "Gotovina");
        cekaj("1/TAXI1/1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private String html() {
        View[] w = {null};
        assertTrue(dok(() -> (w[0] = prvi(akt.getWindow().getDecorView(), WebView.class)) != null));
        return shadowOf((WebView) w[0]).getLastLoadDataWithBaseURL().data;
    }

    /** "Spremi PDF", the save picker answered with a chosen file; returns the file's first four bytes. */
    private String spremiPdf() {
        ByteArrayOutputStream spremljeno = new ByteArrayOutputStream();
        Uri odabrano = Uri.parse("content://spremi/dokument.pdf");
        shadowOf(akt.getContentResolver()).registerOutputStream(odabrano, spremljeno);
        ShadowActivity s = shadowOf(akt);
        klikni("Spremi PDF");
        assertTrue(dok(() -> s.peekNextStartedActivityForResult() != null));
        Intent zahtjev = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, zahtjev.getAction());
        s.receiveResult(zahtjev, Activity.RESULT_OK, new Intent().setData(odabrano));
        return new String(spremljeno.toByteArray(), 0, 4);
    }

    @Test
    public void pregled_racuna_napojnica_naknadno_i_storno() throws Exception {
        izdajRacun();
        klikni("☰  Izbornik");
        klikni("☰   Računi");
        cekaj("1 računa · ukupno 23,50");
        ((View) cekaj("1/TAXI1/1").getParent()).performClick();
        klikni("Otvori račun");
        klikni("Dodaj napojnicu (ispravak)");
        upisi("npr. 3,00", "3,00");
        klikni("U redu");
        klikni("Da");
        cekaj("Napojnica 3,00 € · gotovina");
        klikni("Storniraj račun");
        upisi("npr. pogrešan iznos", "x");
        klikni("Storniraj");
        cekaj("Upišite razlog storna");
        klikni("Storniraj račun");
        upisi("npr. pogrešan iznos", "pogrešan iznos");
        klikni("Storniraj");
        cekaj("Ovo je STORNO računa 1/TAXI1/1");
        cekaj("Razlog: pogrešan iznos");
    }

    @Test
    public void napojnica_uz_racun_transakcijom_ide_istim_nacinom() throws Exception {
        prijaviVlasnika();
        naplatiRucno("40,00", "Transakcija");
        cekaj("1/TAXI1/1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        klikni("Dodaj napojnicu (ispravak)");
        upisi("npr. 3,00", "2,00");
        klikni("U redu");
        cekaj("(transakcijski račun) uz račun 1/TAXI1/1?");
        klikni("Da");
        cekaj("Napojnica 2,00 € · transakcijski račun");
    }

    @Test
    public void totali_napojnice_i_izvjestaj_kao_html() throws Exception {
        izdajRacun();
        klikni("☰  Izbornik");
        klikni("Σ   Totali");
        assertTrue(html().contains("23,50"));
        klikni("☰  Izbornik");
        klikni("♥   Napojnice (po radniku)");
        assertTrue(html().contains("Nema napojnica."));
        klikni("☰  Izbornik");
        klikni("▤   Izvještaji (mjesečni, kvartalni, godišnji)");
        assertTrue(html().contains("23,50"));
        assertEquals("%PDF", spremiPdf());
    }

    @Test
    public void promet_smjene_i_cjenik() throws Exception {
        izdajRacun();
        klikni("☰  Izbornik");
        klikni("◷   Stanje smjene");
        cekaj("Ukupno: 1 računa, 23,50 €");
        cekaj(" (otvorena)");
        cekaj("TEST – bez pravnog učinka");
        klikni("☰  Izbornik");
        klikni("€   Cjenik");
        cekaj("Start 3,00 € · po km 1,20 €");
        cekaj("Pula – Zračna luka Pula: 25,00 € (preko Šijane)");
    }

    @Test
    @Config(shadows = Ispis.class)
    public void dokument_se_sprema_ispisuje_dijeli_i_salje_epostom() throws Exception {
        izdajRacun();
        assertEquals("%PDF", spremiPdf());
        ShadowActivity s = shadowOf(akt);

        klikni("Ispiši");
        assertTrue(dok(() -> "Račun 1/TAXI1/1".equals(Ispis.naziv)));

        s.clearNextStartedActivities();
        klikni("Pošalji preko aplikacije na telefonu");
        assertTrue(dok(() -> s.peekNextStartedActivity() != null));
        Intent dijeli = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = akt.getContentResolver().openInputStream(dijeli.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }

        klikni("Pošalji e-mailom");
        upisi("e-mail primatelja", "putnik@primjer.hr");
        klikni("Pošalji PDF");
        cekaj("Poslano na putnik@primjer.hr");
        assertEquals(1, new File(mapa, "posta").list().length);
    }
}
