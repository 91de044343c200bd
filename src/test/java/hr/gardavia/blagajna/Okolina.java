package hr.gardavia.blagajna;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kljucevi.AndroidKeyStoreZamjena;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import posluzitelj.Posluzitelj;

/** Starts the stand-in server and the key store, points the app at them and drives its screens by their texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Okolina {
    protected Posluzitelj posluzitelj;
    protected File mapa;
    protected MainActivity akt;
    protected org.robolectric.android.controller.ActivityController<MainActivity> upravljac;

    @Before
    public void pripremiOkolinu() throws Exception {
        AndroidKeyStoreZamjena.ugradi();
        System.setProperty("http.keepAlive", "false");
        mapa = Files.createTempDirectory("posluzitelj").toFile();
        posluzitelj = Posluzitelj.pokreni(0, mapa);
        RuntimeEnvironment.getApplication().getSharedPreferences("postavke", Context.MODE_PRIVATE).edit()
                .putString("posluzitelj", posluzitelj.adresa()).putInt("verzijaAdrese", 4).commit();
    }

    /** Restarts the server with its data changed by the test. */
    protected void promijeniPodatke(Izmjena izmjena) throws Exception {
        posluzitelj.zaustavi();
        File spremljeno = new File(mapa, "podaci.json");
        JSONObject d = new JSONObject(new String(Files.readAllBytes((spremljeno.exists() ? spremljeno : new File("stubs/podaci.json")).toPath()), StandardCharsets.UTF_8));
        izmjena.primijeni(d);
        Files.write(spremljeno.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
        posluzitelj = Posluzitelj.pokreni(Integer.parseInt(posluzitelj.adresa().replaceAll(".*:", "")), mapa);
    }

    protected interface Izmjena { void primijeni(JSONObject d) throws Exception; }

    @After
    public void zaustaviOkolinu() {
        posluzitelj.zaustavi();
    }

    protected MainActivity pokreni() {
        upravljac = Robolectric.buildActivity(MainActivity.class).setup();
        akt = upravljac.get();
        return akt;
    }

    /** Requests a code, has the operator activate it for the user, and checks activation. */
    protected void aktiviraj(String korisnik) throws Exception {
        klikni("Zatraži aktivacijski kod");
        cekaj("Vaš aktivacijski kod:");
        Files.write(new File(mapa, "aktivacije.txt").toPath(), (kod() + " " + korisnik + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        klikni("Provjeri aktivaciju");
        cekaj("Zadnji polog");
    }

    protected String kod() {
        for (TextView t : tekstovi()) if (t.getText().toString().matches("[A-Z2-9]{8}")) return t.getText().toString();
        throw new AssertionError("Nema koda na zaslonu.");
    }

    /** From a fresh start to the home screen with an open shift, logged in as the owner. */
    protected void prijaviVlasnika() throws Exception {
        pokreni();
        aktiviraj("vlasnik");
        upisi("Korisničko ime", "vlasnik");
        upisi("Unesite lozinku", "vlasnik123");
        upisi("Unesite polog", "50");
        klikni("Prijava");
        klikni("Ne");
        cekaj("Pregled računa");
    }

    protected void naplatiRucno(String cijena, String nacin) {
        klikni("Kreiraj račun");
        klikni("Ručni unos");
        upisi("Cijena (€), npr.", cijena);
        klikni("Gotovo");
        klikni(nacin);
        klikni("Bez napojnice");
        klikni("Naplati");
    }

    /** Bluetooth on, with a printer at 00:11:22:33:44:55 paired under the given name and the permission granted. */
    protected static void upariPisac(String naziv) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice pisac = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pisac).setName(naziv);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(pisac));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
    }

    protected void upisi(String natuknica, String tekst) {
        for (TextView t : tekstovi())
            if (t instanceof EditText && t.getHint() != null && t.getHint().toString().contains(natuknica)) {
                t.setText(tekst);
                return;
            }
        fail("Nema polja \"" + natuknica + "\" na zaslonu: " + zaslon());
    }

    protected void klikni(String tekst) {
        cekaj(tekst);
        nadji(tekst).performClick();
        idle();
    }

    protected TextView cekaj(String tekst) {
        if (!dok(() -> nadji(tekst) != null)) throw new AssertionError("Nema \"" + tekst + "\" na zaslonu: " + zaslon());
        return nadji(tekst);
    }

    protected TextView nadji(String tekst) {
        TextView sadrzi = null;
        for (TextView t : tekstovi()) {
            if (t.isShown() && t.getText().toString().equals(tekst)) return t;
            if (sadrzi == null && t.isShown() && t.getText().toString().contains(tekst)) sadrzi = t;
        }
        return sadrzi;
    }

    protected String zaslon() {
        StringBuilder b = new StringBuilder();
        for (TextView t : tekstovi()) if (t.isShown() && t.getText().length() > 0) b.append(" | ").append(t.getText());
        return b.toString();
    }

    protected List<TextView> tekstovi() {
        List<TextView> l = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) skupi(d.getWindow().getDecorView(), l);
        skupi(akt.getWindow().getDecorView(), l);
        return l;
    }

    private static void skupi(View v, List<TextView> l) {
        if (v instanceof TextView) l.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) skupi(((ViewGroup) v).getChildAt(i), l);
    }

    protected static View prvi(View v, Class<?> vrsta) {
        if (vrsta.isInstance(v) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View n = prvi(((ViewGroup) v).getChildAt(i), vrsta);
                if (n != null) return n;
            }
        return null;
    }

    /** Waits while the app works in the background until the condition holds. */
    protected static boolean dok(java.util.function.BooleanSupplier uvjet) {
        long kraj = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < kraj) {
            idle();
            if (uvjet.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
