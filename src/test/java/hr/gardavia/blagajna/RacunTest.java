package hr.gardavia.blagajna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import pisac.PisacBluetooth;

/** Jobs 5, 6, 7 and 14: issuing a receipt by hand, from the taximeter, offline, and printing it. */
public class RacunTest extends Okolina {
    private static int najsiraSlika(View v) {
        int w = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            w = Math.max(w, najsiraSlika(((ViewGroup) v).getChildAt(i)));
        return w;
    }

    @Test
    public void rucni_unos_izdaje_fiskaliziran_racun() throws Exception {
        prijaviVlasnika();
        klikni("Kreiraj račun");
        klikni("Ručni unos");
        klikni("Gotovo");
        cekaj("Upišite cijenu.");
        upisi("Cijena (€), npr.", "23,50");
        klikni("Gotovo");
        klikni("Gotovina");
        klikni("Bez napojnice");
        klikni("Naplati");
        cekaj("1/TAXI1/1");
        cekaj("23,50");
        assertFalse(zaslon().contains("Upišite cijenu."));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void namjera_taksimetra_puni_i_naplacuje_racun() throws Exception {
        prijaviVlasnika();
        klikni("Započni vožnju");
        cekaj("nije instalirana na ovom uređaju.");
        upravljac.newIntent(new Intent(MainActivity.AKCIJA_TAKSIMETAR)
                .putExtra("taksimetar", new JSONObject().put("cijenaCent", 1840).put("brojTure", "77").toString()));
        cekaj("Iz aplikacije");
        klikni("Kartica");
        klikni("Bez napojnice");
        klikni("Naplati 18,40");
        cekaj("1/TAXI1/1");
        cekaj("18,40");
    }

    @Test
    public void bez_interneta_racun_sa_zki_ceka_i_salje_se_poslije() throws Exception {
        prijaviVlasnika();
        assertTrue(dok(() -> BezInterneta.spremno(akt)));
        posluzitelj.zaustavi();
        naplatiRucno("12,00", "Gotovina");
        cekaj("ZKI");
        assertEquals(1, BezInterneta.naCekanju(akt));
        promijeniPodatke(d -> { });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        klikni("Novi račun");
        assertTrue(dok(() -> BezInterneta.naCekanju(akt) == 0));
        assertEquals(1, new JSONObject(new String(java.nio.file.Files.readAllBytes(new java.io.File(mapa, "podaci.json").toPath()))).getJSONArray("racuni").length());
    }

    @Test
    public void bez_veze_pri_pokretanju_trazi_potvrdu_vlasnika() throws Exception {
        prijaviVlasnika();
        assertTrue(dok(() -> BezInterneta.spremno(akt)));
        posluzitelj.zaustavi();
        pokreni();
        klikni("Izdavanje računa bez interneta");
        cekaj("telefon mora imati zaključavanje zaslona");
        shadowOf(akt.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        klikni("Izdavanje računa bez interneta");
        shadowOf(akt).receiveResult(shadowOf(akt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        cekaj("Potvrda nije uspjela.");
        klikni("Izdavanje računa bez interneta");
        shadowOf(akt).receiveResult(shadowOf(akt).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        cekaj("Ručni unos");
    }

    @Test
    public void ispis_na_bluetooth_pisac() throws Exception {
        upariPisac("Pisac58");
        RuntimeEnvironment.getApplication().getSharedPreferences("postavke", Context.MODE_PRIVATE).edit()
                .putString("pisac", "00:11:22:33:44:55").commit();
        PisacBluetooth.ISPIS.reset();
        prijaviVlasnika();
        naplatiRucno("9,00", "Gotovina");
        cekaj("Račun ispisan.");
        byte[] b = PisacBluetooth.ISPIS.toByteArray();
        assertEquals(0x1B, b[0]);
        assertEquals(0x40, b[1]);
        klikni("Pogledaj kako se ispisuje");
        cekaj("papir 58 mm");
        assertTrue(dok(() -> najsiraSlika(akt.getWindow().getDecorView()) == 384));
    }
}
