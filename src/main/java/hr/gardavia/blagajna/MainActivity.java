/*
 * Runs a taxi cash-register screen whose whole UI is built in code as one scrolling column. The
 * activity first asks the server whether this device is activated, then routes to a no-connection
 * screen, the activation screen or the login screen. Each screen fills the shared `sadrzaj`
 * container. Server calls go through `api` by handing a request and a result callback to
 * `u_pozadini`. Shared state includes `api.token`, the session `stanje` with its `smjena` entry,
 * and `izTaksimetra`, the fare received by intent, which must be read before `pocetak` runs.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAKS = "Primjer Taximetar";

    /**
     * Dark-theme ARGB colours, all fully opaque: POZADINA is the background, TEKST the main text,
     * SIVA secondary text, CRVENA errors, and ZLATNA highlights such as the activation code.
     */
    private static final int POZADINA = 0xFF1C1E21;
    private static final int KARTA = 0xFF26292D;
    private static final int ZLATNA = 0xFFE8D58F;
    private static final int TEKST = 0xFFEEF0F2;
    private static final int SIVA = 0xFFA9AFB6;
    private static final int CRVENA = 0xFFFF8F8F;
    private static final int ZELENA = 0xFF5FD39A;

    // Način plaćanja za svaku stavku iz NACINI_NAZIV (isti indeks)
    private static final String[] NACINI = {"GOTOVINA", "KARTICA",
            "TRANSAKCIJSKI", "KARTICA", "TRANSAKCIJSKI"};
    /**
     * Five labels map to three payment codes: both link entries reuse KARTICA or TRANSAKCIJSKI, so
     * a stored code cannot tell a link payment from a direct one.
     */
    private static final String[] NACINI_NAZIV = {"Gotovina", "Kartica",
            "Transakcijski račun",
            "Link (Revolut) – plaćeno karticom", "Link (Revolut) – plaćeno preko banke"};

    /**
     * Codes pair with VRSTE_VOZILA_NAZIV by index. ekranPin falls back to "OSOBNO", the first
     * code, when a vehicle has no type.
     */
    static final String[] VRSTE_VOZILA =
            {"OSOBNO", "OSOBNO_7_PLUS"};
    static final String[] VRSTE_VOZILA_NAZIV =
            {"Osobni automobil (do 6 sjedala uz vozača, do 6+1)",
             "Kombi (7 ili 8 sjedala uz vozača, najviše 8+1)"};

    /**
     * The permission name is written as a literal string rather than taken from a Manifest
     * constant.
     */
    private static final String DOZVOLA_BT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * A single-thread executor, so jobs given to `posao` run one at a time in submission order.
     * `glavna` posts Runnables to the UI thread; ekranPin uses it to queue the automatic
     * quick-login click.
     */
    private final ExecutorService posao = Executors.newSingleThreadExecutor();
    private final Handler glavna = new Handler(Looper.getMainLooper());

    /**
     * Holds the server address (`adresa`) and the login `token`. Several methods treat a null
     * token as not logged in.
     */
    private Api api;

    /**
     * Every screen clears and refills this container, leaving the logo, the error line and the
     * footer untouched.
     */
    private LinearLayout sadrzaj;
    private TextView poruka;
    /**
     * Set in onStop and read once in onStart, so only a real return from the background can end a
     * session.
     */
    private boolean pozadina = false;   // je li app bila u pozadini

    /**
     * Session state from the server. When it is null, or its "smjena" entry is null, there is no
     * open shift, which onStart and onNewIntent check.
     */
    private JSONObject stanje;

    // Podaci naplate primljeni od taksimetra
    private JSONObject izTaksimetra;
    private boolean naRacun = false;

    /**
     * Run once if the Bluetooth permission is granted. onRequestPermissionsResult clears it after
     * either answer.
     */
    private Runnable nakonDozvoleBt;
    private Runnable nakonPotvrde;
    /**
     * When set, ekranPin adds this vehicle to the list, or updates its type, and preselects it.
     */
    private JSONObject novoVozilo;

    // Što gumb Natrag radi na trenutačnom ekranu (po zadanom – izlaz iz aplikacije)
    private Runnable nazad = this::izadji;

    /* =======================================================================
       Ulazna točka i navigacija
       ======================================================================= */

    // Dozvola za pristup poslužitelju u lokalnoj mreži
    private static final String DOZVOLA_MREZA = "android.permission.ACCESS_LOCAL_NETWORK";

    /**
     * The steps must run in this order: the server address is read before `api` is built, and
     * primiTaksimetar runs before pocetak so the login screen can already see a pending fare.
     */
    @Override
    protected void onCreate(Bundle spremljeno) {
        super.onCreate(spremljeno);

        // Zabrana snimanja zaslona
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        SharedPreferences sp = getSharedPreferences("postavke", MODE_PRIVATE);
        // Spremljena adresa starije verzije uklanja se jednom
        if (sp.getInt("verzijaAdrese", 0) < 4) {
            // A missing key reads as 0, so a fresh install also lands here. The saved address is
            // dropped, and the read below then returns the default.
            sp.edit().remove("posluzitelj").putInt("verzijaAdrese", 4).apply();
        }

        String posluzitelj = sp.getString("posluzitelj",
                "https://posluzitelj.example");
        api = new Api(posluzitelj);

        ScrollView korijen = new ScrollView(this);
        korijen.setBackgroundColor(POZADINA);
        // Fill-viewport stretches short content to the full screen height, so the footer does not
        // float mid-screen.
        korijen.setFillViewport(true);

        // This local `glavna` hides the Handler field only inside onCreate. Elsewhere the name
        // means the main-thread Handler.
        LinearLayout glavna = new LinearLayout(this);
        glavna.setOrientation(LinearLayout.VERTICAL);
        glavna.setPadding(dp(18), dp(18), dp(18), dp(24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        // Adjusting view bounds keeps the logo's aspect ratio while its height is capped at 64dp.
        logo.setAdjustViewBounds(true);
        logo.setMaxHeight(dp(64));
        glavna.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(64)));

        glavna.addView(tekst(getString(R.string.app_name) + "  ·  verzija 0.62", 13, SIVA));

        poruka = tekst("", 15, CRVENA);
        // GONE, not INVISIBLE, so the hidden error line takes no space until a message is shown.
        poruka.setVisibility(View.GONE);
        poruka.setPadding(0, dp(10), 0, 0);
        glavna.addView(poruka);

        // Sits between the error line and the footer, so replacing a screen changes only the
        // middle of the column.
        sadrzaj = new LinearLayout(this);
        sadrzaj.setOrientation(LinearLayout.VERTICAL);
        glavna.addView(sadrzaj);

        StringBuilder info = new StringBuilder();
        info.append(getString(R.string.app_name))
                .append(" 0.62  ·  Powered by PRIMJER");
        if (!"Uzorak Prijevoz d.o.o.".isEmpty()) {
            info.append("\nVlasnik i održavatelj: Uzorak Prijevoz d.o.o.");
        }
        TextView download = tekst(info.toString(), 12, SIVA);
        download.setGravity(Gravity.CENTER);
        download.setPadding(0, dp(28), 0, 0);
        glavna.addView(download);

        korijen.addView(glavna);
        setContentView(korijen);

        // Ekran ostaje uključen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Gumb "Natrag" (tipka i kretnja) obrađuje natrag()
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // Only API 33 and later get this callback. On older levels the back key is not routed
            // to natrag here.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::natrag);
        }

        // Aplikaciju otvara i Taksimetar: iznos stiže u intentu pri pokretanju
        primiTaksimetar(getIntent());
        pocetak();
    }

    /**
     * Handles a fare sent while the activity already exists. setIntent makes getIntent return this
     * newer intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // With a login and an open shift the app jumps straight to the receipt screen. Without a
        // token the flow restarts so the login screen can pick up the fare. When logged in without
        // a shift, the fare is only stored.
        boolean taksimetar = primiTaksimetar(intent);
        if (taksimetar && api.token != null && stanje != null
                && !stanje.isNull("smjena")) {
            ekranRacun();
        } else if (taksimetar && api.token == null) {
            pocetak();
        }
    }

    /** Iznos od Taksimetra: aplikacija se otvara namjerom NAPLATA_TAKSIMETAR. */
    private boolean primiTaksimetar(Intent intent) {
        if (intent == null) return false;
        // Any other action is ignored, including a launch intent whose action was already cleared
        // below.
        if (!AKCIJA_TAKSIMETAR.equals(intent.getAction())) return false;
        try {
            JSONObject obj = new JSONObject(intent.getStringExtra("taksimetar"));
            // A missing or non-positive "cijenaCent" reads as 0 or less and is rejected, so an
            // empty fare never opens the register.
            if (obj.optLong("cijenaCent") <= 0) return false;
            izTaksimetra = obj;
            // Akcija se uklanja da se isti intent ne obradi ponovno
            intent.setAction(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static final String AKCIJA_TAKSIMETAR = "hr.gardavia.blagajna.NAPLATA_TAKSIMETAR";

    @Override
    protected void onStop() {
        super.onStop();
        // Samo se bilježi da je aplikacija otišla u pozadinu
        pozadina = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on first launch, when the flag is still false, so nothing is reset
        // then.
        if (!pozadina) return;
        pozadina = false;
        // Povratkom iz pozadine bez otvorene smjene prijava se poništava
        if (api.token != null && (stanje == null || stanje.isNull("smjena"))) {
            api.token = null;
            stanje = null;
            pocetak();
        }
    }

    /** Treba li zatražiti dozvolu za poslužitelj na adresi u lokalnoj mreži. */
    private boolean trebaDozvoluMreze() {
        // Below SDK level 37 this check always returns false.
        if (android.os.Build.VERSION.SDK_INT < 37) return false;
        String host = Uri.parse(api.adresa).getHost();
        boolean lokalno = host != null && (host.startsWith("10.")
                || host.startsWith("192.168.")
                || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")
                || host.equals("localhost"));
        // Permission is requested only for a local address that does not yet have it.
        return lokalno && checkSelfPermission(DOZVOLA_MREZA)
                != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int zahtjev, String[] dozvole,
                                           int[] odgovori) {
        super.onRequestPermissionsResult(zahtjev, dozvole, odgovori);
        // Two request codes share this method: 78 for the Bluetooth printer and 77 for the local
        // network. An empty result array, as from a cancelled request, counts as a denial.
        if (zahtjev == 78) {   // ispis računa na Bluetooth pisač
            if (odgovori.length > 0 && odgovori[0] == PackageManager.PERMISSION_GRANTED) {
                if (nakonDozvoleBt != null) nakonDozvoleBt.run();
            } else {
                greska("Bez dozvole „Uređaji u blizini“ aplikacija ne može ispisivati"
                        + " na Bluetooth pisač.");
            }
            // Cleared on both outcomes so a later grant cannot run an outdated print action.
            nakonDozvoleBt = null;
            return;
        }
        if (zahtjev != 77) return;
        if (odgovori.length > 0
                && odgovori[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant re-enters pocetak, which now passes the permission check and continues to
            // the server.
            pocetak();   // sad kad je dozvola tu, isprobaj vezu
        } else {
            greska("Bez dozvole „Uređaji u lokalnoj mreži“ aplikacija ne može doći"
                    + " do TEST poslužitelja.");
        }
    }

    /** Provjeri aktivaciju uredaja i krece odgovarajuci ekran. */
    private void pocetak() {
        if (trebaDozvoluMreze()) {
            // The flow stops here and resumes from onRequestPermissionsResult with code 77.
            requestPermissions(new String[]{DOZVOLA_MREZA}, 77);
            return;   // nastavlja se u onRequestPermissionsResult
        }
        // Any earlier login and session are dropped before the device status is asked for again.
        api.token = null;
        stanje = null;
        cekaj("Provjera uređaja…");
        u_pozadini(() -> {
            // Runs off the UI thread. The device is prepared first, so its id exists before it is
            // sent.
            Uredaj.osiguraj();
            JSONObject tijelo = new JSONObject()
                    .put("uredajId", Uredaj.id());
            try {
                return api.post("/api/uredaj/stanje", tijelo);
            } catch (Api.BezVeze bv) {
                // A lost connection becomes a marker object, so the result callback can route
                // without an exception.
                return new JSONObject().put("bezVeze", true);
            }
        }, s -> {
            // Routing: the no-connection marker, then a false or missing "aktiviran", then the
            // login screen with the full status object.
            if (s.optBoolean("bezVeze")) {
                ekranBezVeze();
            } else if (!s.optBoolean("aktiviran")) {
                ekranAktivacije(null);
            } else {
                ekranPin(s);
            }
        });
    }

    /**
     * Works in two modes. With null it offers a button to request a code. The server's answer is
     * passed back into this same method as `zahtjev`, which then shows the code, its expiry and
     * sharing buttons.
     */
    private void ekranAktivacije(JSONObject zahtjev) {
        ocisti("Aktivacija uređaja");
        if (zahtjev == null) {
            sadrzaj.addView(tekst("Ovaj uređaj još nije aktiviran. Zatražite"
                    + " aktivacijski kod i pošaljite ga vlasniku sustava. Kod vrijedi"
                    + " 30 minuta i može se iskoristiti samo jednom.", 16, TEKST));
            sadrzaj.addView(gumb("Zatraži aktivacijski kod", true, v -> {
                cekaj("Izrada zahtjeva…");
                u_pozadini(() -> api.post("/api/uredaj/zahtjev", new JSONObject()
                        .put("javniKljuc", Uredaj.javniKljucBase64())
                        .put("naziv", android.os.Build.MODEL)
                        .put("podaci", podaciUredaja())), this::ekranAktivacije);
            }));
            return;
        }
        String kod = zahtjev.optString("kod");
        sadrzaj.addView(tekst("Vaš aktivacijski kod:", 15, SIVA));
        TextView k = tekst(kod, 40, ZLATNA);
        k.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        k.setGravity(Gravity.CENTER);
        k.setPadding(0, dp(12), 0, dp(12));
        sadrzaj.addView(k);
        sadrzaj.addView(tekst("Vrijedi do " + vrijeme(zahtjev.optString("istjece"))
                + ". Pošaljite ovaj kod vlasniku sustava. Nakon što aktivira uređaj,"
                + " dodirnite \u201eProvjeri aktivaciju\u201c.", 15, TEKST));

        sadrzaj.addView(oznaka("Podaci uređaja"));
        String id;
        // If the id cannot be read, an empty string is shown. Only the first 12 characters appear,
        // so an 8-character id would be shown whole.
        try { id = Uredaj.id(); } catch (Exception e) { id = ""; }
        sadrzaj.addView(tekst(opisUredaja() + "\nID instalacije: "
                + id.substring(0, Math.min(12, id.length())) + "…", 14, SIVA));

        sadrzaj.addView(gumb("Pošalji kod vlasniku sustava", true, v ->
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Aktivacijski kod za "
                                + getString(R.string.app_name) + ": " + kod
                                + "\nUređaj: " + opisUredaja()), "Pošalji kod"))));
        // Re-running the whole start flow shows the login screen once the server reports the
        // device as activated.
        sadrzaj.addView(gumb("Provjeri aktivaciju", false, v -> pocetak()));
        sadrzaj.addView(gumb("Zatraži novi kod", false,
                v -> ekranAktivacije(null)));
    }

    /** Ekran prijave: odabir vozila, PIN ili lozinka i polog blagajne. */
    private void ekranPin(JSONObject s) {
        // A blocked or expired status shows only a message and a retry button, with no login
        // fields.
        ocisti(s.optString("firma"));
        String status = s.optString("status");
        if ("BLOKIRANO".equals(status) || "ISTEKLO".equals(status)) {
            sadrzaj.addView(tekst(s.optString("ime"), 22, TEKST));
            sadrzaj.addView(tekst("BLOKIRANO".equals(status)
                    ? "Pristup je blokiran. Obratite se vlasniku sustava."
                    : "Zakup ili licenca je istekla. Obratite se vlasniku sustava.",
                    16, CRVENA));
            sadrzaj.addView(gumb("Provjeri ponovno", false, v -> pocetak()));
            return;
        }
        if ("ISTJECE".equals(s.optString("status")))
            sadrzaj.addView(tekst("Licenca istječe " + datum(s.optString("do")) + ".",
                    14, ZLATNA));

        // Password mode comes from prijava = "lozinka", driver mode from "vozac", and anything
        // else is operator PIN login. For example, "vozac" with pinPostavljen false gives
        // postavljanjePina true, so the repeat-PIN field also appears.
        boolean logiranjeLozinkom = "lozinka".equals(s.optString("prijava"));
        // Novi PIN postavlja se kad prijava nije lozinkom i PIN još nije postavljen
        boolean postavljanjePina = !logiranjeLozinkom && !s.optBoolean("pinPostavljen");
        boolean smjenaOtvorena = s.optBoolean("smjenaOtvorena");
        boolean vozacPrijava = "vozac".equals(s.optString("prijava"));
        JSONObject trenutni = s.optJSONObject("trenutni");

        // Popis vozila firme i zadnje vozilo; upravo dodano vozilo postaje odabrano
        List<String> regs = new ArrayList<>();
        List<String> tipovi = new ArrayList<>();
        JSONArray vozila = s.optJSONArray("vozila");
        for (int i = 0; vozila != null && i < vozila.length(); i++) {
            regs.add(vozila.optJSONObject(i).optString("registracija"));
            tipovi.add(vozila.optJSONObject(i).optString("tip", "OSOBNO"));
        }
        String zadnjeVozilo = s.optString("zadnjeVozilo");
        // For a driver, the vehicle from `trenutni` takes priority over the server's last vehicle.
        if (vozacPrijava && trenutni != null
                && !trenutni.isNull("registracija")) {
            zadnjeVozilo = trenutni.optString("registracija");
        }
        if (novoVozilo != null) {
            String reg = novoVozilo.optString("registracija");
            int indeks = -1;
            for (int i = 0; i < regs.size(); i++) {
                // Registrations are compared without spaces or hyphens, so "ZG 1234-AB" matches
                // "ZG1234AB". If several match, the last one wins.
                if (regs.get(i).replaceAll("[\\s-]", "")
                        .equals(reg.replaceAll("[\\s-]", ""))) indeks = i;
            }
            if (indeks >= 0) {
                tipovi.set(indeks, novoVozilo.optString("tip"));
            } else {
                regs.add(reg);
                tipovi.add(novoVozilo.optString("tip"));
                indeks = regs.size() - 1;
            }
            // The selection uses the listed spelling, so indexOf below always finds it.
            zadnjeVozilo = regs.get(indeks);
        }

        List<String> puniPopis = new ArrayList<>();
        for (int i = 0; i < regs.size(); i++)
            puniPopis.add(regs.get(i) + "  ·  "
                    + vrstaKratko(tipovi.get(i)));

        sadrzaj.addView(oznaka("Vozilo"));
        // With no vehicles a placeholder is shown, and the login calls pass null as the vehicle
        // instead of reading the spinner.
        Spinner vozilo = padajuci(regs.isEmpty()
                ? new String[]{"— nema vozila (dodaje Super Admin) —"}
                : puniPopis.toArray(new String[0]));
        // An exact string match is needed. A server value spelled differently leaves the first
        // item selected.
        int idx = regs.indexOf(zadnjeVozilo);
        if (idx >= 0) vozilo.setSelection(idx);
        // Dok je smjena otvorena, vozilo se ne mijenja
        if (smjenaOtvorena) vozilo.setEnabled(false);
        sadrzaj.addView(vozilo);
        if (smjenaOtvorena) {
            sadrzaj.addView(tekst("Smjena je već otvorena"
                    + (zadnjeVozilo.isEmpty() ? "" : " u vozilu " + zadnjeVozilo)
                    + ". Vozilo se mijenja nakon zatvaranja smjene.",
                    13, SIVA));
        } else if (regs.isEmpty()) {
            sadrzaj.addView(tekst("Vozila firme dodaje vlasnik sustava (Super Admin).",
                    13, SIVA));
        }

        sadrzaj.addView(oznaka(vozacPrijava ? "Vozač" : "Operater"));
        TextView ime = tekst(vozacPrijava
                ? (trenutni != null
                        ? "Iz aplikacije Primjer Taximetar: " + trenutni.optString("ime")
                        : "Upišite svoj PIN")
                : s.optString("ime"), 22, TEKST);
        ime.setTypeface(Typeface.DEFAULT_BOLD);
        sadrzaj.addView(ime);

        SharedPreferences sp = getSharedPreferences("postavke", MODE_PRIVATE);
        // The username field is shown only in password mode. On click it is trimmed and
        // lowercased.
        EditText korisnik = polje("Korisničko ime", false);
        EditText pin;
        if (logiranjeLozinkom) {
            korisnik.setInputType(
                    android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            korisnik.setText(sp.getString("korisnickoIme", ""));
            sadrzaj.addView(korisnik);
            pin = poljeLozinke("Unesite lozinku");
        } else {
            pin = polje(vozacPrijava ? "Vaš PIN" : (postavljanjePina
                    ? "Postavite novi PIN (4–8 znamenki)" : "Unesite PIN"), true);
        }
        sadrzaj.addView(pin);
        // The repeat field is always created but only added when a new PIN is being set, and only
        // then is it compared.
        EditText pin2 = polje("Ponovite PIN", true);
        if (postavljanjePina) sadrzaj.addView(pin2);
        boolean provjeriPin = postavljanjePina;

        EditText polog = polje("Unesite polog (€)", false);
        polog.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sadrzaj.addView(oznaka("Polog blagajne"));
        sadrzaj.addView(polog);
        if (!smjenaOtvorena) {
            // With no open shift, the previous minimum is prefilled and stays editable. With an
            // open shift, the shift's own deposit is shown, or the previous minimum if the shift
            // has none, and the field is locked.
            polog.setText(eurBroj(s.optLong("prethodniMinimumCent")));
            sadrzaj.addView(tekst("Zadnji polog: "
                    + eur(s.optLong("prethodniMinimumCent")) + ". Potvrdite ga ili"
                    + " upišite drugi iznos.", 13, SIVA));
        } else {
            polog.setText(eurBroj(s.isNull("pologSmjeneCent")
                    ? s.optLong("prethodniMinimumCent")
                    : s.optLong("pologSmjeneCent")));
            polog.setEnabled(false);
            sadrzaj.addView(tekst("Smjena je otvorena s ovim pologom. Novi polog"
                    + " upisuje se pri otvaranju sljedeće smjene.", 13, SIVA));
        }

        Button izlaz = gumb("Izlaz", false, v -> finishAndRemoveTask());
        izlaz.setBackground(staklo(Color.rgb(179, 43, 43)));
        izlaz.setTextColor(Color.WHITE);
        // The button is passed to prijavi together with the typed values.
        Button prijavaBtn = gumb("Prijava", true, null);
        View.OnClickListener klik = v -> {
            sakrijPoruku();
            // Checks run in order: required fields, then PIN match. The spinner position is read
            // at click time, not when the screen is built.
            String kIme = korisnik.getText().toString().trim().toLowerCase();
            String p1 = pin.getText().toString().trim();
            if (logiranjeLozinkom) {
                if (kIme.isEmpty() || p1.isEmpty()) {
                    greska("Upišite korisničko ime i lozinku.");
                    return;
                }
            } else if (p1.isEmpty()) {
                greska("Upišite PIN.");
                return;
            }
            if (provjeriPin && !p1.equals(pin2.getText().toString().trim())) {
                greska("PIN-ovi se ne podudaraju.");
                return;
            }
            prijavi(s, logiranjeLozinkom, postavljanjePina, kIme, p1,
                    smjenaOtvorena,
                    regs.isEmpty() ? null : regs.get(vozilo.getSelectedItemPosition()),
                    polog.getText().toString(), prijavaBtn, true);
        };
        prijavaBtn.setOnClickListener(klik);
        sadrzaj.addView(par(izlaz, prijavaBtn));

        // Vozač prijavljen u Taksimetru prijavljuje se jednim dodirom
        if (vozacPrijava && trenutni != null) {
            // One-tap driver login sends an empty username and a null PIN.
            Button brza = gumb("Prijava: " + trenutni.optString("ime")
                    + " (iz aplikacije Primjer Taximetar)", true, null);
            brza.setOnClickListener(v -> {
                sakrijPoruku();
                prijavi(s, false, false, "", null, smjenaOtvorena,
                        regs.isEmpty() ? null
                                : regs.get(vozilo.getSelectedItemPosition()),
                        polog.getText().toString(), brza, false);
            });
            sadrzaj.addView(brza);
            if (izTaksimetra != null) {
                // Plaćanje pokrenuto iz Taksimetra = prijava odmah, bez dodira
                glavna.post(brza::performClick);
            }
        }

        String zapamcenoKorisnicko = sp.getString("korisnickoIme", "");
        // The fingerprint button appears only in password mode with fingerprint enabled and a
        // remembered username. The password returned by Otisak goes to prijavi, and failures go to
        // greska.
        if (logiranjeLozinkom && Otisak.ukljucen(this)
                && !zapamcenoKorisnicko.isEmpty()) {
            Runnable otisak = () -> Otisak.procitaj(this,
                    "Prijava otiskom prsta",
                    lozinka -> prijavi(s, true, false, zapamcenoKorisnicko,
                            lozinka, smjenaOtvorena, regs.isEmpty() ? null
                                    : regs.get(vozilo.getSelectedItemPosition()),
                            polog.getText().toString(), prijavaBtn, false),
                    this::greska);
            sadrzaj.addView(gumb("Prijava otiskom prsta", false, v -> otisak.run()));
        }
    }

}
