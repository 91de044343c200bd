/*
 * Runs a taxi cash-register screen whose whole UI is built in code as one scrolling column. The
 * activity first asks the server whether this device is activated, then routes to a no-connection
 * screen, the activation screen or the login screen. Each screen fills the shared `sadrzaj`
 * container. Server calls go through `api` by handing a request and a result callback to
 * `uPozadini`. Shared state includes `api.token`, the session `stanje` with its `smjena` entry,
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
import android.app.AlertDialog;
import android.text.InputType;
import java.util.Calendar;
import java.util.TimeZone;
import android.app.KeyguardManager;
import android.util.Patterns;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import android.content.ClipData;
import android.content.ClipboardManager;
import java.util.function.LongConsumer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;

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
     * It is shared by every instance, so a recreated activity starts no further thread.
     * `glavna` posts Runnables to the UI thread; ekranPin uses it to queue the automatic
     * quick-login click.
     */
    private static final ExecutorService posao = Executors.newSingleThreadExecutor();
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
                BuildConfig.POSLUZITELJ);
        api = new Api(posluzitelj);

        ScrollView korijen = new ScrollView(this);
        korijen.setBackgroundColor(POZADINA);
        // Fill-viewport stretches short content to the full screen height, so the footer does not
        // float mid-screen.
        korijen.setFillViewport(true);

        LinearLayout stupac = new LinearLayout(this);
        stupac.setOrientation(LinearLayout.VERTICAL);
        stupac.setPadding(dp(18), dp(18), dp(18), dp(24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        // Adjusting view bounds keeps the logo's aspect ratio while its height is capped at 64dp.
        logo.setAdjustViewBounds(true);
        logo.setMaxHeight(dp(64));
        stupac.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(64)));

        stupac.addView(tekst(getString(R.string.app_name) + "  ·  verzija " + BuildConfig.VERSION_NAME, 13, SIVA));

        poruka = tekst("", 15, CRVENA);
        // GONE, not INVISIBLE, so the hidden error line takes no space until a message is shown.
        poruka.setVisibility(View.GONE);
        poruka.setPadding(0, dp(10), 0, 0);
        stupac.addView(poruka);

        // Sits between the error line and the footer, so replacing a screen changes only the
        // middle of the column.
        sadrzaj = new LinearLayout(this);
        sadrzaj.setOrientation(LinearLayout.VERTICAL);
        stupac.addView(sadrzaj);

        StringBuilder info = new StringBuilder();
        info.append(getString(R.string.app_name))
                .append(" " + BuildConfig.VERSION_NAME + "  ·  Powered by PRIMJER");
        if (!"Uzorak Prijevoz d.o.o.".isEmpty()) {
            info.append("\nVlasnik i održavatelj: Uzorak Prijevoz d.o.o.");
        }
        TextView podnozje = tekst(info.toString(), 12, SIVA);
        podnozje.setGravity(Gravity.CENTER);
        podnozje.setPadding(0, dp(28), 0, 0);
        stupac.addView(podnozje);

        korijen.addView(stupac);
        setContentView(korijen);

        // Ekran ostaje uključen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Gumb "Natrag" (tipka i kretnja) obrađuje natrag()
        if (Build.VERSION.SDK_INT >= 33) {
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
        if (Build.VERSION.SDK_INT < 37) return false;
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
        uPozadini(() -> {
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
                uPozadini(() -> api.post("/api/uredaj/zahtjev", new JSONObject()
                        .put("javniKljuc", Uredaj.javniKljucBase64())
                        .put("naziv", Build.MODEL)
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
        if (!smjenaOtvorena) sadrzaj.addView(gumb("Profil vozila", false, v -> profilVozila(s,
                regs.isEmpty() ? "" : regs.get(vozilo.getSelectedItemPosition()),
                regs.isEmpty() ? "" : tipovi.get(vozilo.getSelectedItemPosition()))));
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
                    InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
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

        EditText polog = polje("Unesite polog (€)", false);
        polog.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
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
            String lozinkaIliPin = pin.getText().toString().trim();
            if (logiranjeLozinkom) {
                if (kIme.isEmpty() || lozinkaIliPin.isEmpty()) {
                    greska("Upišite korisničko ime i lozinku.");
                    return;
                }
            } else if (lozinkaIliPin.isEmpty()) {
                greska("Upišite PIN.");
                return;
            }
            if (postavljanjePina && !lozinkaIliPin.equals(pin2.getText().toString().trim())) {
                greska("PIN-ovi se ne podudaraju.");
                return;
            }
            prijavi(s, logiranjeLozinkom, postavljanjePina, kIme, lozinkaIliPin,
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


    /*
     * Builds the cash register's main screens: a vehicle-profile dialog, device login, the home
     * screen, menu, profile and help pages. Login runs on a single background executor. It fetches a
     * challenge and sends a signed login, then stores the returned token on api. After that it
     * registers the vehicle picked in the dialog and opens a shift when needed, and posts the outcome
     * back to the main thread. Screens read the server state held in stanje and rebuild sadrzaj after
     * calling ocisti with their title. novoVozilo carries the dialog's choice into the next login and
     * is cleared only when that login succeeds.
     */

    /**
     * Only keeps the choice locally. Nothing is sent until the next successful call to prijavi,
     * which posts it to the vehicle endpoint.
     */
    private void profilVozila(JSONObject stanjePrije, String trenutnaReg, String trenutniTip) { // dijalog za novo vozilo ili promjenu vrste
        LinearLayout tijelo = new LinearLayout(this);
        tijelo.setOrientation(LinearLayout.VERTICAL);
        tijelo.setPadding(dp(20), dp(8), dp(20), 0);
        tijelo.addView(oznaka("Registarska oznaka"));
        EditText reg = polje("npr. PU 123-AB", false);
        reg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        reg.setText(trenutnaReg);
        tijelo.addView(reg);
        tijelo.addView(oznaka("Vrsta vozila (tarifa ovisi o njoj)"));
        Spinner vrsta = padajuci(VRSTE_VOZILA_NAZIV);
        // Position 1 is the second entry of VRSTE_VOZILA. Any other or empty type falls back to
        // the first entry.
        vrsta.setSelection("OSOBNO_7_PLUS".equals(trenutniTip) ? 1 : 0);
        tijelo.addView(vrsta);
        tijelo.addView(tekst("Za novo vozilo upišite novu oznaku. Za promjenu vrste ostavite oznaku i odaberite vrstu. Kombi = 7 ili 8 sjedala uz vozača (najviše 8+1).", 13, SIVA));
        new AlertDialog.Builder(this)
                .setTitle("Profil vozila").setView(tijelo)
                .setPositiveButton("Spremi", (d, w) -> {
                    // Normalises the plate before checking it; for example " pu  123-ab " becomes
                    // "PU 123-AB".
                    String r = reg.getText().toString().trim().toUpperCase().replaceAll("\\s+", " ");
                    // Plates shorter than three characters are rejected with an error. The dialog
                    // still closes, so the user has to reopen it.
                    if (r.length() < 3) {
                        greska("Upišite registarsku oznaku (npr. PU 123-AB).");
                        return;
                    }
                    try {
                        // Stores the code, not the display name, by mapping the spinner position
                        // through VRSTE_VOZILA.
                        novoVozilo = new JSONObject().put("registracija", r).put("tip", VRSTE_VOZILA[vrsta.getSelectedItemPosition()]);
                    } catch (Exception ignored) {
                    }
                    // Rebuilds the login screen from the state captured before the dialog, so the
                    // login form is shown again after saving.
                    ekranPin(stanjePrije); // povratak na ekran prijave
                    obavijest("Vozilo " + r + " (" + vrstaKratko(novoVozilo.optString("tip")) + ") sprema se pri prijavi.");
                })
                .setNegativeButton("Odustani", null).show();
    }

    /**
     * Prijava uređaja potpisanim izazovom, zatim po potrebi spremanje novog vozila i otvaranje smjene.
     */
    private void prijavi(JSONObject stanjePrije, boolean logiranjeLozinkom, boolean postavljanjePina, String korisnickoIme, String prijavaUnos,
                            boolean nastavljanje, String reg, String polog, Button gumbPrijava, boolean nudiOtisak) {
        // A continued shift needs no float, so parsing is skipped and zero is used. Otherwise a
        // negative result from uCente is treated as an invalid amount.
        long poCenti = nastavljanje ? 0L : uCente(polog);
        if (!nastavljanje) {
            if (poCenti < 0L) {
                greska("Polog nije ispravan iznos.");
                return;
            }
            // A new shift cannot be opened without a registration, so the check runs only when not
            // continuing.
            if (reg == null) {
                greska("Nema vozila. Vozila dodaje vlasnik sustava (Super Admin).");
                return;
            }
        }
        // The button stays disabled until the background task reports back. A second tap therefore
        // cannot start a second login.
        gumbPrijava.setEnabled(false);
        gumbPrijava.setText("Prijava…");
        // Captures the dialog's vehicle now, so the background task uses the value as it was at
        // the tap.
        final JSONObject odabranoVozilo = novoVozilo;
        posao.execute(() -> {
            String greska;
            try {
                String uredaj = Uredaj.id();
                // 1) izazov s poslužitelja
                String izazov = api.post("/api/uredaj/izazov", new JSONObject().put("uredajId", uredaj)).getString("izazov");
                // 2) prijava s potpisanim izazovom
                JSONObject tijelo = new JSONObject()
                        .put("uredajId", uredaj)
                        .put("potpis", Uredaj.potpisi("prijava", izazov));
                // Picks one credential form: username and password; a continue flag when no entry
                // was typed; or the entry sent as either noviPin (a PIN being set) or pin.
                if (logiranjeLozinkom) {
                    tijelo.put("korisnickoIme", korisnickoIme).put("lozinka", prijavaUnos);
                } else if (prijavaUnos == null) {
                    tijelo.put("nastavi", true);
                } else {
                    tijelo.put(postavljanjePina ? "noviPin" : "pin", prijavaUnos);
                }
                // The registration is sent with the login only when the earlier state reports a
                // driver login and a vehicle is known.
                if ("vozac".equals(stanjePrije.optString("prijava")) && reg != null) {
                    tijelo.put("registracija", reg);
                }
                // The token is set before the vehicle and shift requests that follow in this task.
                api.token = api.post("/api/uredaj/prijava", tijelo).optString("token");
                if (odabranoVozilo != null) { // vozilo odabrano u profilu vozila
                    try {
                        api.post("/api/app/vozilo", new JSONObject().put("registracija", odabranoVozilo.optString("registracija")).put("tip", odabranoVozilo.optString("tip")));
                    } catch (Api.Greska e) {
                        // Only an error whose message contains "već dodano" is swallowed, meaning
                        // the vehicle already exists. Any other error, or one with no message,
                        // aborts the login.
                        if (e.getMessage() == null || !e.getMessage().contains("već dodano")) {
                            throw e;
                        }
                        // vozilo već postoji: nastavi s prijavom
                    }
                }
                // Opens the shift with the float in cents and the chosen registration. The PIN or
                // password is added when one was typed.
                if (!nastavljanje) { // otvaranje smjene s pologom
                    JSONObject sm = new JSONObject().put("minimumCent", poCenti).put("registracija", reg);
                    if (prijavaUnos != null) {
                        sm.put("pin", prijavaUnos);
                    }
                    api.post("/api/app/smjena/otvori", sm);
                }
                greska = null;
            } catch (Api.BezVeze e) {
                greska = "Nema veze s poslužiteljem. Provjerite internet.";
            } catch (Api.Greska e) {
                greska = e.getMessage();
            } catch (Exception e) {
                greska = "Greška na uređaju: " + e.getClass().getSimpleName();
            }
            final String g = greska;
            // The result is shown on the main thread. On failure the button is re-enabled so the
            // user can retry with the same inputs.
            glavna.post(() -> {
                if (g != null) {
                    gumbPrijava.setEnabled(true);
                    gumbPrijava.setText("Prijava");
                    greska(g);
                } else {
                    // Cleared only after success, so a failed login keeps the chosen vehicle for
                    // the next attempt.
                    novoVozilo = null;
                    SharedPreferences sp = getSharedPreferences("postavke", MODE_PRIVATE);
                    // Only a successful password login saves the username to preferences,
                    // ready for the next start.
                    if (logiranjeLozinkom) { // prijava je uspjela, pamti korisničko ime
                        sp.edit().putString("korisnickoIme", korisnickoIme).apply();
                        // ponudi otisak prsta samo jednom, ako ga uređaj podržava
                        if (nudiOtisak && Otisak.podrzan(this) && !Otisak.ukljucen(this) && !sp.getBoolean("otisakPitan", false)) {
                            sp.edit().putBoolean("otisakPitan", true).apply(); // pita samo jednom; korisnik moze ukljuciti kasnije u Postavkama
                            new AlertDialog.Builder(this)
                                    .setTitle("Prijava otiskom prsta")
                                    .setMessage("Želite li se ubuduće prijavljivati otiskom prsta? (Može se promijeniti u Postavkama.)")
                                    .setPositiveButton("Da", (d, w) -> Otisak.spremi(this, prijavaUnos,
                                            () -> {
                                                obavijest("Otisak prsta uključen.");
                                                osvjezi();
                                            },
                                            poruka -> {
                                                greska(poruka);
                                                osvjezi();
                                            }))
                                    .setNegativeButton("Ne", (d, w) -> osvjezi())
                                    .setCancelable(false)
                                    .show();
                            return; // osvjezi se poziva iz callbacka nakon odgovora
                        }
                    }
                    // Reached on failure-free paths that showed no fingerprint dialog.
                    osvjezi();
                }
            });
        });
    }

    private void ekranPocetna() {
        ocisti("Početna");
        // pozdrav po dobu dana (zagrebačko vrijeme)
        int sat = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb")).get(Calendar.HOUR_OF_DAY);
        // Greeting by Zagreb hour: 0–4 and 18–23 evening, 5–11 morning, 12–17 day. For example,
        // hour 4 gives "Dobra večer".
        String pozdrav = sat < 5 ? "Dobra večer" : sat < 12 ? "Dobro jutro" : sat < 18 ? "Dobar dan" : "Dobra večer";
        TextView naslov = tekst(pozdrav + ",\n" + stanje.optString("ime"), 28, Color.WHITE);
        naslov.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        naslov.setGravity(Gravity.CENTER);
        naslov.setPadding(0, dp(10), 0, dp(4));
        sadrzaj.addView(naslov);
        JSONObject smjena = stanje.optJSONObject("smjena");
        final String pocetakSmjene = smjena != null ? vrijeme(smjena.optString("pocetak")) : ""; // vrijeme početka smjene
        // Shows the vehicle and its short type only when a vehicle is set. The shift start is
        // reduced to its last five characters, so a time ending "07:30" shows "07:30". Math.max
        // keeps substring valid for shorter strings.
        TextView podnaslov = tekst((stanje.optString("vozilo").isEmpty() ? "" : stanje.optString("vozilo") + " · " + vrstaKratko(stanje.optString("tipVozila")) + "  ·  ") + (pocetakSmjene.isEmpty() ? "" : "smjena od " + pocetakSmjene.substring(Math.max(0, pocetakSmjene.length() - 5))), 15, SIVA);
        podnaslov.setGravity(Gravity.CENTER);
        sadrzaj.addView(podnaslov);
        int naCekanju = BezInterneta.naCekanju(this);
        // The offline warning takes precedence. The pending count is shown only while online and
        // only when above zero.
        if (stanje.optBoolean("bezVeze")) {
            sadrzaj.addView(tekst("NEMA INTERNETA: računi se izdaju bez interneta i šalju Poreznoj čim se veza vrati.", 15, CRVENA));
        } else if (naCekanju > 0) {
            sadrzaj.addView(tekst("Računi izdani bez interneta čekaju slanje: " + naCekanju + ".", 15, CRVENA));
        }
        if (!stanje.optString("upozorenje").isEmpty()) {
            sadrzaj.addView(tekst(stanje.optString("upozorenje"), 15, CRVENA));
        }
        if (stanje.optBoolean("demo")) {
            sadrzaj.addView(tekst("DEMO firma: izmišljeni podaci, fiskalizacija je simulirana.", 14, ZLATNA));
        }
        Button kreiraj = gumb("Kreiraj račun", true, v -> ekranRacun());
        kreiraj.setTextSize(20);
        ((LinearLayout.LayoutParams) kreiraj.getLayoutParams()).height = dp(76);
        sadrzaj.addView(kreiraj);
        sadrzaj.addView(gumb("Pregled računa", false, v -> ekranPregled("Računi", "popis-racuna")));
        sadrzaj.addView(par(gumb("Stanje smjene", false, v -> ekranPromet()), gumb("Totali", false, v -> ekranPregled("Totali", "totali"))));
        Button voznja = gumb("▶  Započni vožnju (Sandi Taximetar)", false, v -> otvoriTaksimetar());
        voznja.setBackground(staklo(Color.rgb(31, 138, 76)));
        voznja.setTextColor(Color.WHITE);
        sadrzaj.addView(voznja);
        sadrzaj.addView(razmak(16));
        // Asks for confirmation, then closes the shift in the background. The result is ignored
        // and the screen is refreshed from the server.
        Button zatvori = gumb("Zatvori smjenu", false, v -> potvrdi("Zatvoriti smjenu?", () ->
                uPozadini(() -> api.post("/api/app/smjena/zatvori", null), rez -> osvjezi())));
        // Logout also goes through a confirmation before odjava runs.
        Button odlogiraj = gumb("Odjava", false, v -> potvrdi("Odjaviti se? Za ponovni ulazak treba prijava.", this::odjava));
        odlogiraj.setTextColor(CRVENA);
        sadrzaj.addView(par(zatvori, odlogiraj));
    }

    // Otvara aplikaciju taksimetra ako je instalirana.
    private void otvoriTaksimetar() {
        final String pkg = "googleplay".equals(BuildConfig.FLAVOR) ? "hr.citytaxiumag.sanditaximetar" : "hr.gardavia.taksimetar";
        // The package manager returns null when no launchable app with that package is installed.
        // That case shows an error instead of starting an activity.
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) {
            greska("Aplikacija Sandi Taximetar nije instalirana na ovom uređaju.");
        } else {
            startActivity(i);
        }
    }

    private void ekranIzbornik() {
        ocisti("Izbornik");
        boolean vlasnik = stanje.optBoolean("vlasnikFirme");
        // Items are kept in display order. The editing entry is present only for the firm's owner;
        // for everyone else it is null and skipped.
        Object[][] stavke = { // svaka stavka: naslov i radnja (null = stavka se ne prikazuje)
                {"⌂   Početna", (Runnable) this::osvjezi},
                {"＋  Kreiraj račun", (Runnable) this::ekranRacun},
                {"☰   Računi", (Runnable) () -> ekranPregled("Računi", "popis-racuna")},
                {"Σ   Totali", (Runnable) () -> ekranPregled("Totali", "totali")},
                {"♥   Napojnice (po radniku)", (Runnable) () -> ekranPregled("Napojnice", "napojnice")},
                {"◷   Stanje smjene", (Runnable) this::ekranPromet},
                {"▤   Izvještaji (mjesečni, kvartalni, godišnji)", (Runnable) () -> ekranPregled("Izvještaj", "izvjestaj")},
                {"€   Cjenik", (Runnable) this::dokumentCjenik},
                {"✎   Tarife i cjenik (uređivanje)", vlasnik ? (Runnable) this::ekranTarife : null},
                {"☺   Moj profil", (Runnable) this::ekranProfil},
                {"⚙   Postavke", (Runnable) this::ekranPostavke},
                {"?   Upute", (Runnable) this::ekranUpute},
                {"ⓘ   Uvjeti i privatnost", (Runnable) this::ekranUvjeti},
                {"▶   Započni vožnju (Sandi Taximetar)", (Runnable) this::otvoriTaksimetar},
        };
        for (Object[] s : stavke) {
            if (s[1] == null) {
                continue;
            }
            // A local copy per iteration gives each button's listener its own action.
            Runnable akcija = (Runnable) s[1];
            Button b = gumb((String) s[0], false, v -> akcija.run());
            // Left-aligned text and side padding make the menu read as a list rather than centred
            // buttons.
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setPadding(dp(18), 0, dp(12), 0);
            sadrzaj.addView(b);
        }
    }

    private void ekranProfil() {
        ocisti("Moj profil");
        // Shows the business name, address and OIB when the obrt object exists. Otherwise only the
        // plain firma string is shown.
        JSONObject firma = stanje.optJSONObject("obrt");
        sadrzaj.addView(oznaka("Podaci obrta"));
        if (firma != null) {
            sadrzaj.addView(tekst(firma.optString("naziv"), 17, TEKST));
            if (!firma.optString("adresa").isEmpty()) {
                sadrzaj.addView(tekst(firma.optString("adresa"), 15, TEKST));
            }
            sadrzaj.addView(tekst("OIB " + firma.optString("oib"), 15, TEKST));
        } else {
            sadrzaj.addView(tekst(stanje.optString("firma"), 17, TEKST));
        }
        sadrzaj.addView(tekst("Obveznik nije u sustavu PDV-a.", 14, SIVA));
        String certDo = stanje.optString("certifikatDo");
        // The literal "null" is checked because optString can return that text for a JSON null. A
        // missing certificate shows red text even in demo mode, where the demo message replaces
        // the date.
        sadrzaj.addView(tekst(stanje.optBoolean("demo") ? "Certifikat: DEMO (simulirano)" : (certDo.isEmpty() || "null".equals(certDo) ? "Fiskalni certifikat nije unesen." : "Fiskalni certifikat vrijedi do " + datum(certDo) + "."), 15, certDo.isEmpty() || "null".equals(certDo) ? CRVENA : TEKST));
        sadrzaj.addView(oznaka("Poslovna jedinica"));
        if (!stanje.optString("vozilo").isEmpty()) {
            sadrzaj.addView(tekst("Vozilo: " + stanje.optString("vozilo") + " · " + vrstaKratko(stanje.optString("tipVozila")), 15, TEKST));
        }
        String prostor = stanje.optString("prostor");
        if (!prostor.isEmpty() && !"null".equals(prostor)) {
            sadrzaj.addView(tekst("Poslovni prostor: " + prostor, 15, TEKST));
        }
        if (!stanje.optString("naplatniUredaj").isEmpty()) {
            sadrzaj.addView(tekst("Naplatni uređaj: " + stanje.optString("naplatniUredaj"), 15, TEKST));
        }
        final JSONArray zadnji = stanje.optJSONArray("racuni");
        // The first element of racuni is treated as the latest receipt. An empty or absent array
        // shows a dash.
        sadrzaj.addView(tekst("Zadnji račun: " + ((zadnji != null && zadnji.length() > 0) ? zadnji.optJSONObject(0).optString("oznaka") : "—"), 15, TEKST));
        sadrzaj.addView(oznaka("Licenca"));
        sadrzaj.addView(tekst("Korisnik: " + stanje.optString("ime") + (stanje.optBoolean("vlasnikFirme") ? " (vlasnik firme)" : ""), 15, TEKST));
        JSONObject licenca = stanje.optJSONObject("status");
        if (licenca != null) {
            String status = licenca.optString("status");
            // Both AKTIVNO and ISTJECE read as active, and ISTJECE is also coloured gold. Any
            // other status is shown as its raw code.
            String aktivna = "AKTIVNO".equals(status) || "ISTJECE".equals(status) ? "Aktivna" : status;
            sadrzaj.addView(tekst(aktivna + (licenca.optString("do").isEmpty() ? "" : ", vrijedi do " + datum(licenca.optString("do"))) + ".", 15, "ISTJECE".equals(status) ? ZLATNA : TEKST));
        }
        // Anything other than PRODUKCIJA, including an empty value, is labelled TEST unless demo
        // is set.
        sadrzaj.addView(tekst("Okruženje: " + (stanje.optBoolean("demo") ? "DEMO" : ("PRODUKCIJA".equals(stanje.optString("okruzenje")) ? "PRODUKCIJA (pravi računi)" : "TEST (bez pravnog učinka)")), 15, TEKST));
        sadrzaj.addView(tekst(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME, 14, SIVA));
    }

    /** Oznaka okruženja za gornju traku, prazna ako je produkcija ili stanje još nije učitano. */
    private String oznakaOkruzenja() {
        // Called before any state has loaded, so a null state yields an empty label instead of
        // failing.
        if (stanje == null) {
            return "";
        }
        if (stanje.optBoolean("demo")) {
            return "DEMO – izmišljeni podaci";
        }
        // Production returns an empty label, so the top bar shows no environment warning for real
        // receipts.
        return "PRODUKCIJA".equals(stanje.optString("okruzenje")) ? "" : "TEST – bez pravnog učinka";
    }

    private void ekranUpute() {
        ocisti("Upute");
        // Each row is a heading and its body text, shown in array order. The app name is inserted
        // at build time through the string resource.
        String[][] upute = {
            {"Prijava", "Odaberite vozilo, upišite lozinku (ili PIN) i polog blagajne pa dodirnite Prijava. Smjena se otvara odmah. Vozila dodaje i mijenja samo vlasnik sustava."},
            {"Vožnja s aplikacijom Sandi Taximetar", "„Započni vožnju“ otvara Sandi Taximetar. Kad završite vožnju i dodirnete Naplati, " + getString(R.string.app_name) + " se otvori s cijenom, km i adresama. Odaberite način plaćanja i Naplati."},
            {"Ručni unos", "Za vozilo s običnim taksimetrom odaberite Ručni unos i upišite iznos koji pokazuje taksimetar (ili fiksnu cijenu relacije iz cjenika); po želji datum narudžbe, polazište i odredište."},
            {"R1 račun", "Za tvrtku dodirnite R1 i upišite OIB, naziv i adresu tvrtke (sve troje je obavezno)."},
            {"Ispis", "Na računu dodirnite „Ispiši na printer“. Printer se bira u Postavkama (papir 58 ili 80 mm)."},
            {"Bez interneta", "Ako je smjena otvorena, računi se izdaju i bez interneta i sami se šalju Poreznoj čim se veza vrati."},
            {"Pogrešan račun (storno)", "Računi → otvorite račun → „Storniraj račun“ i upišite razlog. Storno je novi račun s minus iznosom i šalje se Poreznoj; izvorni račun ostaje zapisan kao storniran. Stornira se samo svoj račun i samo isti dan. Napojnica uz račun ostaje prijavljena. Stariji račun i eRačun tvrtki javite vlasniku firme."},
            {"Kraj rada", "Na Početnoj dodirnite „Zatvori smjenu“ ili „Odjava“."},
        };
        // Every help entry is shown as a section heading followed by 15 sp body text.
        for (String[] u : upute) {
            sadrzaj.addView(oznaka(u[0]));
            sadrzaj.addView(tekst(u[1], 15, TEKST));
        }
    }


    /*
     * Builds the cashier app's screens in code by clearing a shared content layout and adding labels,
     * fields and buttons for each screen. The server state fetched in osvjezi is kept in stanje, and
     * most screens read it to decide what to show. osvjezi first uploads receipts issued without
     * internet, then fetches fresh state and prepares offline work. It then routes to the
     * shift-opening screen, the home screen or the receipt screen. When the server cannot be reached,
     * a copy of the last known state marked bezVeze is used, but only if a shift was already open and
     * offline work was prepared. Actions that change data post to the server through uPozadini and
     * then refresh state before redrawing.
     */

    /* ==================== Uvjeti i privatnost ==================== */
    private void ekranUvjeti() {
        ocisti("Uvjeti i privatnost");

        // Each entry is a pair of heading and body text, drawn in order as a label followed by a
        // paragraph.
        String[][] stavke = {
                {"Čemu služi aplikacija",
                        "Aplikacija služi za izdavanje i fiskalizaciju računa za taksi prijevoz "
                                + "te za pregled računa i prometa. Račune fiskalizira poslužitelj "
                                + "sustava; certifikat i privatni ključ obrta nisu na telefonu."},
                {"Koji se podaci obrađuju",
                        "Podaci obrta (naziv, adresa, OIB), podaci korisnika (ime, oznaka "
                                + "operatera, OIB operatera), vozila (registarska oznaka, vrsta), "
                                + "računi (iznos, način plaćanja, vrijeme, po želji polazište, "
                                + "odredište i podaci kupca za R1) i podaci uređaja potrebni za "
                                + "sigurnu prijavu."},
                {"Zašto",
                        "Radi zakonske obveze fiskalizacije i čuvanja računa (Zakon o "
                                + "fiskalizaciji, Opći porezni zakon) te radi rada sustava. "
                                + "Podaci se ne prodaju i ne koriste za oglašavanje."},
                {"Koliko dugo",
                        "Računi i pripadni podaci čuvaju se onoliko koliko propisi nalažu za "
                                + "poslovnu dokumentaciju."},
                {"Sigurnost",
                        "Prijava je vezana uz aktivirani uređaj (potpis uređaja), lozinka ili "
                                + "PIN se ne spremaju na telefonu, a veza s poslužiteljem je "
                                + "šifrirana."},
                {"Vaša prava",
                        "Možete zatražiti uvid, ispravak ili ograničenje obrade svojih "
                                + "podataka, osim podataka koje zakon nalaže čuvati. Obratite se "
                                + "vlasniku firme ili vlasniku sustava. Imate pravo prigovora "
                                + "Agenciji za zaštitu osobnih podataka (AZOP)."}
        };
        for (String[] s : stavke) {
            sadrzaj.addView(oznaka(s[0]));
            sadrzaj.addView(tekst(s[1], 15, TEKST));
        }
    }

    /**
     * Only the exact value OSOBNO_7_PLUS maps to "kombi"; null, an empty string and any unknown
     * type all show as "osobni".
     */
    static String vrstaKratko(String tip) {
        return "OSOBNO_7_PLUS".equals(tip) ? "kombi" : "osobni";
    }

    /** Dijalog za dodavanje vozila s izborom vrste i poukom o broju sjedala. */
    private void dodajVozilo(Runnable nakon) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        // The registration is sent exactly as typed; the caps flag only affects the keyboard and
        // does not force upper case in the text.
        EditText reg = polje("npr. PU 123-AB", false);
        reg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        box.addView(reg);
        box.addView(oznaka("Vrsta vozila (tarifa ovisi o njoj)"));
        Spinner tip = padajuci(VRSTE_VOZILA_NAZIV);
        box.addView(tip);
        box.addView(tekst("Taksi vozilo je kategorije M1: najviše 8 sjedala uz "
                + "vozača (8+1). Za vozilo sa 7 ili 8 sjedala uz vozača (kombi) "
                + "Pravilnik NN 111/2026, čl. 3.i dopušta do 40 % više najviše cijene; "
                + "tarife za kombi upisuju se zasebno. Broj sjedala je onaj iz prometne "
                + "dozvole.", 13, SIVA));
        // Save first posts the new vehicle and then fetches the whole state again, so the vehicle
        // list comes from the server and is not patched locally. The callback nakon runs only
        // after that second request succeeds.
        new AlertDialog.Builder(this).setTitle("Vozilo").setView(box)
                .setPositiveButton("Spremi", (d, w) -> uPozadini(
                        () -> api.post("/api/app/vozilo", new JSONObject()
                                .put("registracija", reg.getText().toString())
                                .put("tip", VRSTE_VOZILA[tip.getSelectedItemPosition()])),
                        ok -> uPozadini(() -> api.get("/api/app/stanje"), s -> {
                            // stanje must be replaced before nakon runs, because nakon normally
                            // redraws a screen that reads the vehicle list from stanje.
                            stanje = s;
                            nakon.run();
                            obavijest("Vozilo dodano.");
                        })))
                .setNegativeButton("Odustani", null).show();
    }

    /* ==================== Postavke i promet ==================== */
    private void ekranPostavke() {
        ocisti("Postavke");
        SharedPreferences sp = getSharedPreferences("postavke", MODE_PRIVATE);
        // Callback handed to the printer picker so that this screen is rebuilt with the new
        // printer name once a printer is chosen.
        final Runnable ovdje = () -> ekranPostavke();

        /* Zadnji računi u otvorenoj smjeni (najviše 10). */
        JSONArray zadnji = stanje != null ? stanje.optJSONArray("racuni") : null;
        // Shown only while a shift is open; a JSON null smjena means no open shift.
        if (stanje != null && !stanje.isNull("smjena")) {
            sadrzaj.addView(oznaka("Zadnji računi"));
            if (zadnji == null || zadnji.length() == 0) {
                sadrzaj.addView(tekst("Još nema računa u ovoj smjeni.", 14, SIVA));
            }
            // The loop stops after at most 10 rows; with 25 receipts only the first 10 in server
            // order are listed.
            for (int i = 0; zadnji != null && i < Math.min(zadnji.length(), 10); i++) {
                JSONObject r = zadnji.optJSONObject(i);
                // A row shows "JIR ✓" when the receipt has a non-empty jir, and the server status
                // text otherwise.
                TextView t = tekst(r.optString("oznaka") + " · "
                                + eur(r.optLong("iznosCent")) + " · "
                                + (r.optString("jir").isEmpty()
                                ? r.optString("status") : "JIR ✓") + "  ›",
                        15, TEKST);
                t.setPadding(0, dp(8), 0, dp(8));
                t.setOnClickListener(v -> prikaziRacun(r));
                sadrzaj.addView(t);
            }
        }

        /* Printer */
        sadrzaj.addView(oznaka("Printer (Bluetooth)"));
        // An empty stored name counts as no printer, which decides both the text and the button
        // labels below.
        String ime = sp.getString("pisacNaziv", "");
        sadrzaj.addView(tekst(ime.isEmpty()
                ? "Printer nije povezan."
                : "Povezan: " + ime + " · papir " + (sp.getInt("pisacSirina", 384) == 576
                ? "80 mm" : "58 mm"), 15, TEKST));
        sadrzaj.addView(gumb(ime.isEmpty() ? "Poveži printer" : "Promijeni printer",
                false, v -> odaberiPisac(ovdje)));
        if (!ime.isEmpty()) {
            sadrzaj.addView(gumb("Zaboravi printer", false, v -> {
                // All three printer keys are removed together so that no stale address or width is
                // left behind without a name.
                sp.edit().remove("pisac").remove("pisacNaziv").remove("pisacSirina").apply();
                obavijest("Printer uklonjen.");
                ekranPostavke();
            }));
        }

        /* Otisak prsta za prijavu */
        sadrzaj.addView(oznaka("Otisak prsta"));
        // Three states: fingerprint unavailable on the phone, enabled, or available but off; only
        // the last one asks for the password.
        if (!Otisak.podrzan(this)) {
            sadrzaj.addView(tekst("Na ovom telefonu otisak prsta nije postavljen ili "
                    + "nije podržan. Dodajte otisak u postavkama telefona "
                    + "(Sigurnost → Otisak prsta).", 15, SIVA));
        } else if (Otisak.ukljucen(this)) {
            sadrzaj.addView(tekst("Uključeno: prijava i otvaranje smjene otiskom prsta.", 15, TEKST));
            sadrzaj.addView(gumb("Isključi otisak prsta", false, v -> {
                Otisak.iskljuci(this);
                obavijest("Otisak prsta isključen.");
                ekranPostavke();
            }));
        } else {
            sadrzaj.addView(tekst("Isključeno. Za uključivanje upišite svoju lozinku i "
                    + "potvrdite otiskom prsta.", 15, TEKST));
            EditText lozinka = poljeLozinke("Vaša lozinka");
            sadrzaj.addView(lozinka);
            sadrzaj.addView(gumb("Uključi otisak prsta", true, v -> {
                String l = lozinka.getText().toString().trim();
                if (l.isEmpty()) {
                    greska("Upišite lozinku.");
                    return;
                }
                // The field is cleared before the password is handed to Otisak.spremi, so it does
                // not stay visible if enrolment fails.
                lozinka.setText("");
                Otisak.spremi(this, l, () -> {
                    obavijest("Otisak prsta uključen.");
                    ekranPostavke();
                }, this::greska);
            }));
        }

        /* Promet i cjenik — samo uz otvorenu smjenu */
        if (stanje != null && !stanje.isNull("smjena")) {
            sadrzaj.addView(oznaka("Promet i cjenik"));
            sadrzaj.addView(gumb("Moj promet (smjena)", false, v -> ekranPromet()));
            sadrzaj.addView(gumb("Cjenik", false, v -> dokumentCjenik()));
        }
        // Uređivanje tarifa samo za vlasnika firme
        if (stanje != null && stanje.optBoolean("vlasnikFirme")) {
            sadrzaj.addView(gumb("Tarife i cjenik (uređivanje)", false,
                    v -> ekranTarife()));
        }

        /* E-mail adresa za slanje računa/dokumenata – predlaže se, ne obvezuje. */
        sadrzaj.addView(oznaka("E-mail adresa"));
        sadrzaj.addView(tekst("Predlaže se kod slanja računa i dokumenata e-mailom "
                + "(npr. vaša adresa za kopiju).", 14, SIVA));
        EditText email = polje("e-mail adresa", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(sp.getString("email", ""));
        sadrzaj.addView(email);
        sadrzaj.addView(gumb("Spremi e-mail adresu", false, v -> {
            String s = email.getText().toString().trim();
            // An empty value is accepted and saved, which clears the address; a non-empty value
            // must match the platform e-mail pattern.
            if (!s.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                greska("E-mail adresa nije ispravna.");
                return;
            }
            sp.edit().putString("email", s).apply();
            obavijest(s.isEmpty() ? "E-mail adresa uklonjena." : "E-mail adresa spremljena.");
        }));

        /* Vozila s registarskim oznakama i vrstom */
        if (stanje != null) {
            sadrzaj.addView(oznaka("Vozila (registarske oznake)"));
            JSONArray vozila = stanje.optJSONArray("vozilaTip");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; vozila != null && i < vozila.length(); i++) {
                // Rows are joined with newlines, adding none before the first row, and each row
                // reads as registration followed by the short vehicle type.
                sb.append(i == 0 ? "" : "\n").append(vozila.optJSONObject(i).optString("registracija"))
                        .append("  ·  ").append(vrstaKratko(vozila.optJSONObject(i).optString("tip")));
            }
            // If the array is missing or empty, the builder stays empty and the placeholder text
            // is shown.
            sadrzaj.addView(tekst(sb.length() == 0 ? "Još nema vozila." : sb.toString(),
                    15, TEKST));
            sadrzaj.addView(tekst("Vozila dodaje i mijenja vlasnik sustava (Super Admin).",
                    13, SIVA));
            sadrzaj.addView(gumb("Dodaj vozilo", false, v -> dodajVozilo(ovdje)));
        }
    }

    private EditText poljeLozinke(String namjena) {
        EditText p = polje(namjena, false);
        // Password variation masks the input and the no-suggestions flag keeps the typed secret
        // out of keyboard suggestions.
        p.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return p;
    }

    /* ==================== Rad bez interneta ==================== */

    /**
     * Osvježava stanje. Najprije šalje račune izdane bez interneta, zatim dohvaća
     * svježe stanje i priprema ga za rad bez interneta. Nema li veze, vraća zadnje
     * poznato stanje označeno bezVeze. Greška prijave prosljeđuje se dalje, a ostale
     * greške slanja dodaju se stanju kao upozorenje.
     */
    private void osvjezi() {
        // The wait indicator is shown at once on the UI thread; the block passed to uPozadini
        // does the network work.
        cekaj("Učitavanje…");
        uPozadini(() -> {
            String poruka = null;
            try {
                // Pending offline receipts are sent before state is fetched, so the fetched state
                // already includes them.
                BezInterneta.posalji(MainActivity.this, api);
            } catch (Api.BezVeze offline) {
                // If the server cannot be reached while uploading, the fetch is skipped and the
                // cached state is returned, or an error is thrown.
                return stanjeBezVeze();
            } catch (Api.Greska g) {
                // rubni slučaj (greška prijave) ide kroz postojeći put
                if (g.getMessage() != null && g.getMessage().startsWith("Prijavite se")) throw g;
                poruka = g.getMessage();
            }
            JSONObject svjeze;
            try {
                // A connection failure here is handled the same way as during the upload; any
                // other exception from the fetch propagates.
                svjeze = api.get("/api/app/stanje");
            } catch (Api.BezVeze offline) {
                return stanjeBezVeze();
            }
            // Offline preparation runs only on freshly fetched state, never on the cached copy.
            BezInterneta.pripremi(MainActivity.this, api, svjeze);
            // The warning is attached to the state object so that the next screen can display it.
            if (poruka != null) svjeze.put("upozorenje", poruka);
            return svjeze;
        }, svjeze -> {
            stanje = svjeze;
            // A JSON null smjena means no shift is open, which takes priority over any pending
            // taximeter data or receipt request.
            if (svjeze.isNull("smjena")) ekranOtvoriSmjenu();
            else if (izTaksimetra == null && !naRacun) ekranPocetna();
            else {
                naRacun = false;
                ekranRacun();
            }
        });
    }

    /** Zadnje poznato stanje označeno kao bezVeze; baca Api.Greska ako rad bez interneta nije moguć. */
    private JSONObject stanjeBezVeze() throws Exception {
        // The in-memory state is used first; the persisted copy is read only when this activity
        // has none yet.
        JSONObject spremljeno = stanje != null ? stanje : BezInterneta.spremljenoStanje(this);
        boolean smjenaOtvorena = spremljeno != null && !spremljeno.isNull("smjena");
        // Offline work needs both a shift that was open while online and completed preparation,
        // and the message explains which of the two is missing.
        if (!smjenaOtvorena || !BezInterneta.spremno(this)) {
            throw new Api.Greska("Nema veze s poslužiteljem. Provjerite internet i "
                    + "pokušajte ponovno."
                    + (smjenaOtvorena ? " Rad bez interneta nije pripremljen: "
                    + BezInterneta.razlog(this) + "." : " (Bez interneta račune možete "
                    + "izdavati samo u smjeni otvorenoj dok je bilo interneta.)"));
        }
        // Round-tripping through a string yields a separate object, so adding bezVeze does not
        // alter the cached state.
        return new JSONObject(spremljeno.toString()).put("bezVeze", true);
    }

    /** Ekran kad nema veze: uz otvorenu i pripremljenu smjenu nudi izdavanje računa bez interneta. */
    private void ekranBezVeze() {
        ocisti("Nema interneta");
        JSONObject spremljeno = BezInterneta.spremljenoStanje(this);
        // Uses the same two conditions as stanjeBezVeze, read from the persisted state only.
        boolean mozeOfflineRacun = spremljeno != null && !spremljeno.isNull("smjena")
                && BezInterneta.spremno(this);
        sadrzaj.addView(tekst("Nema veze s poslužiteljem.", 18, CRVENA));
        if (mozeOfflineRacun) {
            sadrzaj.addView(tekst(
                    "Smjena je otvorena, pa račune možete izdavati i bez interneta. Telefon "
                            + "ih fiskalizira zaštitnim kodom (ZKI) i sam ih šalje Poreznoj "
                            + "čim se veza vrati (naknadna dostava, zakonski rok 2 radna dana).",
                    15, TEKST));
            int cekanje = BezInterneta.naCekanju(this);
            // The count chooses singular or plural: 1 gives "račun.", any other positive count
            // gives "računa.".
            if (cekanje > 0) sadrzaj.addView(tekst("Na čekanju za slanje: " + cekanje
                    + (cekanje == 1 ? " račun." : " računa."), 15, ZLATNA));
            // The owner must confirm identity before the cached state is copied and marked bezVeze
            // for the receipt screen.
            sadrzaj.addView(gumb("Izdavanje računa bez interneta", true, v -> potvrdiVlasnika(() -> {
                try {
                    // Copied through a string as in stanjeBezVeze; a parse failure falls through
                    // to the catch and shows the error.
                    stanje = new JSONObject(spremljeno.toString()).put("bezVeze", true);
                    ekranRacun();
                } catch (Exception e) {
                    greska("Spremljeni podaci nisu ispravni.");
                }
            })));
        } else {
            sadrzaj.addView(tekst(
                    spremljeno != null && !spremljeno.isNull("smjena")
                            ? "Rad bez interneta nije pripremljen: "
                            + BezInterneta.razlog(this) + "."
                            : "Bez interneta račune možete izdavati samo u smjeni koja je "
                            + "otvorena dok je bilo interneta.", 15, TEKST));
            sadrzaj.addView(tekst("Ako ni to nije moguće, račun izdajte iz uvezane knjige "
                    + "računa i unesite ga u sustav u roku od 5 radnih dana.", 14, SIVA));
            sadrzaj.addView(tekst("Napojnicu uz takav račun dopišite na taj račun u knjizi "
                    + "(Pravilnik o fiskalizaciji, čl. 36. st. 2.).", 14, SIVA));
        }
        // The retry button is the primary one only when offline receipts are not possible, and it
        // restarts from pocetak.
        sadrzaj.addView(gumb("Pokušaj ponovno (s internetom)", !mozeOfflineRacun,
                v -> pocetak()));
    }

    /** Potvrđuje vlasnika telefona otiskom prsta ili zaključavanjem zaslona. */
    private void potvrdiVlasnika(Runnable nakon) {
        // An enabled fingerprint takes priority; the secret returned by Otisak is ignored and used
        // only as proof of identity.
        if (Otisak.ukljucen(this)) {
            Otisak.procitaj(this, "Rad bez interneta", tajna -> nakon.run(), this::greska);
            return;
        }
        KeyguardManager km =
                (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Device confirmation needs a secure lock screen; without one the action is refused with
        // an error.
        if (km != null && km.isDeviceSecure()) {
            Intent potvrda = km.createConfirmDeviceCredentialIntent(
                    "Rad bez interneta", "Potvrdite da ste vi");
            // A null intent from the keyguard service leads to running the action directly,
            // without confirmation.
            if (potvrda == null) {
                nakon.run();
                return;
            }
            nakonPotvrde = nakon;
            // The action is stored in nakonPotvrde rather than run now; the result of the
            // confirmation returns through the activity result callback under request code 91.
            startActivityForResult(potvrda, 91);
            return;
        }
        greska("Za rad bez interneta telefon mora imati zaključavanje zaslona "
                + "(PIN, uzorak ili otisak).");
    }

    /* ==================== Otvaranje smjene ==================== */
    private void ekranOtvoriSmjenu() {
        ocisti("Nova smjena");
        sadrzaj.addView(tekst(stanje.optString("ime") + " · " + stanje.optString("firma"),
                15, SIVA));

        // Predloženi iznos = blagajnički minimum ostavljen u prethodnoj smjeni.
        long predlozen = stanje.optLong("prethodniMinimumCent");
        sadrzaj.addView(tekst("Polog blagajne (blagajnički minimum) iz prethodne smjene: "
                + eur(predlozen) + ". Potvrdite ga ili upišite drugi iznos.", 16, TEKST));
        EditText minimum = polje("Polog blagajne (€)", false);
        minimum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        minimum.setText(eurBroj(predlozen));
        sadrzaj.addView(minimum);

        // Vozilo (OBVEZNO) — registarska oznaka uz vrstu vozila
        sadrzaj.addView(oznaka("Vozilo (registarska oznaka)"));
        JSONArray lista = stanje.optJSONArray("vozila");
        List<String> vozila = new ArrayList<>();
        // The plain registration list provides the values sent to the server; opisi gives the
        // matching display labels in the same order.
        for (int i = 0; lista != null && i < lista.length(); i++) vozila.add(lista.optString(i));
        List<String> opisi = new ArrayList<>();
        JSONArray tipovi = stanje.optJSONArray("vozilaTip");
        for (String reg : vozila) {
            // Types are looked up by registration with OSOBNO as the default; there is no break,
            // so if a registration appears twice the last match wins.
            String tip = "OSOBNO";
            for (int i = 0; tipovi != null && i < tipovi.length(); i++) {
                if (reg.equals(tipovi.optJSONObject(i).optString("registracija"))) {
                    tip = tipovi.optJSONObject(i).optString("tip");
                }
            }
            opisi.add(reg + "  ·  " + vrstaKratko(tip));
        }
        // With no vehicles a single placeholder entry is shown, and the submit handlers refuse to
        // continue before they index into the empty list.
        Spinner voziloSpin = padajuci(vozila.isEmpty()
                ? new String[]{"— nema vozila (dodaje Super Admin) —"}
                : opisi.toArray(new String[0]));
        // The vehicle used last is preselected when it is still in the list; otherwise the spinner
        // keeps its default first position.
        int zadnje = vozila.indexOf(stanje.optString("vozilo"));
        if (zadnje >= 0) voziloSpin.setSelection(zadnje);
        sadrzaj.addView(voziloSpin);

        // The server's prijava value chooses a masked password field or the PIN field, and either
        // value is posted under the key pin.
        boolean lozinka = "lozinka".equals(stanje.optString("prijava"));
        EditText pin = lozinka ? poljeLozinke("Lozinka za otvaranje smjene")
                : polje("PIN za otvaranje smjene", true);
        sadrzaj.addView(pin);
        sadrzaj.addView(gumb("Otvori smjenu", true, v -> {
            // A negative result from uCente is treated as invalid input; the amount is sent in
            // cents as minimumCent.
            long iznos = uCente(minimum.getText().toString());
            if (iznos < 0) {
                greska("Iznos nije ispravan.");
                return;
            }
            if (vozila.isEmpty()) {
                greska("Nema vozila. Vozila dodaje vlasnik sustava (Super Admin).");
                return;
            }
            // The spinner position indexes vozila directly, which works because opisi was built
            // from vozila in the same order.
            String reg = vozila.get(voziloSpin.getSelectedItemPosition());
            cekaj("Otvaranje smjene…");
            uPozadini(() -> api.post("/api/app/smjena/otvori", new JSONObject()
                            .put("pin", pin.getText().toString()).put("minimumCent", iznos)
                            .put("registracija", reg)),
                    x -> osvjezi());
        }));
        // The fingerprint button is offered only for password login with fingerprint enabled,
        // because the stored secret stands in for the typed password.
        if (lozinka && Otisak.ukljucen(this)) {
            sadrzaj.addView(gumb("Otvori smjenu otiskom prsta", false, v -> {
                // Validation is repeated here because this button does not go through the handler
                // of the first button.
                long iznos = uCente(minimum.getText().toString());
                if (iznos < 0) {
                    greska("Iznos nije ispravan.");
                    return;
                }
                if (vozila.isEmpty()) {
                    greska("Nema vozila. Vozila dodaje vlasnik sustava (Super Admin).");
                    return;
                }
                String reg = vozila.get(voziloSpin.getSelectedItemPosition());
                // Values are validated and captured before the fingerprint prompt, and the secret
                // read from it is posted as pin instead of the typed field.
                Otisak.procitaj(this, "Otvaranje smjene", tajna -> {
                    cekaj("Otvaranje smjene…");
                    uPozadini(() -> api.post("/api/app/smjena/otvori",
                            new JSONObject().put("pin", tajna).put("minimumCent", iznos)
                                    .put("registracija", reg)), x -> osvjezi());
                }, this::greska);
            }));
        }
        sadrzaj.addView(gumb("Postavke", false, v -> ekranPostavke()));
        sadrzaj.addView(gumb("Odjava", false, v -> odjava()));
    }


    /*
     * Builds the receipt-issuing screen from the server state in stanje and walks the driver through
     * it: choose a tariff, pick Taksimetar or Ručni unos, type the price and optional details, press
     * Gotovo, then pick a payment method and an optional tip and press Naplati. All panels are created
     * once per call and shown or hidden by click handlers that share single-element arrays as mutable
     * state. Naplati builds a JSON body, calls BezInterneta.posalji, then posts to /api/app/racun, and
     * on Api.BezVeze issues the receipt through BezInterneta.izdaj instead. Either way the result
     * holds a racun object that is displayed, then printed or offered another way. When izTaksimetra
     * holds a finished ride, the method fills the form and clicks through to the payment step itself.
     */

    @SuppressWarnings("deprecation")
    private void ekranRacun() {
        ocisti("Račun");

        // The deposit appears in the header only when minimumSmjene is an object, and vozilo is
        // appended only when it is non-empty.
        JSONObject polog = stanje.optJSONObject("minimumSmjene");
        sadrzaj.addView(tekst(
                stanje.optString("ime") + " · " + stanje.optString("firma")
                        + (stanje.optString("vozilo").isEmpty()
                                ? "" : " · vozilo " + stanje.optString("vozilo"))
                        + (polog != null ? " · polog " + eur(polog.optLong("iznosCent")) : ""),
                14, SIVA));

        JSONArray zatvoreno = stanje.optJSONArray("zatvoreno");
        // Only the first reason in zatvoreno is shown, in red.
        if (zatvoreno != null && zatvoreno.length() > 0) {
            sadrzaj.addView(tekst("Izdavanje je zatvoreno: " + zatvoreno.optString(0), 15, CRVENA));
        }
        // The pending count from BezInterneta.naCekanju is appended to the offline notice when
        // bezVeze is set; otherwise it gets its own line, but only when above zero.
        int naCekanju = BezInterneta.naCekanju(this);
        if (stanje.optBoolean("bezVeze")) {
            sadrzaj.addView(tekst("NEMA INTERNETA: račun izdaje telefon (ZKI) i šalje ga Poreznoj "
                    + "čim se veza vrati." + (naCekanju > 0 ? " Na čekanju: " + naCekanju + "." : ""),
                    15, CRVENA));
        } else if (naCekanju > 0) {
            sadrzaj.addView(
                    tekst("Računi izdani bez interneta čekaju slanje: " + naCekanju + ".", 15, CRVENA));
        }
        if (!stanje.optString("upozorenje").isEmpty()) {
            sadrzaj.addView(tekst(stanje.optString("upozorenje") + " Javite se vlasniku sustava.",
                    15, CRVENA));
        }
        // demo takes precedence, so a demo firm never also shows the TEST notice; any okruzenje
        // other than PRODUKCIJA, including a missing one, counts as test.
        if (stanje.optBoolean("demo")) {
            sadrzaj.addView(tekst("DEMO firma: izmišljeni podaci, fiskalizacija je SIMULIRANA.", 14, ZLATNA));
        } else if (!"PRODUKCIJA".equals(stanje.optString("okruzenje"))) {
            sadrzaj.addView(tekst("TEST: računi idu samo na testni CIS Porezne (bez pravnog učinka).",
                    14, ZLATNA));
        }
        // The not-ready text depends on okruzenje: production asks for the certificate in the firm
        // portal, and any other value points to the system owner.
        if (!stanje.optBoolean("izdavanjeSpremno")) {
            sadrzaj.addView(tekst("PRODUKCIJA".equals(stanje.optString("okruzenje"))
                    ? "Izdavanje još nije spremno: u portalu firme unesite fiskalni certifikat (.p12) i lozinku."
                    : "Izdavanje još nije spremno: vlasnik sustava mora unijeti podatke obrta i FINA DEMO certifikat.", 14, CRVENA));
        }

        // Cjenik na padajućem izborniku: jasno vidi koja tarifa što stoji
        JSONArray tarife = stanje.optJSONArray("tarife");
        List<String> nazivi = new ArrayList<>();
        List<String> opisi = new ArrayList<>();
        // opisi gets one dropdown line per stored tariff, its name plus cjenikTarife; a null
        // tarife leaves only the custom entry.
        for (int i = 0; tarife != null && i < tarife.length(); i++) {
            JSONObject t = tarife.optJSONObject(i);
            nazivi.add(t.optString("naziv"));
            opisi.add(t.optString("naziv") + "  ·  " + cjenikTarife(t));
        }
        // The custom tariff's index equals the number of stored tariffs, so it is always the last
        // entry. With three tariffs, positions 0–2 map to tarife and position 3 is custom; later
        // code relies on any position below poZelji being a valid index into tarife.
        final int poZelji = opisi.size();
        opisi.add("Tarifa po želji (upišite cijene)");

        sadrzaj.addView(oznaka("Tarifa"));
        // odabrana tarifa se prikazuje kao stupac: puni naziv iznad, cjenik ispod
        final List<String> naslovi = new ArrayList<>();
        final List<String> cijeneT = new ArrayList<>();
        for (int i = 0; tarife != null && i < tarife.length(); i++) {
            naslovi.add(punNazivTarife(tarife.optJSONObject(i).optString("naziv")));
            cijeneT.add(cjenikTarife(tarife.optJSONObject(i)));
        }
        naslovi.add("TARIFA PO ŽELJI");
        cijeneT.add("upišite cijene za ovaj račun");
        final Spinner tarifa = padajuci(opisi.toArray(new String[0]));
        ((LinearLayout.LayoutParams) tarifa.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
        ArrayAdapter<String> adapterTarifa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opisi) {
            // Builds a new two-line column on every call, ignoring convertView: a bold title from
            // naslovi over the price text from cijeneT. This only affects the closed spinner; the
            // open list uses the dropdown resource with the plain opisi strings.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout red = new LinearLayout(MainActivity.this);
                red.setOrientation(LinearLayout.VERTICAL);
                red.setGravity(Gravity.CENTER_HORIZONTAL);
                red.setPadding(0, dp(6), 0, dp(6));
                TextView naziv = new TextView(MainActivity.this);
                naziv.setText(naslovi.get(position));
                naziv.setTextSize(22);
                naziv.setTypeface(Typeface.DEFAULT_BOLD);
                naziv.setTextColor(ZLATNA);
                naziv.setGravity(Gravity.CENTER);
                naziv.setLetterSpacing(0.04f);
                TextView cijena = new TextView(MainActivity.this);
                cijena.setText(cijeneT.get(position));
                cijena.setTextSize(16);
                cijena.setTextColor(TEKST);
                cijena.setGravity(Gravity.CENTER);
                red.addView(naziv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                red.addView(cijena, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return red;
            }
        };
        adapterTarifa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tarifa.setAdapter(adapterTarifa);
        // podrazumijevana tarifa po vremenu dana
        int poVremenu = tarifaPoVremenu(tarife);
        if (poVremenu >= 0) tarifa.setSelection(poVremenu);
        sadrzaj.addView(tarifa);
        final LinearLayout zeljaPanel = new LinearLayout(this);
        zeljaPanel.setOrientation(LinearLayout.VERTICAL);
        zeljaPanel.setVisibility(View.GONE);   // samo kad je odabrana "tarifa po želji"
        final EditText zeljaNaziv = polje("Naziv tarife (nije obavezno)", false);
        final EditText zeljaStart = eurPolje("Start (€)");
        final EditText zeljaKm = eurPolje("Po km (€)");
        final EditText zeljaVoznja = eurPolje("Minuta vožnje (€)");
        final EditText zeljaCekanje = eurPolje("Čekanje po minuti (€)");
        zeljaPanel.addView(zeljaNaziv);
        zeljaPanel.addView(par(zeljaStart, zeljaKm));
        zeljaPanel.addView(par(zeljaVoznja, zeljaCekanje));
        sadrzaj.addView(zeljaPanel);
        // Panel visibility follows the selection here. osvjezi repeats the check because Gotovo
        // hides the panel again.
        tarifa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                zeljaPanel.setVisibility(pos == poZelji ? View.VISIBLE : View.GONE);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        // Single-element arrays serve as mutable state for the lambdas below, since captured
        // locals must be effectively final. rucni is the Ručni unos mode, and mjerenje is filled
        // only from taximeter data.
        final boolean[] rucni = {false};
        final JSONObject[] mjerenje = {null};
        final Button btTaksi = gumb("Taksimetar", false, null);
        final Button btRucni = gumb("Ručni unos", false, null);
        sadrzaj.addView(par(btTaksi, btRucni));

        // gumb za R1 račun (tvrtka), prikazuje se nakon unosa cijene
        final Button r1Racun = gumb("R1 račun (tvrtka)", false, null);
        r1Racun.setVisibility(View.GONE);
        // Gotovo shows this button only when R1 was not already chosen in the entry panel.
        sadrzaj.addView(r1Racun);

        final LinearLayout unosPanel = new LinearLayout(this);
        unosPanel.setOrientation(LinearLayout.VERTICAL);
        unosPanel.setVisibility(View.GONE);
        sadrzaj.addView(unosPanel);

        final EditText brojture = polje("Broj ture s taksimetra (nije obavezno)", false);
        final Button btAdrese = gumb("Opis", false, null);
        final Button btR1 = gumb("R1", false, null);
        unosPanel.addView(par(btAdrese, btR1));

        // opis usluge (transfer / gradski taxi), datum narudžbe i adrese
        final LinearLayout adresePanel = new LinearLayout(this);
        adresePanel.setOrientation(LinearLayout.VERTICAL);
        adresePanel.setVisibility(View.GONE);
        // Holds TRANSFER or GRADSKI after a service-type button is pressed; osvjezi resets it to
        // null, so opisUsluge is sent only after a new choice.
        final String[] vrstaOpisa = {null};
        final Button btTransfer = gumb("Transfer", false, null);
        final Button btGradski = gumb("Gradski taxi", false, null);
        final View redOpisa = par(btTransfer, btGradski);
        adresePanel.addView(redOpisa);
        // datum rezervacije (samo kod ručnog unosa); dugi pritisak ga briše
        final String[] datum = {null};
        final EditText datumPolje = polje("Datum narudžbe (nije obavezno)", false);
        // datum keeps the ISO form yyyy-MM-dd that is sent as datumRezervacije. The field only
        // displays text, so focus is disabled and a click opens a picker instead.
        datumPolje.setFocusable(false);
        datumPolje.setOnLongClickListener(v -> {
            datum[0] = null;
            datumPolje.setText("");
            return true;
        });
        datumPolje.setOnClickListener(v -> {
            // The picker opens on the stored date, or on today in the Europe/Zagreb zone, split on
            // '-' into year, month and day.
            String pocetniDatum = datum[0] != null ? datum[0]
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) {{
                setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));
            }}.format(new Date());
            String[] dijelovi = pocetniDatum.split("-");
            // DatePickerDialog months are 0-based, hence mj + 1 when storing and - 1 when opening.
            // For example, year Y with mj 2 and dan 5 stores Y-03-05 and shows 05.03.Y.
            new DatePickerDialog(this, (picker, god, mj, dan) -> {
                datum[0] = String.format(Locale.ROOT, "%04d-%02d-%02d", god, mj + 1, dan);
                datumPolje.setText(String.format(Locale.ROOT, "%02d.%02d.%04d.", dan, mj + 1, god));
            }, Integer.parseInt(dijelovi[0]), Integer.parseInt(dijelovi[1]) - 1,
                    Integer.parseInt(dijelovi[2])).show();
        });
        // Hidden until osvjezi shows it, which happens in Ručni unos mode only.
        datumPolje.setVisibility(View.GONE);
        adresePanel.addView(datumPolje);

        final EditText polaziste = polje("Polazište (nije obavezno)", false);
        final EditText odrediste = polje("Odredište (nije obavezno)", false);
        adresePanel.addView(polaziste);
        adresePanel.addView(odrediste);
        unosPanel.addView(adresePanel);

        final LinearLayout r1Panel = new LinearLayout(this);
        r1Panel.setOrientation(LinearLayout.VERTICAL);
        r1Panel.setVisibility(View.GONE);
        final boolean[] r1 = {false};
        // Digits-only input; the OIB is not checked further on the client, and only naziv and
        // adresa are enforced at Naplati.
        final EditText kupacOib = polje("OIB tvrtke (obavezan samo za R1)", false);
        kupacOib.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText kupacNaziv = polje("Naziv tvrtke (obavezno za R1)", false);
        final EditText kupacAdresa = polje("Adresa tvrtke (obavezno za R1)", false);
        r1Panel.addView(kupacOib);
        r1Panel.addView(kupacNaziv);
        r1Panel.addView(kupacAdresa);
        unosPanel.addView(r1Panel);

        unosPanel.addView(brojture);
        final EditText cijena = eurPolje("Cijena (€), npr. 23,50");
        cijena.setTextSize(26);
        unosPanel.addView(cijena);
        final Button gotovo = gumb("Gotovo", true, null);
        unosPanel.addView(gotovo);

        final LinearLayout naplataPanel = new LinearLayout(this);
        naplataPanel.setOrientation(LinearLayout.VERTICAL);
        naplataPanel.setVisibility(View.GONE);
        sadrzaj.addView(naplataPanel);

        final TextView ukupno = tekst("", 24, ZLATNA);
        naplataPanel.addView(ukupno);

        // -1 means no payment method is chosen. Gotovo resets it to -1, and Naplati refuses to run
        // while it is negative.
        final int[] nacin = {-1};
        final Button plati = gumb("Naplati", true, null);
        plati.setVisibility(View.GONE);
        final String[] nazivNacina = {"Gotovina", "Kartica", "Transakcija"};
        final Button[] btNac = new Button[3];
        LinearLayout red = new LinearLayout(this);
        red.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            final int na = i;
            // Choosing a method highlights only that button, shows Naplati with the amount and
            // then runs the Runnable stored in plati's tag, so an already entered tip is included
            // in the label.
            btNac[i] = gumb(nazivNacina[i], false, v -> {
                nacin[0] = na;
                for (Button b : btNac) oznaci(b, b == v);
                plati.setText("Naplati " + eur(uCente(cijena.getText().toString()))
                        + " (" + nazivNacina[na].toLowerCase(new Locale("hr")) + ")");
                plati.setVisibility(View.VISIBLE);
                Object osvjezi = plati.getTag();
                if (osvjezi instanceof Runnable) ((Runnable) osvjezi).run();
            });
            btNac[i].setTextSize(16);
            jedanRed(btNac[i], 16f);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, dp(56), 1f);
            // Three equal-weight buttons share one row; only the first has no left margin.
            p.setMargins(i == 0 ? 0 : dp(6), dp(12), 0, 0);
            red.addView(btNac[i], p);
        }
        naplataPanel.addView(red);

        // napojnica se upisuje zasebno i ne mijenja iznos računa
        final long[] napojnica = {0};
        naplataPanel.addView(oznaka("Napojnica"));
        final Button btBezNapojnice = gumb("Bez napojnice", true, null);
        final Button btNapojnica = gumb("Upiši napojnicu", false, null);
        jedanRed(plati, 17f);
        // Rebuilds the Naplati label from the current price, tip and method. It returns early
        // until a method is picked, so tip clicks made before that only change the tip buttons.
        final Runnable osvjeziNaplatu = () -> {
            if (nacin[0] < 0) return;
            String nac = nazivNacina[nacin[0]].toLowerCase(new Locale("hr"));
            plati.setText("Naplati " + eur(uCente(cijena.getText().toString()))
                    + (napojnica[0] > 0 ? " + " + eur(napojnica[0]) + " napojnica" : "")
                    + " (" + nac + ")");
        };
        btBezNapojnice.setOnClickListener(v -> {
            napojnica[0] = 0;
            oznaci(btBezNapojnice, true);
            oznaci(btNapojnica, false);
            btNapojnica.setText("Upiši napojnicu");
            osvjeziNaplatu.run();
        });
        btNapojnica.setOnClickListener(v -> unosIznosa("Napojnica (€)",
                "Upišite koliko je putnik dao napojnice. Iznos računa se ne mijenja; "
                        + "napojnica se zasebno prijavljuje Poreznoj i plaća se isto kao račun.",
                iznos -> {
                    // A typed amount of zero or less is handled as choosing Bez napojnice, by
                    // clicking that button.
                    if (iznos <= 0) { btBezNapojnice.performClick(); return; }
                    napojnica[0] = iznos;
                    oznaci(btBezNapojnice, false);
                    oznaci(btNapojnica, true);
                    btNapojnica.setText("Napojnica " + eur(iznos));
                    osvjeziNaplatu.run();
                }));
        // Stored as a tag because the payment-method listeners were created before this Runnable
        // existed; they fetch it at click time.
        plati.setTag(osvjeziNaplatu);
        naplataPanel.addView(par(btBezNapojnice, btNapojnica));
        naplataPanel.addView(plati);

        // Switching to either mode resets the form to the entry stage. It shows the entry panel,
        // the order date only in manual mode and the ride number only in taximeter mode, hides
        // payment and the R1 shortcut, and clears vrstaOpisa. The custom panel reappears if the
        // custom tariff is still selected.
        Runnable osvjezi = () -> {
            oznaci(btTaksi, !rucni[0]);
            oznaci(btRucni, rucni[0]);
            brojture.setVisibility(rucni[0] ? View.GONE : View.VISIBLE);
            btAdrese.setVisibility(View.GONE);
            redOpisa.setVisibility(View.GONE);
            vrstaOpisa[0] = null;
            datumPolje.setVisibility(rucni[0] ? View.VISIBLE : View.GONE);
            adresePanel.setVisibility(View.VISIBLE);
            unosPanel.setVisibility(View.VISIBLE);
            if (tarifa.getSelectedItemPosition() == poZelji)
                zeljaPanel.setVisibility(View.VISIBLE);
            naplataPanel.setVisibility(View.GONE);
            r1Racun.setVisibility(View.GONE);
            cijena.requestFocus();
        };
        btTaksi.setOnClickListener(v -> { rucni[0] = false; osvjezi.run(); });
        btRucni.setOnClickListener(v -> { rucni[0] = true; osvjezi.run(); });

        btAdrese.setOnClickListener(v -> {
            boolean prikazi = adresePanel.getVisibility() != View.VISIBLE;
            adresePanel.setVisibility(prikazi ? View.VISIBLE : View.GONE);
            adresePanel.setTag(prikazi ? "otvoren" : null);
            oznaci(btAdrese, prikazi);
        });
        btR1.setOnClickListener(v -> {
            r1[0] = !r1[0];
            r1Panel.setVisibility(r1[0] ? View.VISIBLE : View.GONE);
            oznaci(btR1, r1[0]);
        });
        // Late R1 choice: moves r1Panel out of the hidden entry panel into sadrzaj, just below
        // this button, so it is visible during payment. The index is read before removeView;
        // r1Panel then sits inside unosPanel, so removing it does not shift positions in sadrzaj.
        r1Racun.setOnClickListener(v -> {
            r1[0] = true;
            oznaci(btR1, true);
            r1Racun.setVisibility(View.GONE);
            int pozicija = sadrzaj.indexOfChild(r1Racun) + 1;
            ((ViewGroup) r1Panel.getParent()).removeView(r1Panel);
            sadrzaj.addView(r1Panel, pozicija);
            r1Panel.setVisibility(View.VISIBLE);
            // The button hides itself above, so the R1 suffix is added to the summary only once.
            ukupno.setText(ukupno.getText() + " · R1");
            kupacOib.requestFocus();
        });
        View.OnClickListener klikVrste = v -> {
            vrstaOpisa[0] = (v == btTransfer) ? "TRANSFER" : "GRADSKI";
            oznaci(btTransfer, v == btTransfer);
            oznaci(btGradski, v == btGradski);
        };
        btTransfer.setOnClickListener(klikVrste);
        btGradski.setOnClickListener(klikVrste);

        // Checks the input and moves to payment. The price must be above zero, and the custom
        // tariff needs at least one of its four prices above zero. No values are stored here;
        // Naplati reads the fields again.
        gotovo.setOnClickListener(v -> {
            sakrijPoruku();
            long iznos = uCente(cijena.getText().toString());
            if (iznos <= 0) {
                greska("Upišite cijenu.");
                return;
            }
            if (tarifa.getSelectedItemPosition() == poZelji
                    && uCente(zeljaStart.getText().toString()) <= 0
                    && uCente(zeljaKm.getText().toString()) <= 0
                    && uCente(zeljaVoznja.getText().toString()) <= 0
                    && uCente(zeljaCekanje.getText().toString()) <= 0) {
                greska("Upišite barem jednu cijenu tarife po želji (npr. start).");
                return;
            }
            unosPanel.setVisibility(View.GONE);
            zeljaPanel.setVisibility(View.GONE);
            oznaci(btTaksi, false);
            oznaci(btRucni, false);
            // sažetak tik iza ukupne cijene: tip računa (+ datum narudžbe kod
            // ručnog unosa) i adrese ako su upisane
            String tipTure = rucni[0]
                    ? "Ručni unos" + (datum[0] != null ? " · narudžba " + datumPolje.getText() : "")
                    : "Taksimetar";
            // The address line is added only when at least one of the two fields is non-blank.
            // With only Polazište set to A, it reads "A – ".
            String opis = tipTure + (r1[0] ? " · R1" : "")
                    + (polaziste.getText().toString().trim().isEmpty()
                    && odrediste.getText().toString().trim().isEmpty()
                    ? "" : "\n" + polaziste.getText().toString().trim()
                    + " – " + odrediste.getText().toString().trim());
            ukupno.setText("Ukupno: " + eur(iznos) + "\n" + opis);
            naplataPanel.setVisibility(View.VISIBLE);
            r1Racun.setVisibility(r1[0] ? View.GONE : View.VISIBLE);
            // Every Gotovo starts payment from scratch: no method, Naplati hidden and the tip
            // reset to zero by the click below.
            nacin[0] = -1;
            for (Button b : btNac) oznaci(b, false);
            btBezNapojnice.performClick();   // uvijek kreće od "Bez napojnice"
            // gumb za naplatu se pokazuje tek nakon odabira načina plaćanja; skini tipkovnicu
            plati.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(cijena.getWindowToken(), 0);
        });

        // The first lambda, run through uPozadini, builds the request, and an Api.Greska thrown
        // inside it ends the attempt with that message. The JSONObject it returns goes to the
        // second lambda.
        plati.setOnClickListener(v -> { sakrijPoruku(); uPozadini(() -> {
            // The price and method are checked again here, independently of the check Gotovo made.
            long iznos = uCente(cijena.getText().toString());
            if (iznos <= 0) throw new Api.Greska("Upišite cijenu.");
            if (nacin[0] < 0) throw new Api.Greska("Odaberite način plaćanja.");
            JSONObject tijelo = new JSONObject()
                    .put("nacin", NACINI[nacin[0]])
                    .put("cijenaCent", iznos);
            if (napojnica[0] > 0)
                tijelo.put("napojnica", new JSONObject()
                        .put("iznosCent", napojnica[0])
                        .put("nacin", NACINI[nacin[0]]));
            // The custom tariff sends its name and four prices in cents, with negatives clamped to
            // 0 by Math.max. Otherwise the spinner position indexes tarife directly, which holds
            // because stored tariffs occupy positions 0 to poZelji - 1.
            if (tarifa.getSelectedItemPosition() == poZelji) {
                tijelo.put("tarifaRucno", new JSONObject()
                        .put("naziv", zeljaNaziv.getText().toString().trim())
                        .put("cijene", new JSONObject()
                                .put("start", Math.max(0, uCente(zeljaStart.getText().toString())))
                                .put("km", Math.max(0, uCente(zeljaKm.getText().toString())))
                                .put("minutaVoznje", Math.max(0, uCente(zeljaVoznja.getText().toString())))
                                .put("cekanje", Math.max(0, uCente(zeljaCekanje.getText().toString())))));
            } else {
                // Stops with a message when there is no stored tariff to index.
                if (tarife == null || tarife.length() == 0)
                    throw new Api.Greska("Nema spremljene tarife: "
                            + "odaberite „Tarifa po želji“ ili neka vlasnik firme doda tarifu na portalu.");
                tijelo.put("tarifaId", tarife.getJSONObject(tarifa.getSelectedItemPosition()).getString("id"));
            }
            // Manual rides send poDogovoru and the optional order date; taximeter rides send the
            // ride number when typed, and mjerenje when present. The two groups never appear
            // together.
            if (rucni[0]) {
                tijelo.put("poDogovoru", true);
                if (datum[0] != null) tijelo.put("datumRezervacije", datum[0]);
            } else if (!brojture.getText().toString().trim().isEmpty()) {
                tijelo.put("brojTure", brojture.getText().toString().trim());
            }
            if (!rucni[0] && mjerenje[0] != null) tijelo.put("mjerenje", mjerenje[0]);
            if (vrstaOpisa[0] != null) tijelo.put("opisUsluge", vrstaOpisa[0]);
            if (!polaziste.getText().toString().trim().isEmpty())
                tijelo.put("adresaPolaska", polaziste.getText().toString().trim());
            if (!odrediste.getText().toString().trim().isEmpty())
                tijelo.put("adresaOdredista", odrediste.getText().toString().trim());
            // R1 needs naziv and adresa. This is checked only after the rest of the body is built,
            // and the OIB is sent as typed, even when empty.
            if (r1[0] && (kupacNaziv.getText().toString().trim().isEmpty()
                    || kupacAdresa.getText().toString().trim().isEmpty()))
                throw new Api.Greska("Za R1 račun upišite naziv i adresu tvrtke.");
            if (r1[0]) {
                tijelo.put("kupac", new JSONObject()
                        .put("vrsta", "TVRTKA")
                        .put("oib", kupacOib.getText().toString().trim())
                        .put("naziv", kupacNaziv.getText().toString().trim())
                        .put("adresa", kupacAdresa.getText().toString().trim()));
            }
            // prvo se šalju računi na čekanju; bez veze račun izdaje telefon
            try {
                // Pending receipts are sent first. If that throws Api.BezVeze, the new receipt is
                // issued by BezInterneta.izdaj from the same body and stanje and wrapped under
                // racun, so the result handler gets the same shape as a server reply.
                BezInterneta.posalji(this, api);
            } catch (Api.BezVeze nema) {
                return new JSONObject().put("racun",
                        BezInterneta.izdaj(this, tijelo, stanje));
            }
            try {
                // On success the server's racun goes to BezInterneta.zabiljezi before the reply is
                // returned. A connection failure on this post falls back to BezInterneta.izdaj,
                // like the step above.
                JSONObject odgovor = api.post("/api/app/racun", tijelo);
                BezInterneta.zabiljezi(this, odgovor.getJSONObject("racun"));
                return odgovor;
            } catch (Api.BezVeze nema) {
                return new JSONObject().put("racun",
                        BezInterneta.izdaj(this, tijelo, stanje));
            }
        }, odgovor -> {
            // racun is present in both online and offline results. A non-empty napojnicaGreska
            // means the receipt was issued but the tip failed, so the receipt is shown and the
            // error is added.
            JSONObject racun = odgovor.getJSONObject("racun");
            prikaziRacun(racun);
            if (!odgovor.optString("napojnicaGreska").isEmpty())
                greska("Račun je izdan, ali napojnica nije upisana: "
                        + odgovor.optString("napojnicaGreska"));
            // Prints through ispisiBt with the qr array when the postavke preference pisac is
            // non-empty; otherwise ponudaBezPrintera is called.
            if (!getSharedPreferences("postavke", MODE_PRIVATE).getString("pisac", "").isEmpty()) {
                ispisiBt(racun, nizIz(odgovor.optJSONArray("qr")));  // ispis kad je pisač spremljen
            } else {
                ponudaBezPrintera(racun);
            }
        }); });

        // povratak iz Taksimetra: polja se popune, vozač samo bira plaćanje
        if (izTaksimetra != null) {
            // Read once and cleared before use, so rebuilding the screen does not replay the same
            // ride.
            JSONObject t = izTaksimetra;
            izTaksimetra = null;
            try {
                // tarifa prema vremenu početka vožnje
                Calendar pocetakVoznje = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb"));
                // pocetak must be an ISO-8601 instant; it is converted to Europe/Zagreb time for
                // tarifaZa. Any parse failure is ignored and the default tariff chosen earlier
                // stays.
                pocetakVoznje.setTimeInMillis(Instant.parse(t.getString("pocetak")).toEpochMilli());
                int poVrijeme = tarifaZa(tarife, pocetakVoznje);
                if (poVrijeme >= 0) tarifa.setSelection(poVrijeme);
            } catch (Exception ignorirano) {}
            // Replays the driver's clicks in order. Taksimetar sets taximeter mode and shows the
            // entry panel, the fields are filled, then Gotovo checks the price and opens payment;
            // a missing or zero cijenaCent leaves an error on the entry stage.
            btTaksi.performClick();
            cijena.setText(eurBroj(t.optLong("cijenaCent")));
            brojture.setText(t.optString("brojTure"));
            polaziste.setText(t.optString("polaziste"));
            odrediste.setText(t.optString("odrediste"));
            gotovo.performClick();
            // podaci mjerenja s taksimetra
            long udaljM = t.optLong("udaljenostM");
            long voznjaS = t.optLong("voznjaS");
            long cekS = t.optLong("cekanjeS");
            try {
                mjerenje[0] = new JSONObject()
                        .put("udaljenostM", udaljM)
                        .put("voznjaS", voznjaS)
                        .put("cekanjeS", cekS);
                if (!t.optString("nacinCijene").isEmpty())
                    mjerenje[0].put("nacin", t.optString("nacinCijene"));
                if (t.optLong("planiranoM") > 0)
                    mjerenje[0].put("planiranoM", t.optLong("planiranoM"));
                if (t.has("procijenjenoS"))
                    mjerenje[0].put("procijenjenoS", t.optLong("procijenjenoS"));
                if (!t.optString("tarifaNaziv").isEmpty())
                    mjerenje[0].put("tarifaNaziv", t.optString("tarifaNaziv"));
                if (!t.optString("relacija").isEmpty())
                    mjerenje[0].put("relacija", t.optString("relacija"));
                if (t.optJSONObject("cijene") != null)
                    mjerenje[0].put("cijene", t.optJSONObject("cijene"));
            } catch (Exception ignorirano) {}
            // Summary inserted just above the payment panel. For udaljenostM 12340, voznjaS 900
            // and cekanjeS 150 it shows 12,34 km and (900 + 150) / 60 = 17 min with čekanje 2 min,
            // both by integer division.
            sadrzaj.addView(tekst(
                    "Iz aplikacije Mjerač Vožnje: " + t.optString("brojTure")
                            + " · " + String.format(Locale.ROOT, "%.2f", udaljM / 1000.0).replace('.', ',') + " km"
                            + " · " + (voznjaS + cekS) / 60 + " min"
                            + (cekS > 0 ? " (čekanje " + (cekS / 60) + " min)" : "")
                            + ". Odaberite način plaćanja i Naplati.", 15, ZLATNA),
                    sadrzaj.indexOfChild(naplataPanel));
            // vrsta vozila iz Taksimetra mora se slagati s otvorenom smjenom
            String tipTure = t.optString("tipVozila");
            // The shift's vehicle type defaults to OSOBNO when stanje lacks it. A warning is
            // inserted above payment only when the ride names a different non-empty type, with the
            // registration added if present.
            String tipSmjene = stanje.optString("tipVozila", "OSOBNO");
            String regTure = t.optString("registracija");
            if (!tipTure.isEmpty() && !tipTure.equals(tipSmjene)) {
                sadrzaj.addView(tekst(
                        "PAŽNJA: u Taksimetru je odabran " + vrstaKratko(tipTure)
                                + (regTure.isEmpty() ? "" : " (" + regTure + ")")
                                + ", a smjena je otvorena u vozilu vrste "
                                + vrstaKratko(tipSmjene) + ". Provjerite tarifu ili zatvorite "
                                + "smjenu i otvorite je u pravom vozilu.", 15, CRVENA),
                        sadrzaj.indexOfChild(naplataPanel));
            }
        }
    }


    /*
     * Builds the cash register's screens for reviewing receipts and reports, fetching data and
     * documents from the server through `api`. Network work runs off the UI thread, on the
     * single-thread `posao` executor, on a fresh thread, or through `uPozadini`, and the results come
     * back through `glavna` or `runOnUiThread`. `ekranPregled` builds the period controls and a
     * one-element `ucitaj` array holding the reload action; that action calls either `popisRacuna` or
     * `prikaziPregled`. Helpers such as `gumbiDokumenta` add views to the shared field `sadrzaj`, so
     * callers point it at another container for the moment and restore it in a `finally` block.
     */

    /**
     * `spremiKao` chooses between saving the PDF through `Dokument.spremi` and printing it through
     * `Dokument.ispisi` under `naslov`; a server error shows its own message and any other failure
     * shows a generic one.
     */
    private void preuzmiDokument(String ime, String naslov, JSONObject upit, boolean spremiKao) {
        obavijest("Preuzimam dokument…");
        // A separate thread, so a download never waits behind previews queued on `posao`.
        new Thread(() -> {
            try {
                byte[] pdf = api.preuzmi("/api/app/dokument?" + upitTekst(upit));
                File f = Dokument.zapisi(this, ime, pdf);
                runOnUiThread(() -> { poruka.setVisibility(View.GONE); if (spremiKao) Dokument.spremi(this, f); else Dokument.ispisi(this, f, naslov); });
            } catch (Api.Greska g) { runOnUiThread(() -> greska(g.getMessage())); }
            catch (Exception e) { runOnUiThread(() -> greska("Dokument nije preuzet.")); }
        }).start();
    }

    /**
     * The parameter `sadrzaj` shadows the field, so the loading text, preview and errors go to the
     * container passed in.
     */
    private void prikaziPregled(LinearLayout sadrzaj, String naslov, String ime, JSONObject upit) {
        sadrzaj.removeAllViews();
        sadrzaj.addView(tekst("Učitavanje…", 15, SIVA));
        posao.execute(() -> {
            try {
                // Same endpoint and query as the PDF download, plus `oblik=html`; the bytes are
                // decoded as UTF-8.
                String html = new String(api.preuzmi("/api/app/dokument?" + upitTekst(upit) + "&oblik=html"), StandardCharsets.UTF_8);
                glavna.post(() -> {
                    sadrzaj.removeAllViews();
                    WebView pregled = new WebView(this);
                    pregled.getSettings().setJavaScriptEnabled(false);
                    pregled.setBackgroundColor(Color.WHITE);
                    // A style is injected before `</head>` to hide `.alati` elements in the
                    // preview; if the HTML has no `</head>` it loads unchanged.
                    pregled.loadDataWithBaseURL(null, html.replace("</head>", "<style>.alati{display:none!important}</style></head>"), "text/html", "utf-8", null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = dp(12); sadrzaj.addView(pregled, lp);
                    LinearLayout gumbi = new LinearLayout(this); gumbi.setOrientation(LinearLayout.VERTICAL); sadrzaj.addView(gumbi);
                    // gumbiDokumenta adds to this.sadrzaj, so point it at the button container for the moment
                    LinearLayout stari = this.sadrzaj; this.sadrzaj = gumbi; try { gumbiDokumenta(ime, naslov, upit); } finally { this.sadrzaj = stari; }
                });
            } catch (Api.Greska g) { glavna.post(() -> { sadrzaj.removeAllViews(); sadrzaj.addView(tekst(g.getMessage(), 15, CRVENA)); }); }
            catch (Exception e) { glavna.post(() -> { sadrzaj.removeAllViews(); sadrzaj.addView(tekst("Pregled nije učitan.", 15, CRVENA)); }); }
        });
    }

    /**
     * `od` and `doDatum` are yyyy-MM-dd strings placed directly into the query; `ime` and `upit`
     * are passed on for the document buttons under the list.
     */
    private void popisRacuna(LinearLayout izbornik, String od, String doDatum, String ime, JSONObject upit) {
        izbornik.removeAllViews(); izbornik.addView(tekst("Učitavanje…", 15, SIVA));
        uPozadini(() -> api.get("/api/app/racuni?od=" + od + "&do=" + doDatum), data -> {
            izbornik.removeAllViews();
            JSONObject ukupno = data.optJSONObject("ukupno"); JSONArray lista = data.optJSONArray("racuni");
            // A missing `ukupno` object shows a count of 0 and a total of `eur(0)`.
            TextView zaglavlje = tekst((ukupno != null ? ukupno.optInt("broj") : 0) + " računa · ukupno " + eur(ukupno != null ? ukupno.optLong("iznosCent") : 0), 16, ZLATNA);
            zaglavlje.setPadding(0, dp(12), 0, dp(4)); izbornik.addView(zaglavlje);
            if (lista == null || lista.length() == 0) izbornik.addView(tekst("Nema računa u ovom razdoblju.", 15, SIVA));
            LinearLayout stari = sadrzaj;
            try {
                // One-element array so every row's click lambda can read and replace the currently
                // expanded row for this list.
                final View[] otvorena = { null };
                for (int i = 0; lista != null && i < lista.length(); i++) {
                    JSONObject r = lista.optJSONObject(i);
                    LinearLayout stavka = new LinearLayout(this); stavka.setOrientation(LinearLayout.VERTICAL); stavka.setPadding(dp(10), dp(9), dp(10), dp(9));
                    String nacin = r.optString("nacin");
                    // A storno receipt is marked "STORNO"; otherwise a non-empty
                    // `storniranRacunom` marks it as cancelled.
                    String prvi = r.optString("oznaka") + "   " + eur(r.optLong("iznosCent")) + ("STORNO".equals(r.optString("vrsta")) ? "   STORNO" : !r.optString("storniranRacunom").isEmpty() ? "   storniran" : "");
                    TextView naslov = tekst(prvi, 16, Color.WHITE); naslov.setTypeface(Typeface.DEFAULT_BOLD); stavka.addView(naslov);
                    // Payment codes G, K and T get readable names; any other code is
                    // shown lowercased with the Croatian locale. A non-empty `jir` shows a tick,
                    // otherwise the receipt's `status`.
                    String drugi = vrijeme(r.optString("izdan")) + " · " + ("G".equals(nacin) ? "gotovina" : "K".equals(nacin) ? "kartica" : "T".equals(nacin) ? "transakcijski račun" : nacin.toLowerCase(new Locale("hr"))) + " · " + (r.optString("jir").isEmpty() ? r.optString("status") : "JIR ✓");
                    // The tip suffix depends on its status: PRIJAVLJENO gets a tick, ODBIJENO_CIS
                    // "odbijena", SIMULIRANO_PRIJAVLJENO "(DEMO)", and any other status "čeka
                    // slanje".
                    if (r.optJSONObject("napojnica") != null) drugi += " · napojnica " + eur(r.optJSONObject("napojnica").optLong("iznosCent")) + ("PRIJAVLJENO".equals(r.optJSONObject("napojnica").optString("status")) ? " ✓" : "ODBIJENO_CIS".equals(r.optJSONObject("napojnica").optString("status")) ? " odbijena" : "SIMULIRANO_PRIJAVLJENO".equals(r.optJSONObject("napojnica").optString("status")) ? " (DEMO)" : " čeka slanje");
                    stavka.addView(tekst(drugi, 13, SIVA));
                    // Hidden button strip; it must stay the third child of `stavka`, because the
                    // click handler collapses other rows by `getChildAt(2)`.
                    LinearLayout detalji = new LinearLayout(this); detalji.setOrientation(LinearLayout.HORIZONTAL); detalji.setVisibility(View.GONE);
                    Button ekran = gumb("Prikaži", true, v -> ekranIzgledIspisa(r)); Button ovaj = gumb("Otvori račun", false, v -> prikaziRacun(r));
                    for (Button b : new Button[]{ekran, ovaj}) { b.setTextSize(14); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.setMargins(b == ekran ? 0 : dp(6), dp(8), 0, 0); detalji.addView(b, lp); }
                    stavka.addView(detalji);
                    // only one row is expanded at a time; child 2 of a row is its button strip
                    stavka.setOnClickListener(v -> { if (otvorena[0] != null && otvorena[0] != stavka) { otvorena[0].setBackgroundColor(Color.TRANSPARENT); ((ViewGroup)otvorena[0]).getChildAt(2).setVisibility(View.GONE); } boolean otvori = detalji.getVisibility() != View.VISIBLE; detalji.setVisibility(otvori ? View.VISIBLE : View.GONE); stavka.setBackground(otvori ? okvir(KARTA) : null); otvorena[0] = otvori ? stavka : null; });
                    izbornik.addView(stavka, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Divider half a dp high, but never less than 1 pixel.
                    View crta = new View(this); crta.setBackgroundColor(0x22FFFFFF); izbornik.addView(crta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)/2)));
                }
                // The document buttons under the list go into `izbornik` through the swapped
                // field; the `finally` puts the old container back even if a view call throws.
                sadrzaj = izbornik; sadrzaj.addView(oznaka("Popis svih računa razdoblja")); gumbiDokumenta(ime, "Popis računa", upit);
            } finally { sadrzaj = stari; }
        });
    }

    private void ekranPregled(String naslov, String vrsta) {
        ocisti(naslov); boolean izvjestaj = vrsta.equals("izvjestaj");
        Calendar sada = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb"));
        // Both formats use the Zagreb zone: `iso` for query values and file names, `hr` for button
        // labels.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US), hr = new SimpleDateFormat("dd.MM.yyyy.", Locale.US); iso.setTimeZone(TimeZone.getTimeZone("Europe/Zagreb")); hr.setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));
        // The default range is the last seven days, today included: if today is the 15th, `od` is
        // the 9th. Every calendar is a clone of `sada`, so all share the same time of day and
        // `after` compares dates only.
        final Calendar[] od = { (Calendar) sada.clone() }, doDatum = { (Calendar) sada.clone() }; od[0].add(Calendar.DATE, -6);
        LinearLayout izbornik = new LinearLayout(this); izbornik.setOrientation(LinearLayout.VERTICAL); final Runnable[] ucitaj = { null };
        if (!izvjestaj) {
            Button odGumb = gumb("", false, null), doGumb = gumb("", false, null); Runnable osvjezi = () -> { odGumb.setText("Od: " + hr.format(od[0].getTime())); doGumb.setText("Do: " + hr.format(doDatum[0].getTime())); }; osvjezi.run(); sadrzaj.addView(par(odGumb, doGumb));
            // After a pick, if `od` falls after `do`, the other end is moved to the date just
            // chosen, so the range is never reversed. Each pick reloads the data.
            View.OnClickListener birajDatum = v -> { Calendar c = v == odGumb ? od[0] : doDatum[0]; new DatePickerDialog(this, (p, y, m, d) -> { c.set(y, m, d); if (od[0].after(doDatum[0])) { if (v == odGumb) doDatum[0].setTime(od[0].getTime()); else od[0].setTime(doDatum[0].getTime()); } osvjezi.run(); ucitaj[0].run(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show(); };
            odGumb.setOnClickListener(birajDatum); doGumb.setOnClickListener(birajDatum); LinearLayout brzo = new LinearLayout(this); brzo.setOrientation(LinearLayout.HORIZONTAL);
            // Quick ranges all end today: index 0 starts today, index 1 on the 1st of this month,
            // and index 2 on the first day of this year.
            for (int i = 0; i < 3; i++) { int nacin = i; Button b = gumb(new String[]{"Danas","Ovaj mjesec","Ova godina"}[i], false, v -> { od[0]=(Calendar)sada.clone(); doDatum[0]=(Calendar)sada.clone(); if(nacin==1)od[0].set(Calendar.DATE,1); if(nacin==2)od[0].set(Calendar.DAY_OF_YEAR,1); osvjezi.run(); ucitaj[0].run(); }); b.setTextSize(14); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),1); lp.setMargins(i==0?0:dp(6),dp(8),0,0); brzo.addView(b,lp);} sadrzaj.addView(brzo);
            // The file name has the form `vrsta-yyyy-MM-dd-yyyy-MM-dd.pdf`. Only `popis-racuna`
            // gets the receipt list; every other `vrsta` gets the HTML preview.
            ucitaj[0] = () -> { JSONObject upit = upit(vrsta, null); try { upit.put("od", iso.format(od[0].getTime())).put("do", iso.format(doDatum[0].getTime())); } catch(Exception ignored){} String ime=vrsta+"-"+iso.format(od[0].getTime())+"-"+iso.format(doDatum[0].getTime())+".pdf"; if(vrsta.equals("popis-racuna")) popisRacuna(izbornik, iso.format(od[0].getTime()), iso.format(doDatum[0].getTime()), ime, upit); else prikaziPregled(izbornik, naslov, ime, upit); }; }
        else {
            String[] rezim = {"mjesecni"}; Button mj=gumb("Mjesečni",true,null),kv=gumb("Kvartalni",false,null),god=gumb("Godišnji",false,null); LinearLayout rezimi=new LinearLayout(this); rezimi.setOrientation(LinearLayout.HORIZONTAL);
            for (Button b:new Button[]{mj,kv,god}){b.setTextSize(14); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(50),1); lp.setMargins(b==mj?0:dp(6),dp(8),0,0); rezimi.addView(b,lp);} sadrzaj.addView(rezimi);
            // Position i in the year list stands for `danas - i`: position 0 is this year and
            // position 5 is five years back.
            int danas=sada.get(Calendar.YEAR); String[] godine=new String[6]; for(int i=0;i<6;i++) godine[i]=(danas-i)+"."; String[] mjeseci={"Siječanj","Veljača","Ožujak","Travanj","Svibanj","Lipanj","Srpanj","Kolovoz","Rujan","Listopad","Studeni","Prosinac"}; String[] kvartali={"1. kvartal","2. kvartal","3. kvartal","4. kvartal"};
            // Spinner positions are 0-based: calendar month 7 (August) selects "Kolovoz", and 7/3
            // = 2 selects "3. kvartal".
            Spinner pGodina=padajuci(godine), pMjesec=padajuci(mjeseci), pKv=padajuci(kvartali); pMjesec.setSelection(sada.get(Calendar.MONTH)); pKv.setSelection(sada.get(Calendar.MONTH)/3); sadrzaj.addView(pGodina); sadrzaj.addView(pMjesec); sadrzaj.addView(pKv); pKv.setVisibility(View.GONE);
            // `dio` is the selected position plus one, taken from the quarter spinner in quarterly
            // mode and from the month spinner otherwise. In annual mode it is still sent but left
            // out of the file name, e.g. `izvjestaj-godisnji-<year>.pdf`.
            ucitaj[0] = () -> { JSONObject upit=upit("izvjestaj", null); int g=danas-pGodina.getSelectedItemPosition(); int d=(rezim[0].equals("kvartalni")?pKv.getSelectedItemPosition():pMjesec.getSelectedItemPosition())+1; try{upit.put("razdoblje",rezim[0]).put("godina",String.valueOf(g)).put("dio",String.valueOf(d));}catch(Exception ignored){} prikaziPregled(izbornik, naslov, "izvjestaj-"+rezim[0]+"-"+g+(rezim[0].equals("godisnji")?"":"-"+d)+".pdf", upit); };
            // The month spinner shows only in monthly mode and the quarter spinner only in
            // quarterly mode; annual mode shows neither.
            View.OnClickListener birajRezim=v->{ rezim[0]=v==kv?"kvartalni":v==god?"godisnji":"mjesecni"; for(Button b:new Button[]{mj,kv,god}) oznaci(b,b==v); pMjesec.setVisibility(v==mj?View.VISIBLE:View.GONE); pKv.setVisibility(v==kv?View.VISIBLE:View.GONE); ucitaj[0].run(); };
            mj.setOnClickListener(birajRezim); kv.setOnClickListener(birajRezim); god.setOnClickListener(birajRezim);
            // the first selection event comes from the initial layout, not from the user
            AdapterView.OnItemSelectedListener promjene=new AdapterView.OnItemSelectedListener(){boolean prvi=true;@Override public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(prvi){prvi=false;return;}ucitaj[0].run();} @Override public void onNothingSelected(AdapterView<?> p){}}; pGodina.setOnItemSelectedListener(promjene); pMjesec.setOnItemSelectedListener(promjene); pKv.setOnItemSelectedListener(promjene);
        }
        // `ucitaj[0]` is assigned in both branches above, so this first load always has an action
        // to run.
        sadrzaj.addView(izbornik); ucitaj[0].run();
    }

    /**
     * Uppercases the name with the Croatian locale and ensures it contains the word TARIFA:
     * "noćna" becomes "NOĆNA TARIFA", "grad i okolica" becomes "TARIFA GRAD I OKOLICA", and a name
     * already containing TARIF is returned as is.
     */
    private static String punNazivTarife(String n) { String u=n.trim().toUpperCase(new Locale("hr")); return u.contains("TARIF")?u:(u.contains(" I ")? "TARIFA "+u : u+" TARIFA"); }
    /**
     * Spacer one pixel wide and `dp` density-independent pixels high, for vertical gaps in a
     * vertical layout.
     */
    private View razmak(int dp) { View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp))); return v; }


    /*
     * Draws the screen for one receipt and a screen of its fields for manual entry in the tax
     * administration's portal. prikaziRacun starts with ocisti, then appends to the shared sadrzaj
     * container in a fixed order: receipt rows, fiscal status, the tip section from napojnica, the
     * cancellation section from storno, and the document buttons. Actions that change a receipt
     * (adding a tip later, issuing a cancellation) run api.post through uPozadini. Each redraws the
     * screen with prikaziRacun using the receipt from the response. The demo flag and issuer data are
     * read from stanje, which may be null.
     */

    private void prikaziRacun(JSONObject racun) {
        ocisti("Račun " + racun.optString("oznaka"));
        boolean demo = stanje != null && stanje.optBoolean("demo");
        // Rows carry prefix markers. For example, "## Name" shows "Name" in gold at size 16, while
        // "# ..." and "--" are skipped.
        for (String red : redoviRacuna(racun, demo)) {
            // A leading "^ " is removed first, so a row such as "^ # x" is then caught by the
            // header check below.
            if (red.startsWith("^ ")) { red = red.substring(2); }
            if (red.startsWith("# ")) { continue; } // zaglavlje se ne prikazuje na ekranu
            boolean zlatno = red.startsWith("## ");
            if (red.equals("--")) { continue; }
            if (zlatno) red = red.substring(3);
            else if (red.startsWith("^ ") || red.startsWith("~ ") || red.startsWith("= ")) red = red.substring(2);
            // A tab splits a row into a left label that takes the remaining width (weight 1) and a
            // right value sized to its content.
            int tab = red.indexOf('\t');
            if (tab >= 0) {
                // The totals test runs on the row after its marker is removed. For example, "=
                // UKUPNO\t25,00 €" becomes a gold two-column row at size 18.
                boolean zbroj = red.startsWith("UKUPNO");
                LinearLayout r = new LinearLayout(this);
                r.addView(tekst(red.substring(0, tab), zbroj ? 18 : 14, zbroj ? ZLATNA : TEKST),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                r.addView(tekst(red.substring(tab + 1), zbroj ? 18 : 14, zbroj ? ZLATNA : TEKST),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sadrzaj.addView(r);
            } else {
                sadrzaj.addView(tekst(red, zlatno ? 16 : 14, zlatno ? ZLATNA : TEKST));
            }
        }
        // Stanje fiskalizacije računa.
        String jir = racun.optString("jir");
        // The branches are checked in order, so an e-invoice never gets the missing-JIR text. An
        // offline receipt gets its own message before the generic one. When a JIR exists, no
        // status line is added.
        if ("F2".equals(racun.optString("obrada"))) {
            // eRačun tvrtki: ne "bez JIR-a".
            sadrzaj.addView(tekst("eRačun tvrtki (Fiskalizacija 2.0): izrađen, NIJE poslan. Od 1. 1. 2027. upisuje se u MIKROeRAČUN (ePorezna). Podaci za prepisivanje su ispod.", 14, ZLATNA));
            sadrzaj.addView(gumb("Podaci za MIKROeRAČUN", true, v -> ekranMikroeracun(racun)));
        } else if (jir.isEmpty() && racun.optBoolean("bezInterneta")) {
            sadrzaj.addView(tekst("Izdan BEZ INTERNETA (ZKI izračunat na telefonu). Šalje se Poreznoj čim se veza vrati (naknadna dostava); JIR stiže tada.", 14, ZLATNA));
        } else if (jir.isEmpty()) {
            sadrzaj.addView(tekst(demo ? "Fiskalizacija SIMULIRANA (DEMO)."
                    : "Bez JIR-a (" + racun.optString("status") + "): račun nije potvrđen kao fiskaliziran.",
                    14, demo ? ZLATNA : CRVENA));
        }

        // The tip and cancellation sections go between the receipt body and the buttons. The
        // "Račun" label that napojnica may add therefore sits directly above the original's
        // buttons.
        napojnica(racun);
        storno(racun);

        // The file name uses oznaka with '/' turned into '-', so "12/1/1" gives
        // "racun-12-1-1.pdf". The query uses id and falls back to oznaka when id is absent.
        gumbiDokumenta("racun-" + racun.optString("oznaka").replace('/', '-') + ".pdf",
                "Račun " + racun.optString("oznaka"),
                upit("racun", racun.optString("id", racun.optString("oznaka"))));
        String nazivPdf = "racun-" + racun.optString("oznaka").replace('/', '-') + ".pdf";
        String naslovDok = "Račun " + racun.optString("oznaka");
        JSONObject upitDok = upit("racun", racun.optString("id", racun.optString("oznaka")));
        sadrzaj.addView(gumb("Pošalji e-mailom", false, v -> posaljiEpostom(naslovDok, upitDok)));
        sadrzaj.addView(gumb("Pogledaj kako se ispisuje", false, v -> ekranIzgledIspisa(racun)));
        sadrzaj.addView(gumb("Ispiši na printer", false, v -> ispisiBt(racun, null)));
        sadrzaj.addView(gumb("Pošalji preko aplikacije na telefonu", false, v -> podijeliDokument(nazivPdf, naslovDok, upitDok)));
        sadrzaj.addView(gumb("Novi račun", true, v -> { naRacun = true; osvjezi(); })); // ispod ispisa
    }

    // Napojnica uz račun: prikaz statusa + kopija računa s napojnicom, ili naknadni upis napojnice.
    private void napojnica(JSONObject racun) {
        // Two cases: a tip already stored on the receipt is shown with its status, otherwise a
        // button to add one later may be offered.
        JSONObject nap = racun.optJSONObject("napojnica");
        if (nap != null) {
            // Uključena napojnica: prikaz statusa i kopija računa s njom
            String status = nap.optString("status");
            boolean prijavljena = "PRIJAVLJENO".equals(status), odbijena = "ODBIJENO_CIS".equals(status);
            // Every status not listed here, ODBIJENO_CIS included, ends in the "ODBIJENA" text
            // with the stored error.
            String stNapoj = prijavljena ? "prijavljena Poreznoj ✓"
                    : "SIMULIRANO_PRIJAVLJENO".equals(status) ? "simulirano (DEMO)"
                    : "CEKA_JIR".equals(status) ? "čeka JIR računa, šalje se sama"
                    : "CEKA_CIS".equals(status) ? "šalje se Poreznoj (ponavlja se sama)"
                    : "ODBIJENA: " + nap.optString("greska");
            // A reported tip with a report timestamp shows that time in place of the plain
            // confirmation.
            if (prijavljena && !nap.optString("prijavljeno").isEmpty()) stNapoj = "prijavljena Poreznoj " + vrijeme(nap.optString("prijavljeno"));
            // The text is red only for ODBIJENO_CIS; every other status is shown in green.
            sadrzaj.addView(tekst("Napojnica " + eur(nap.optLong("iznosCent")) + " · "
                    + nazivNacinaNapojnice(nap.optString("nacin")) + " · " + stNapoj
                    + "\nNapojnica nije dio računa (iznos računa je bez nje).", 15, odbijena ? CRVENA : ZELENA));
            // A copy with the tip is offered only after the tip was reported or simulated as
            // reported.
            if (prijavljena || "SIMULIRANO_PRIJAVLJENO".equals(status)) {
                final JSONObject kopija; // kopija računa označena za ispis s napojnicom
                // Parsing toString() gives a separate object, so the _kopijaNapojnica flag never
                // reaches the racun used for the rest of the screen. If parsing fails, the copy
                // section and the "Račun" label are both left out.
                try { kopija = new JSONObject(racun.toString()).put("_kopijaNapojnica", true); }
                catch (Exception ignored) { return; }
                String nazivNap = "racun-" + racun.optString("oznaka").replace('/', '-') + "-kopija-napojnica.pdf";
                JSONObject upitNap = upit("racun", racun.optString("id", racun.optString("oznaka")));
                // The "kopija" key goes only on this query object, which is separate from the one
                // built for the original's buttons.
                try { upitNap.put("kopija", "napojnica"); } catch (Exception ignored) {}
                sadrzaj.addView(oznaka("Kopija računa s napojnicom"));
                gumbiDokumenta(nazivNap, "Kopija računa " + racun.optString("oznaka"), upitNap);
                sadrzaj.addView(par(gumb("Kopija na printer", false, v -> ispisiBt(kopija, null)),
                                     gumb("Pogledaj kopiju", false, v -> ekranIzgledIspisa(kopija))));
                sadrzaj.addView(oznaka("Račun")); // razgraničenje: iznad je kopija, ispod original
                return;
            }
        } else if ("RACUN".equals(racun.optString("vrsta")) && racun.optLong("iznosCent") > 0
                && racun.optString("storniranRacunom").isEmpty() && !"F2".equals(racun.optString("obrada"))
                && !"ODBIJENO_CIS".equals(racun.optString("status"))) {
            // Napojnica naknadno, samo 48 h od izdavanja
            long izdan; try { izdan = Instant.parse(racun.optString("izdan")).toEpochMilli(); }
            catch (Exception e) { return; }
            // 48 × 60 × 60 × 1000 = 172,800,000 ms. A receipt issued 47 hours ago still gets the
            // button; one issued 49 hours ago gets nothing.
            if (System.currentTimeMillis() - izdan > 48L * 60 * 60 * 1000) return;
            // Receipts issued offline carry this id prefix and have no server id yet, so only a
            // hint is shown.
            if (racun.optString("id").startsWith("bez-interneta-")) {
                sadrzaj.addView(tekst("Napojnicu uz ovaj račun upišite kad se internet vrati (Računi → otvori račun).", 14, SIVA));
                return;
            }
            // The tip takes the receipt's payment method: "K" gives KARTICA, "T" gives
            // TRANSAKCIJSKI, and any other value, including empty, gives GOTOVINA.
            String nacinNapojnice = "K".equals(racun.optString("nacin")) ? "KARTICA"
                    : "T".equals(racun.optString("nacin")) ? "TRANSAKCIJSKI" : "GOTOVINA";
            sadrzaj.addView(gumb("Dodaj napojnicu (ispravak)", false, v ->
                unosIznosa("Napojnica (€)", "Samo ako je napojnica zaboravljena pri izdavanju. Iznos računa se ne mijenja.", cent -> {
                    // A zero or negative amount from uCente closes without a request.
                    if (cent <= 0) return;
                    potvrdi("Prijaviti napojnicu " + eur(cent) + " (" + (nacinNapojnice.equals("KARTICA") ? "kartica"
                            : nacinNapojnice.equals("TRANSAKCIJSKI") ? "transakcijski račun" : "gotovina") + ") uz račun " + racun.optString("oznaka") + "?",
                        () -> uPozadini(() -> {
                            JSONObject tijelo = new JSONObject().put("racunId", racun.optString("id"))
                                .put("iznosCent", cent).put("nacin", nacinNapojnice);
                            return api.post("/api/app/napojnica", tijelo);
                        }, odgovor -> {
                            // The server returns the updated receipt, which replaces the screen so
                            // the tip section now shows its status.
                            prikaziRacun(odgovor.getJSONObject("racun"));
                            obavijest("Napojnica " + eur(cent) + " je upisana.");
                        }));
                })));
        }
    }

    // Storno: prikaz stanja storna ili gumb za storniranje uz upis razloga.
    private void storno(JSONObject racun) {
        // A cancellation document only shows which receipt it cancels and the reason, if one was
        // given.
        if ("STORNO".equals(racun.optString("vrsta"))) {
            sadrzaj.addView(tekst("Ovo je STORNO računa " + racun.optString("stornoZa")
                    + (racun.optString("razlogStorna").isEmpty() ? "" : "\nRazlog: " + racun.optString("razlogStorna")),
                    15, ZLATNA));
            return;
        }
        // A receipt that is already cancelled shows that and offers no second cancellation.
        if (!racun.optString("storniranRacunom").isEmpty()) {
            sadrzaj.addView(tekst("Račun je STORNIRAN" + (racun.optString("storniranStornom").isEmpty() ? "."
                    : " računom " + racun.optString("storniranStornom") + "."), 15, CRVENA));
            return;
        }
        // Only receipts with a positive amount can be cancelled, and offline receipts without a
        // server id are excluded.
        if (!"RACUN".equals(racun.optString("vrsta")) || racun.optLong("iznosCent") <= 0) return;
        if (racun.optString("id").startsWith("bez-interneta-")) return;

        if ("F2".equals(racun.optString("obrada"))) {
            // eRačun tvrtki ne stornira se ovdje.
            sadrzaj.addView(tekst("eRačun tvrtki (transakcijom) ne stornira se ovdje. Pogrešan eRačun javite vlasniku firme.", 14, SIVA));
            return;
        }
        // STORNO je moguć samo isti dan; stariji račun rješava vlasnik firme.
        String danas = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Zagreb")).toString();
        String danIzdan;
        // An unparseable issue time shows neither the button nor the same-day notice.
        try { danIzdan = Instant.parse(racun.optString("izdan")).atZone(java.time.ZoneId.of("Europe/Zagreb")).toLocalDate().toString(); }
        catch (Exception e) { return; }
        if (!danas.equals(danIzdan)) {
            sadrzaj.addView(tekst("Storno je moguć samo isti dan. Pogrešan stariji račun javite vlasniku firme.", 14, SIVA));
            return;
        }
        Button storniraj = gumb("Storniraj račun", false, v -> {
            // Upis razloga: velik tekst, bijel kursor
            EditText unosRazloga = new EditText(this);
            unosRazloga.setHint("npr. pogrešan iznos");
            unosRazloga.setTextColor(Color.WHITE); unosRazloga.setHintTextColor(SIVA); unosRazloga.setTextSize(18);
            unosRazloga.setSingleLine(true);
            // setTextCursorDrawable exists only from API 29, so older devices keep the default
            // cursor.
            if (Build.VERSION.SDK_INT >= 29) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE); gd.setSize(dp(2), dp(22));
                unosRazloga.setTextCursorDrawable(gd);
            }
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(20), dp(8), dp(20), 0);
            // The amount is shown negated, matching the cancellation receipt that will be issued.
            box.addView(tekst("Storno je novi račun s iznosom " + eur(-racun.optLong("iznosCent")) + " i šalje se Poreznoj. Izvorni račun ostaje zapisan kao storniran."
                    + (racun.optJSONObject("napojnica") != null ? " Napojnica uz račun ostaje prijavljena (nije dio računa)." : "") + "\n\nUpišite razlog:", 15, TEKST));
            box.addView(unosRazloga);
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Storno računa " + racun.optString("oznaka")).setView(box)
                    .setPositiveButton("Storniraj", (dlg, w) -> {
                        String razlog = unosRazloga.getText().toString().trim();
                        // A reason shorter than three characters after trimming only shows an
                        // error. The dialog still closes, so the user must press the button again.
                        if (razlog.length() < 3) { greska("Upišite razlog storna (npr. pogrešan iznos)."); return; }
                        uPozadini(() -> {
                            JSONObject tijelo = new JSONObject().put("racunId", racun.optString("id")).put("razlog", razlog);
                            return api.post("/api/app/storno", tijelo);
                        }, odgovor -> {
                            prikaziRacun(odgovor.getJSONObject("racun"));
                            obavijest("Storno je izdan. Ispišite ga ili pošaljite putniku.");
                        });
                    }).setNegativeButton("Odustani", null).show();
        });
        // Red text sets the cancel action apart from the neutral document buttons.
        storniraj.setTextColor(CRVENA);
        sadrzaj.addView(storniraj);
    }

    /**
     * Maps the one-letter tip payment code to a label. Any other value, including empty, gives
     * "ostalo".
     */
    private static String nazivNacinaNapojnice(String nacin) {
        if ("G".equals(nacin)) return "gotovina";
        if ("K".equals(nacin)) return "kartica";
        if ("T".equals(nacin)) return "transakcijski račun";
        return "ostalo";
    }

    // Dijalog za unos iznosa u eurima; cb dobiva upisani iznos u centima nakon "U redu".
    private void unosIznosa(String naslov, String pitanje, LongConsumer cb) {
        EditText in = eurPolje("npr. 3,00");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        TextView q = new TextView(this); q.setText(pitanje); box.addView(q);
        in.setTextColor(Color.WHITE); in.setHintTextColor(SIVA); in.setTextSize(22);
        // Same API 29 guard as the cancellation dialog, with a taller cursor to match the larger
        // text.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.WHITE); gd.setSize(dp(2), dp(24));
            in.setTextCursorDrawable(gd);
        }
        q.setTextColor(TEKST);
        box.addView(in);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(naslov).setView(box)
                .setPositiveButton("U redu", (d, w) -> cb.accept(uCente(in.getText().toString())))
                .setNegativeButton("Odustani", null).show();
    }

    // ---------- eRačun tvrtki: MIKROeRAČUN (ePorezna), ekran s poljima za prepisivanje ----------
    private void ekranMikroeracun(JSONObject racun) {
        ocisti("MIKROeRAČUN");
        sadrzaj.addView(tekst("MIKROeRAČUN je besplatna aplikacija Porezne uprave u ePoreznoj. Nema vezu s drugim programima, zato se eRačun tamo upisuje ručno. Obaveza izdavanja eRačuna tvrtkama vrijedi od 1. 1. 2027.; do tada ne morate ništa slati.", 15, TEKST));
        // If there is no buyer object, the buyer fields are empty strings and still get a row.
        JSONObject kupac = racun.optJSONObject("kupac");
        JSONObject obrt = stanje == null ? null : stanje.optJSONObject("obrt");
        // Label and value pairs. The item description is the first item's opis, or a fixed default
        // when there are no items.
        String[][] polja = {
            {"Broj računa", racun.optString("oznaka")},
            {"Datum izdavanja", datum(racun.optString("izdan"))},
            {"OIB kupca", kupac == null ? "" : kupac.optString("oib")},
            {"Naziv kupca", kupac == null ? "" : kupac.optString("naziv")},
            {"Adresa kupca", kupac == null ? "" : kupac.optString("adresa")},
            {"Opis stavke", racun.optJSONArray("stavke") != null && racun.optJSONArray("stavke").length() > 0
                    ? racun.optJSONArray("stavke").optJSONObject(0).optString("opis") : "Taxi prijevoz"},
            {"KPD šifra (klasifikacija usluge)", "49.33.00"},
            {"Količina", "1"},
            {"Iznos (€)", eurBroj(racun.optLong("iznosCent"))},
            {"PDV", "Obveznik nije u sustavu PDV-a (čl. 90. st. 1. Zakona o PDV-u)"},
            {"Način plaćanja", "Transakcijski račun"},
            {"Izdavatelj (OIB)", obrt != null ? obrt.optString("oib") : ""}
        };
        // getSystemService may return null; copying is then skipped but the confirmation toast is
        // still shown.
        final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        for (final String[] p : polja) {
            LinearLayout red = new LinearLayout(this);
            red.setOrientation(LinearLayout.HORIZONTAL);
            red.setGravity(Gravity.CENTER_VERTICAL);
            red.setPadding(0, dp(6), 0, dp(6));
            red.addView(tekst(p[0] + ":\n" + p[1], 15, TEKST), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Each button captures its own row array, so it copies that row's value with the label
            // as the clip description.
            Button kop = gumb("Kopiraj", false, v -> {
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(p[0], p[1]));
                android.widget.Toast.makeText(this, "Kopirano: " + p[0], android.widget.Toast.LENGTH_SHORT).show();
            });
            kop.setTextSize(14);
            // A fixed 110 × 46 dp size keeps every copy button aligned, while the text column
            // takes the rest of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(110), dp(46));
            lp.leftMargin = dp(8);
            red.addView(kop, lp);
            sadrzaj.addView(red);
        }
        sadrzaj.addView(gumb("Otvori ePoreznu (MIKROeRAČUN)", true, v -> {
            // If no app can handle the VIEW intent, startActivity throws and the user sees the
            // no-browser message.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://e-porezna.porezna-uprava.hr/"))); }
            catch (Exception e) { greska("Nema preglednika na telefonu."); }
        }));
    }


    /*
     * Builds the text lines of a taxi receipt and the screens for shift turnover and the price list,
     * and downloads server-generated PDFs to save, print or share. Receipt and screen content is first
     * collected as a list of strings whose prefixes select the line style: "# " is a title, "## " a
     * heading, "--" a separator, "^" a centred line and "~" a small note, and a tab splits description
     * from amount. The driver and company state in stanje feeds every builder, and the api field
     * serves both screen data and documents. Network work runs off the UI thread and hands results
     * back through runOnUiThread.
     */

    // ===== RAČUN ==========================================================================

    /** Redovi računa. Oznake na početku retka (--, ^, ~, ##) određuju oblik retka,
     *  a tabulator odvaja opis od iznosa. */
    private List<String> redoviRacuna(JSONObject r, boolean demo) {
        List<String> t = new ArrayList<>();
        // Every read of stanje in this method is null-guarded, so a receipt can still be built
        // before the state is loaded, with an empty company name.
        JSONObject obrt = stanje == null ? null : stanje.optJSONObject("obrt");
        final String SEP = ":";
        String mjesto = "";
        if (obrt != null) {
            t.add("^ ## " + obrt.optString("naziv"));
            if (!obrt.optString("adresa").isEmpty()) t.add("^ " + obrt.optString("adresa"));
            t.add("^ OIB: " + obrt.optString("oib"));
            Matcher m = Pattern
                    .compile("\\d{5}\\s+([^,]+)").matcher(obrt.optString("adresa"));
            if (m.find()) mjesto = m.group(1).trim();
        } else {
            t.add("^ ## " + (stanje == null ? "" : stanje.optString("firma")));
        }
        // Demo receipts get a demo banner, non-demo receipts outside the PRODUKCIJA environment
        // get a test banner, and production receipts get none.
        if (demo) t.add("^ DEMO \u2013 nije ra\u010dun");
        else if (!"PRODUKCIJA".equals(stanje == null ? "" : stanje.optString("okruzenje")))
            t.add("^ TEST \u2013 bez pravnog u\u010dinka");
        t.add("--");
        // kopija računa s napojnicom
        boolean sNapojnicom = r.optBoolean("_kopijaNapojnica") && r.optJSONObject("napojnica") != null;
        if (sNapojnicom) t.add("^ ## KOPIJA RA\u010cUNA");
        // storno navodi račun koji stornira i razlog
        boolean storno = "STORNO".equals(r.optString("vrsta"));
        t.add("^ " + (storno ? "Storno broj: " : "Ra\u010dun broj: ") + r.optString("oznaka"));
        if (storno) {
            if (!r.optString("stornoZa").isEmpty())
                t.add("Stornira ra\u010dun" + "\t" + r.optString("stornoZa"));
            if (!r.optString("razlogStorna").isEmpty())
                t.add("Razlog: " + r.optString("razlogStorna"));
        }
        // When a place was parsed, the time line is labelled with the place instead of the word
        // for time, so the receipt shows place and issue time on one line.
        t.add((mjesto.isEmpty() ? "Vrijeme" : "Mjesto: " + mjesto) + "\t" + vrijeme(r.optString("izdan")));
        JSONObject tr = r.optJSONObject("transfer");
        // Datum narudžbe (yyyy-MM-dd) pa kupac (R1).
        String narudzba = tr == null ? "" : tr.optString("datumRezervacije");
        // Only a ten-character value is accepted; characters 8–9, 5–6 and 0–3 are reordered into a
        // day.month.year. form, and any other length drops the line.
        if (narudzba.length() == 10)
            t.add("Narud\u017eba" + "\t" + narudzba.substring(8, 10) + "." + narudzba.substring(5, 7) + "."
                    + narudzba.substring(0, 4) + ".");
        JSONObject kupac = r.optJSONObject("kupac");
        if (kupac != null) {
            t.add("Kupac (R1):");
            if (!kupac.optString("naziv").trim().isEmpty()) t.add(kupac.optString("naziv"));
            if (!kupac.optString("adresa").trim().isEmpty()) t.add(kupac.optString("adresa"));
            t.add("OIB: " + kupac.optString("oib"));
        }

        String polaziste = r.optString("adresaPolaska").trim();
        String odrediste = r.optString("adresaOdredista").trim();
        long iznos = r.optLong("iznosCent");
        JSONObject obracun = r.optJSONObject("obracun");
        JSONArray stavkeObracuna = obracun == null ? null : obracun.optJSONArray("stavke");
        JSONObject cjenik = r.optJSONObject("cjenik");
        JSONArray elementi = cjenik == null ? null : cjenik.optJSONArray("elementi");
        JSONObject mj = r.optJSONObject("mjerenje");

        // A transfer prints only the service heading and addresses, with no price breakdown; the
        // total still appears under UKUPNO.
        if (tr != null) {
            t.add("--");
            t.add("^ Usluga prijevoza");
            if (!polaziste.isEmpty()) t.add("Polazi\u0161te: " + polaziste);
            if (!odrediste.isEmpty()) t.add("Odredi\u0161te: " + odrediste);
        } else {
            t.add("--");
            t.add("^ Usluga taxi prijevoza");
            List<String> stavke = new ArrayList<>();
            String rezime = null;
            String tarifaNaz = null;
            boolean fiksna = false, unaprijed = false;
            String relacija = "";
            long planiranoM = 0;
            // Line items have three sources in priority order: the server calculation's stavke,
            // then a price list with at least four elements (start, per km, per driving minute,
            // per waiting minute), then the receipt's own stavke.
            if (stavkeObracuna != null && stavkeObracuna.length() > 0) {
                for (int i = 0; i < stavkeObracuna.length(); i++)
                    stavke.add(stavkeObracuna.optJSONObject(i).optString("tekst"));
            } else if (elementi != null && elementi.length() >= 4) {
                // cijene iz cjenika: start, po km, po minuti vožnje, po minuti čekanja
                long start = elementi.optJSONObject(0).optLong("cijenaCent"),
                        pokm = elementi.optJSONObject(1).optLong("cijenaCent"),
                        pomin = elementi.optJSONObject(2).optLong("cijenaCent"),
                        pocek = elementi.optJSONObject(3).optLong("cijenaCent");
                // podaci iz mjerenja imaju prednost pred cjenikom
                tarifaNaz = cjenik.optString("tarifa");
                long km = 0, minutaVoznje = 0, cekanje = 0;
                if (mj != null) {
                    // Prices stored with the measurement replace all four price-list prices, so a
                    // later tariff change does not alter the receipt.
                    JSONObject c = mj.optJSONObject("cijene");
                    if (c != null) {
                        start = c.optLong("start");
                        pokm = c.optLong("km");
                        pomin = c.optLong("minuta");
                        pocek = c.optLong("cekanje");
                    }
                    if (!mj.optString("tarifaNaziv").isEmpty()) tarifaNaz = mj.optString("tarifaNaziv");
                    String nacin = mj.optString("nacin");
                    fiksna = "FIKSNA".equals(nacin);
                    unaprijed = "UNAPRIJED".equals(nacin);
                    relacija = mj.optString("relacija");
                    planiranoM = mj.optLong("planiranoM");
                    // Distance is in metres: zero for a fixed price, the planned distance for a
                    // price given in advance, otherwise the measured distance. Driving time in
                    // seconds is the estimate for an advance price and the measured time
                    // otherwise, and an advance price has no waiting.
                    km = fiksna ? 0 : mj.optLong(unaprijed ? "planiranoM" : "udaljenostM");
                    minutaVoznje = unaprijed ? mj.optLong("procijenjenoS") : mj.optLong("voznjaS");
                    cekanje = unaprijed ? 0 : mj.optLong("cekanjeS");
                    // Fixed and advance prices without a distance show only the total as one item.
                    // An advance price with a planned distance falls through to the full
                    // breakdown.
                    if (km <= 0 && fiksna) {
                        stavke.add("Fiksna cijena relacije \u2013\t" + eur(iznos));
                    } else if (km <= 0 && unaprijed) {
                        stavke.add("Cijena unaprijed \u2013\t" + eur(iznos));
                    } else {
                        // Metres times cents per km divided by 1000, rounded; e.g. 5400 m at 150
                        // cents/km gives 810 cents. Minutes and waiting use seconds times cents
                        // per minute divided by 60, so 600 s at 30 cents gives 300 cents.
                        long kmCent = Math.round(km * pokm / 1000.0);
                        long minCent = Math.round(minutaVoznje * pomin / 60.0);
                        long cekCent = Math.round(cekanje * pocek / 60.0);
                        stavke.add("Start\t" + eur(start));
                        stavke.add("Km  " + String.format(Locale.ROOT, "%.3f", km / 1000.0)
                                .replace('.', ',') + "\t" + eur(kmCent));
                        stavke.add("Minute  " + minSek(minutaVoznje)
                                + (pomin == 0 ? "  ne napla\u0107uje se" : "") + "\t" + eur(minCent));
                        stavke.add("\u010cekanje  " + (cekanje > 0 ? minSek(cekanje) : "0") + " min"
                                + (pocek == 0 ? "  ne napla\u0107uje se" : "") + "\t" + eur(cekCent));
                        // The charged total need not equal the sum of the parts. A gap of at most
                        // 10 cents is shown as rounding, a larger negative gap as a reduction and
                        // a larger positive one as a difference. E.g. total 1500 with parts
                        // summing to 1495 prints a rounding of +5 cents.
                        long razlika = iznos - (start + kmCent + minCent + cekCent);
                        if (razlika != 0)
                            stavke.add((Math.abs(razlika) <= 10 ? "Zaokru\u017eenje\t"
                                    : razlika < 0 ? "Umanjenje\t" : "Razlika\t")
                                    + (razlika > 0 ? "+" : "\u2212") + eur(Math.abs(razlika)));
                    }
                }
                // Reached with no items only when there is no measurement, because every
                // measurement branch above adds at least one item. The total is then split into
                // start plus ride, and a total not above the start fee gets no items.
                if (stavke.isEmpty() && iznos > start) {
                    stavke.add("Start\t" + eur(start));
                    stavke.add("Vo\u017enja\t" + eur(iznos - start));
                }
                // Summary of the unit prices used, omitted for a fixed price, where per-unit
                // prices did not determine the amount.
                if (!fiksna) rezime = "= Start " + eurBroj(start) + " \u00b7 km " + eurBroj(pokm)
                        + " \u00b7 min " + eurBroj(pomin) + " \u00b7 \u010dekanje " + eurBroj(pocek);
            } else {
                JSONArray st = r.optJSONArray("stavke");
                for (int i = 0; st != null && i < st.length(); i++) {
                    JSONObject s = st.optJSONObject(i);
                    stavke.add(s.optString("opis") + "\t"
                            + eur(s.optLong("iznosCent")));
                }
            }
            // Naziv tarife, sažetak cijena, adrese pa stavke.
            if (fiksna) tarifaNaz = null;   // fiksna cijena ne navodi tarifu
            if (tarifaNaz != null) t.add("## " + punNazivTarife(tarifaNaz));
            if (rezime != null) t.add(rezime);
            if (unaprijed) t.add("~ Cijena unaprijed (izra\u010dunata prije vo\u017enje)");
            // Planned metres are rounded to whole kilometres, so 12400 m prints as 12 km; an empty
            // route name falls back to the price-list wording.
            if (fiksna) t.add("Fiksna cijena relacije: " + (relacija.isEmpty() ? "prema cjeniku"
                    : relacija) + (planiranoM > 0 ? ", " + Math.round(planiranoM / 1000.0) + " km" : ""));
            if (!polaziste.isEmpty()) t.add("Polazi\u0161te: " + polaziste);
            if (!odrediste.isEmpty()) t.add("Odredi\u0161te: " + odrediste);
            t.addAll(stavke);
        }
        t.add("--");
        t.add("UKUPNO" + "\t" + eur(iznos));
        t.add("--");

        if (sNapojnicom) {
            JSONObject np = r.optJSONObject("napojnica");
            t.add("^ Napojnica (nije dio ra\u010duna)");
            // np is non-null here because sNapojnicom already required the tip object.
            t.add("Napojnica" + "\t" + eur(np.optLong("iznosCent")));
            t.add("Pla\u0107ena: " + nazivNacinaNapojnice(np.optString("nacin")));
            // Only a tip with status PRIJAVLJENO shows its reporting time; any other status is
            // printed as simulated.
            t.add("PRIJAVLJENO".equals(np.optString("status"))
                    ? "Prijavljena Poreznoj: " + vrijeme(np.optString("prijavljeno"))
                    : "Simulirano (DEMO)");
            t.add("--");
        }

        String nacin = nacinNaziv(r.optString("nacin"));
        // nacinNaziv never returns an empty string, so charAt(0) always has a character to
        // capitalise.
        t.add("Na\u010din pla\u0107anja: " + Character.toUpperCase(nacin.charAt(0)) + nacin.substring(1));
        String ime = stanje == null ? "" : stanje.optString("ime").trim();
        // With no operator name in the state, only the operator code is printed; otherwise the
        // name with the code in parentheses.
        t.add("Operater" + SEP + " " + (ime.isEmpty() ? r.optString("oznakaOperatera")
                : ime + " (" + r.optString("oznakaOperatera") + ")"));
        // The isNull check keeps a JSON null from being printed as text; the OIB line is dropped
        // when the value is missing or empty.
        String oib = stanje != null && !stanje.isNull("oibOperatera")
                ? stanje.optString("oibOperatera") : "";
        if (!oib.isEmpty()) t.add("OIB operatera: " + oib);
        if (!r.optString("registracija").isEmpty())
            t.add("Vozilo" + SEP + " " + r.optString("registracija"));
        // napomena o PDV-u i oznake fiskalizacije (ZKI, JIR)
        t.add("^ ~ Obveznik nije u sustavu PDV-a, PDV nije obra\u010dunat"
                + " (\u010dl. 90. st. 1. Zakona o PDV-u)");
        t.add("^ ~ ZKI: " + r.optString("zki"));
        // The JIR line is omitted for F2 processing. Otherwise a missing JIR is explained as
        // simulated in demo, pending later delivery when issued offline, or not obtained.
        if (!"F2".equals(r.optString("obrada")))
            t.add("^ ~ JIR: " + (r.optString("jir").isEmpty() ? (demo ? "simulirano"
                    : r.optBoolean("bezInterneta") ? "naknadna dostava" : "nije dobiven")
                    : r.optString("jir")));
        return t;
    }

    /** Logo na računu; ima ga samo izdanje "googleplay", inače null. */
    private Bitmap logoRacuna() {
        if (!"klijent".equals("googleplay")) return null;
        try {
            return BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        } catch (Exception e) {
            return null; // logo nije obavezan
        }
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds, e.g. 125 gives "2:05".
     */
    private static String minSek(long s) {
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /**
     * Maps the one-letter payment code to a lowercase name; any unknown code, including an empty
     * one, becomes "ostalo".
     */
    private static String nacinNaziv(String k) {
        switch (k) {
            case "G": return "gotovina";
            case "K": return "kartica";
            case "T": return "transakcijski račun";
            default: return "ostalo";
        }
    }

    // ===== EKRAN: MOJ PROMET ==============================================================

    private void ekranPromet() {
        cekaj("Moj promet");
        // The turnover JSON is fetched through uPozadini, and the screen is rebuilt from the
        // response r inside the second lambda.
        uPozadini(() -> api.get("/api/app/promet"), r -> {
            ocisti("Moj promet");
            List<String> t = new ArrayList<>();
            t.add("# Promet smjene – " + stanje.optString("ime"));
            String oznaka = oznakaOkruzenja();
            if (!oznaka.isEmpty()) t.add(oznaka);
            t.add(stanje.optString("firma"));
            JSONObject sm = r.optJSONObject("smjena");
            if (sm != null) t.add("Smjena od " + vrijeme(sm.optString("pocetak"))
                    + (sm.optString("kraj").isEmpty() ? " (otvorena)" : " do " + vrijeme(sm.optString("kraj"))));
            JSONObject uk = r.optJSONObject("ukupno");
            t.add("--");
            // The totals object is read without a null check, so the response is expected to
            // contain "ukupno".
            t.add("Ukupno: " + uk.optInt("broj") + " računa, " + eur(uk.optLong("iznosCent")));
            JSONObject np = r.optJSONObject("napojnice");
            if (np != null && np.optLong("ukupnoCent") > 0)
                // napojnice se prikazuju odvojeno, nisu dio utrška ni pologa
                t.add("Napojnice (odvojeno, nisu utr\u017eak): "
                        + eur(np.optLong("ukupnoCent")) + ", od toga gotovina "
                        + eur(np.optLong("gotovinaCent")) + " (ne ide u polog)");
            t.add("## Po na\u010dinu pla\u0107anja");
            JSONArray pn = r.optJSONArray("poNacinu");
            for (int i = 0; pn != null && i < pn.length(); i++) {
                JSONObject o = pn.optJSONObject(i);
                t.add(o.optString("kljuc") + ": " + o.optInt("broj") + " računa, "
                        + eur(o.optLong("iznosCent")));
            }
            t.add("## Računi");
            JSONArray rac = r.optJSONArray("racuni");
            for (int i = 0; rac != null && i < rac.length(); i++) {
                JSONObject o = rac.optJSONObject(i);
                t.add(o.optString("oznaka") + " · " + vrijeme(o.optString("izdan"))
                        + " · " + o.optString("nacin") + " · " + eur(o.optLong("iznosCent")));
            }
            // The title line and separators are not drawn on screen; "## " headings lose their
            // prefix and get the heading colour.
            for (String line : t) {
                if (line.startsWith("# ") || line.equals("--")) continue;
                sadrzaj.addView(tekst(line.startsWith("## ") ? line.substring(3) : line, 14,
                        line.startsWith("## ") ? ZLATNA : TEKST));
            }
            // The PDF request carries only the document type, so the server decides which shift to
            // report.
            gumbiDokumenta("promet-smjene.pdf", "Promet smjene",
                    upit("promet-smjene", null));
            sadrzaj.addView(gumb("Natrag", false, v -> osvjezi()));
        });
    }

    // ===== EKRAN: CJENIK ==================================================================

    private void dokumentCjenik() {
        // Built entirely from the loaded state, with no network call; only the PDF buttons contact
        // the server.
        ocisti("Cjenik");
        List<String> t = new ArrayList<>();
        t.add("# Cjenik – " + stanje.optString("firma"));
        String oznaka = oznakaOkruzenja();
        if (!oznaka.isEmpty()) t.add(oznaka);
        JSONArray tarife = stanje.optJSONArray("tarife");
        for (int i = 0; tarife != null && i < tarife.length(); i++) {
            JSONObject trf = tarife.optJSONObject(i);
            JSONObject c = trf.optJSONObject("cijene");
            // Each tariff becomes a heading with its validity start, followed by one line with its
            // four prices.
            t.add("## " + trf.optString("naziv") + " (od " + trf.optString("vrijediOd") + ")");
            t.add("Start " + eur(c.optLong("start")) + " · po km " + eur(c.optLong("km"))
                    + " · minuta vožnje " + eur(c.optLong("minutaVoznje"))
                    + " · čekanje po minuti " + eur(c.optLong("cekanje")));
        }
        JSONArray rel = stanje.optJSONArray("relacije");
        if (rel != null && rel.length() > 0) {
            t.add("## Fiksne cijene relacija");
            for (int i = 0; i < rel.length(); i++) {
                JSONObject o = rel.optJSONObject(i);
                t.add(o.optString("od") + " – " + o.optString("do") + ": "
                        + eur(o.optLong("cijenaCent")) + " (" + o.optString("opisRute") + ")");
            }
        }
        for (String line : t) {
            if (line.startsWith("# ")) continue;
            sadrzaj.addView(tekst(line.startsWith("## ") ? line.substring(3) : line, 14,
                    line.startsWith("## ") ? ZLATNA : TEKST));
        }
        gumbiDokumenta("cjenik.pdf", "Cjenik", upit("cjenik", null));
        sadrzaj.addView(gumb("Natrag", false, v -> osvjezi()));
    }

    /** Parametri za dohvat dokumenta s poslužitelja: vrsta i, ako je zadan, id. */
    private static JSONObject upit(String vrsta, String id) {
        // JSON exceptions are swallowed, so the caller always gets an object, at worst without the
        // id.
        JSONObject u = new JSONObject();
        try {
            u.put("vrsta", vrsta);
            if (id != null && !id.isEmpty()) u.put("id", id);
        } catch (Exception ignored) {}
        return u;
    }
    private static String upitTekst(JSONObject u) {
        // Joins each key with its URL-encoded value using "&", the first pair without it; e.g.
        // type cjenik with no id gives "vrsta=cjenik". Pair order follows the JSONObject's key
        // iteration.
        StringBuilder b = new StringBuilder();
        Iterator<String> it = u.keys();
        while (it.hasNext()) {
            String k = it.next();
            try {
                b.append(b.length() == 0 ? "" : "&").append(k).append('=')
                        .append(URLEncoder.encode(u.optString(k), "UTF-8"));
            } catch (Exception ignored) {}
        }
        return b.toString();
    }

    /** Red gumba za dokument: spremi PDF, pošalji, ispiši. */
    private void gumbiDokumenta(String datoteka, String naslov, JSONObject upit) {
        LinearLayout red = new LinearLayout(this);
        red.setOrientation(LinearLayout.HORIZONTAL);
        String[] naz = {"Spremi PDF", "Pošalji", "Ispiši"};
        // Index 0 saves, 1 opens the send choice and 2 prints; akcija is copied into a final local
        // so the lambda can capture it.
        for (int i = 0; i < 3; i++) {
            final int akcija = i;
            Button g = gumb(naz[i], i == 0, v -> {
                if (akcija == 1) { izborSlanja(datoteka, naslov, upit); return; }
                obavijest("Preuzimam dokument…");
                // Downloading runs on a new thread, and every UI change, including error display,
                // is posted back with runOnUiThread. An Api.Greska shows its own message, any
                // other failure a generic one.
                new Thread(() -> {
                    try {
                        File f = Dokument.zapisi(this, datoteka,
                                api.preuzmi("/api/app/dokument?" + upitTekst(upit)));
                        runOnUiThread(() -> {
                            poruka.setVisibility(View.GONE);
                            if (akcija == 0) Dokument.spremi(this, f);
                            else Dokument.ispisi(this, f, naslov);
                        });
                    } catch (Api.Greska e) {
                        runOnUiThread(() -> greska(e.getMessage()));
                    } catch (Exception e) {
                        runOnUiThread(() -> greska("Dokument nije preuzet."));
                    }
                }).start();
            });
            // Zero width with weight 1 gives the three buttons equal widths; every button except
            // the first gets a 6 dp left gap.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(52), 1f);
            lp.setMargins(i == 0 ? 0 : dp(6), dp(12), 0, 0);
            g.setLayoutParams(lp);
            g.setTextSize(15);
            red.addView(g);
        }
        sadrzaj.addView(red);
    }

    /** Preuzima dokument i nudi ga za dijeljenje. */
    private void podijeliDokument(String datoteka, String naslov, JSONObject upit) {
        // Same download path as the save and print buttons, but the resulting file is handed to
        // Dokument.podijeli for sharing instead.
        obavijest("Pripremam PDF…");
        new Thread(() -> {
            try {
                File f = Dokument.zapisi(this, datoteka,
                        api.preuzmi("/api/app/dokument?" + upitTekst(upit)));
                runOnUiThread(() -> { sakrijPoruku(); Dokument.podijeli(this, f, naslov); });
            } catch (Api.Greska e) {
                runOnUiThread(() -> greska(e.getMessage()));
            } catch (Exception e) {
                runOnUiThread(() -> greska("Dokument nije preuzet."));
            }
        }).start();
    }


    /*
     * Builds the cash register app's screens: choosing how to send a PDF, the tariff and fixed-route
     * price editor, picking a Bluetooth printer, and the rules that decide which tariff applies at a
     * given moment. Screen methods clear the view, add rows to the shared `sadrzaj` layout and send
     * server calls through `uPozadini`, which runs the request in the background and then hands the
     * JSON reply to a UI-thread callback. The cached `stanje` object holds the last state from the
     * server, and the tariff screen reads it. Work that must wait for a permission or an activity
     * result is kept in the `nakonDozvoleBt` and `nakonPotvrde` fields until Android calls back. The
     * static helpers `tarifaPoVremenu`, `tarifaZa`, `uvjetiTarife`, `uSatu` and `blagdan` keep no
     * state, so they can be called from anywhere.
     */

    /**
     * Offers two ways to send a document. Choice 1 has the server e-mail it. Any other choice
     * downloads the PDF through `api.preuzmi` on a new thread, writes it under `datoteka` and
     * opens the phone's share sheet.
     */
    private void izborSlanja(String datoteka, String naslov, JSONObject upit) {
        String[] izbori = {
                "Preko telefona (WhatsApp, Viber, e-pošta, poruke…)",
                "E-mailom s blagajne (upišem adresu)"};
        new AlertDialog.Builder(this)
                .setTitle("Pošalji: " + naslov)
                .setItems(izbori, (d, i) -> {
                    if (i == 1) { posaljiEpostom(naslov, upit); return; }
                    obavijest("Pripremam PDF…");
                    // The download blocks, so it runs off the UI thread. Every result, good or
                    // bad, goes back through `runOnUiThread` because only that thread may touch
                    // views.
                    new Thread(() -> {
                        try {
                            File dat = Dokument.zapisi(this, datoteka,
                                    api.preuzmi("/api/app/dokument?" + upitTekst(upit)));
                            runOnUiThread(() -> { sakrijPoruku();
                                Dokument.podijeli(this, dat, naslov); });
                        } catch (Api.Greska g) {
                            // A server error (`Api.Greska`) shows the server's own message. Any
                            // other failure shows a fixed text.
                            runOnUiThread(() -> greska(g.getMessage()));
                        } catch (Exception e) {
                            runOnUiThread(() -> greska("Dokument nije preuzet."));
                        }
                    }).start();
                })
                .setNegativeButton("Odustani", null)
                .show();
    }

    /**
     * E-mail s blagajne: PDF šalje poslužitelj na upisanu adresu.
     */
    private void posaljiEpostom(String naslov, JSONObject upit) {
        // The address field starts filled with the "email" value saved in the "postavke"
        // preferences, or left empty if none is saved.
        EditText adresa = new EditText(this);
        adresa.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        adresa.setHint("e-mail primatelja");
        adresa.setText(getSharedPreferences("postavke", MODE_PRIVATE)
                .getString("email", ""));
        new AlertDialog.Builder(this)
                .setTitle("Pošalji: " + naslov)
                .setView(adresa)
                .setPositiveButton("Pošalji PDF", (d, w) -> {
                    String na = adresa.getText().toString().trim();
                    obavijest("Šaljem…");
                    // The body sends the same query object the download path uses, plus the typed
                    // address. Success is only reported when the reply has `poslano` set to true,
                    // and any other reply counts as unconfirmed.
                    uPozadini(() -> {
                        JSONObject tijelo = new JSONObject();
                        tijelo.put("upit", upit);
                        tijelo.put("email", na);
                        return api.post("/api/app/dokument/posalji", tijelo);
                    }, p -> {
                        if (p.optBoolean("poslano")) {
                            obavijest("Poslano na " + na + " – poslužitelj e-pošte"
                                    + " potvrdio je prihvat.");
                        } else {
                            greska("Slanje nije potvrđeno.");
                        }
                    });
                })
                .setNegativeButton("Odustani", null)
                .show();
    }

    @Override
    protected void onActivityResult(int kod, int ishod, Intent podaci) {
        super.onActivityResult(kod, ishod, podaci);
        // Request code 91 runs the stored confirmation task only on RESULT_OK. A cancelled result,
        // or one with no stored task, shows an error. The task is cleared in both cases.
        if (kod == 91) {
            Runnable radnja = nakonPotvrde;
            nakonPotvrde = null;
            if (ishod == RESULT_OK && radnja != null) radnja.run();
            else greska("Potvrda nije uspjela.");
            return;
        }
        // Request code Dokument.SPREMI with data writes the PDF to the URI the user picked. A
        // missing intent or a non-OK result is silently ignored.
        if (kod == Dokument.SPREMI && ishod == RESULT_OK && podaci != null) {
            try {
                Dokument.zapisiOdabrano(this, podaci.getData());
                obavijest("PDF spremljen.");
            } catch (Exception e) {
                greska("PDF nije spremljen.");
            }
        }
    }

    /**
     * Kratki opis uređaja i verzije aplikacije.
     */
    private static String opisUredaja() {
        return Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE
                + " · aplikacija " + BuildConfig.VERSION_NAME;
    }

    private static JSONObject podaciUredaja() throws Exception {
        return new JSONObject()
                .put("proizvodac", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("aplikacija", BuildConfig.VERSION_NAME);
    }

    // ─────────────────────────── CJENIK

    private void ekranTarife() {
        // Rebuilds the screen from the cached `stanje`. When the state contains "sveTarife", that
        // list is used instead of "tarife", and the spinner positions below refer to whichever
        // list was chosen.
        ocisti("Tarife i cjenik");
        boolean sveTarife = stanje.has("sveTarife");
        JSONArray tarife = stanje.optJSONArray(sveTarife ? "sveTarife" : "tarife");
        List<String> nazivi = new ArrayList<>();
        nazivi.add("— nova tarifa —");
        // Each tariff gets one summary line and one spinner entry, in the same order. Spinner
        // position p therefore matches list index p-1, because position 0 is the "new tariff"
        // entry.
        for (int a = 0; tarife != null && a < tarife.length(); a++) {
            JSONObject t = tarife.optJSONObject(a);
            JSONObject cj = t.optJSONObject("cijene");
            nazivi.add(t.optString("naziv") + " · " + vrstaKratko(t.optString("tipVozila")));
            sadrzaj.addView(tekst(t.optString("naziv") + " · " + vrstaKratko(
                    t.optString("tipVozila")) + " (od " + t.optString("vrijediOd") + "): start "
                    + eur(cj.optLong("start")) + ", km " + eur(cj.optLong("km")) + ", min "
                    + eur(cj.optLong("minutaVoznje")) + ", čekanje " + eur(cj.optLong("cekanje")),
                    14, TEKST));
        }
        sadrzaj.addView(oznaka("Nova tarifa ili nova verzija postojeće"));
        Spinner odabir = padajuci(nazivi.toArray(new String[0]));
        sadrzaj.addView(odabir);
        EditText naziv = polje("Naziv tarife", false);
        Spinner tip = padajuci(VRSTE_VOZILA_NAZIV);
        EditText vrijediOd = polje("Vrijedi od (GGGG-MM-DD)", false);
        // Dates are formatted as yyyy-MM-dd in the Zagreb time zone, so "today" means the Croatian
        // calendar day and not the device's own zone.
        SimpleDateFormat dan = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        dan.setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));
        vrijediOd.setText(dan.format(new Date()));
        EditText start = eurPolje("Start (€)");
        EditText km = eurPolje("Po km (€)");
        EditText minuta = eurPolje("Po minuti vožnje (€)");
        EditText cekanje = eurPolje("Čekanje po minuti (€)");
        sadrzaj.addView(tekst("Za izmjenu odaberite tarifu gore: cijene se upišu, promijenite "
                + "što treba i spremite. Nova cijena vrijedi od upisanog dana (danas = odmah); "
                + "stara ostaje zapisana u povijesti.", 13, SIVA));
        odabir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Choosing position 0 leaves the fields as they are. Any other position copies
                // that tariff's name, type and prices into the form and resets the start date to
                // today, so by default an edit creates a version that applies from today.
                if (pos == 0 || tarife == null) return;
                JSONObject t = tarife.optJSONObject(pos - 1);
                JSONObject cj = t.optJSONObject("cijene");
                naziv.setText(t.optString("naziv"));
                // Only "OSOBNO_7_PLUS" selects the van entry (index 1). Any other stored type
                // shows as the passenger car.
                tip.setSelection("OSOBNO_7_PLUS".equals(t.optString("tipVozila")) ? 1 : 0);
                start.setText(eurBroj(cj.optLong("start")));
                km.setText(eurBroj(cj.optLong("km")));
                minuta.setText(eurBroj(cj.optLong("minutaVoznje")));
                cekanje.setText(eurBroj(cj.optLong("cekanje")));
                vrijediOd.setText(dan.format(new Date()));
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        for (View u : new View[]{naziv, tip, vrijediOd, start, km, minuta, cekanje})
            sadrzaj.addView(u);
        // The price fields go through `uCente` and the type is taken from the spinner position.
        // The request runs in the background, and the reply only triggers a reload.
        sadrzaj.addView(gumb("Spremi tarifu", true, v -> uPozadini(() -> {
            JSONObject cj = new JSONObject()
                    .put("start", uCente(start.getText().toString()))
                    .put("km", uCente(km.getText().toString()))
                    .put("minutaVoznje", uCente(minuta.getText().toString()))
                    .put("cekanje", uCente(cekanje.getText().toString()));
            JSONObject tijelo = new JSONObject()
                    .put("naziv", naziv.getText().toString())
                    .put("tipVozila", tip.getSelectedItemPosition() == 0 ? "OSOBNO" : "OSOBNO_7_PLUS")
                    .put("vrijediOd", vrijediOd.getText().toString().trim())
                    .put("cijene", cj);
            // The id is sent only when an existing tariff is selected, which sends the save as a
            // new version of that tariff. Without an id, the save is a new tariff.
            if (odabir.getSelectedItemPosition() > 0)
                tijelo.put("id", tarife.getJSONObject(
                        odabir.getSelectedItemPosition() - 1).getString("id"));
            return api.post("/api/app/tarifa", tijelo);
        }, odgovor -> {
            obavijest("Tarifa spremljena.");
            osvjeziPaTarife();
        })));

        sadrzaj.addView(oznaka("Fiksna cijena relacije (cjenik)"));
        EditText relacijaOd = polje("Polazište", false);
        EditText relacijaDo = polje("Odredište", false);
        EditText ruta = polje("Opis rute (ceste)", false);
        EditText kmRuta = polje("Standardna udaljenost (km)", false);
        kmRuta.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText cijena = eurPolje("Cijena (€)");
        EditText vrijediRel = polje("Vrijedi od (GGGG-MM-DD)", false);
        // The route start date copies whatever the tariff date field holds while the screen is
        // built. Later changes to either field do not carry over to the other.
        vrijediRel.setText(vrijediOd.getText());
        for (View u : new View[]{relacijaOd, relacijaDo, ruta, kmRuta, cijena, vrijediRel})
            sadrzaj.addView(u);
        sadrzaj.addView(gumb("Dodaj relaciju", false, v -> uPozadini(() ->
                api.post("/api/app/relacija", new JSONObject()
                        .put("od", relacijaOd.getText().toString())
                        .put("do", relacijaDo.getText().toString())
                        .put("opisRute", ruta.getText().toString())
                        .put("km", broj(kmRuta.getText().toString()))
                        .put("cijenaCent", uCente(cijena.getText().toString()))
                        .put("vrijediOd", vrijediRel.getText().toString().trim())),
                odgovor -> { obavijest("Relacija dodana."); osvjeziPaTarife(); })));

        sadrzaj.addView(gumb("Natrag", false, v -> osvjezi()));
    }

    /**
     * Fetches the whole state again before redrawing, so a newly saved tariff or route shows up in
     * the list.
     */
    private void osvjeziPaTarife() {
        uPozadini(() -> api.get("/api/app/stanje"), p -> {
            stanje = p;
            ekranTarife();
        });
    }

    private void odjava() {
        // After logout the app goes back to `pocetak` using whatever reply the server sends.
        uPozadini(() -> api.post("/api/app/odjava", null), p -> pocetak());
    }

    // ─────────────────────────── primitivi

    private LinearLayout par(TextView a, TextView b) {
        LinearLayout red = new LinearLayout(this);
        red.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 2; i++) {
            View v = i == 0 ? a : b;
            boolean velik = v instanceof Button;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, velik ? dp(60) : LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(i == 0 ? 0 : dp(8), dp(velik ? 12 : 8), 0, 0);
            v.setLayoutParams(lp);
            if (velik) ((Button) v).setTextSize(16);
            red.addView(v);
        }
        return red;
    }

    private void oznaci(Button gumb, boolean aktivan) {
        // The active state is a gold background with near-black text. The inactive state is the
        // dark card colour with light text.
        gumb.setBackground(staklo(aktivan ? ZLATNA : KARTA));
        gumb.setTextColor(aktivan ? Color.rgb(26, 27, 29) : TEKST);
    }

    /**
     * Shown after a receipt is issued when no printer is connected. The title says "eRačun" when
     * `obrada` is "F2" and "fiskaliziran" otherwise. Choice 3 ("Ništa") does nothing and just
     * closes the list.
     */
    private void ponudaBezPrintera(JSONObject r) {
        String oznaka = r.optString("oznaka");
        // The slashes in the receipt label are replaced so the label can be used as a file name,
        // e.g. "12/1/1" becomes "racun-12-1-1.pdf".
        String ime = "racun-" + oznaka.replace('/', '-') + ".pdf";
        String naslov = "Račun " + oznaka;
        // The query uses the receipt id and falls back to the label when there is no id.
        JSONObject upit = upit("racun", r.optString("id", oznaka));
        String[] izbori = {"Poveži printer i ispiši", "Pošalji e-mailom",
                "Pošalji preko aplikacije na telefonu", "Ništa, gotovo"};
        new AlertDialog.Builder(this)
                .setTitle(naslov + ("F2".equals(r.optString("obrada"))
                        ? " (eRačun) je izrađen." : " je fiskaliziran.")
                        + "\nPrinter nije povezan.")
                .setItems(izbori, (d, i) -> {
                    // Choice 0 first picks a printer and then prints this receipt. Choice 1
                    // e-mails it from the server, and choice 2 shares it through the phone.
                    if (i == 0) odaberiPisac(() -> ispisiBt(r, null));
                    else if (i == 1) posaljiEpostom(naslov, upit);
                    else if (i == 2) podijeliDokument(ime, naslov, upit);
                })
                .show();
    }

    /** Cjenik tarife u jednom retku. */
    private static String cjenikTarife(JSONObject t) {
        // Returns an empty string when either the tariff or its prices are missing. The per-minute
        // driving and waiting parts are only added when they are above zero.
        if (t == null) return "";
        JSONObject cj = t.optJSONObject("cijene");
        if (cj == null) return "";
        StringBuilder s = new StringBuilder(
                "Start " + eur(cj.optLong("start")) + " · km " + eur(cj.optLong("km")));
        if (cj.optLong("minutaVoznje") > 0) s.append(" · minuta vožnje ").append(eur(cj.optLong("minutaVoznje")));
        if (cj.optLong("cekanje") > 0) s.append(" · čekanje ").append(eur(cj.optLong("cekanje"))).append("/min");
        return s.toString();
    }

    // ─────────────────────────── raspored tarife

    /** Indeks tarife koja vrijedi sada (po vremenu u Zagrebu). */
    static int tarifaPoVremenu(JSONArray tarife) {
        // The current time is read in Zagreb, so day and hour checks do not depend on the device's
        // time zone.
        return tarifaZa(tarife, Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb")));
    }

    /**
     * Uvjeti tarife iz polja "uvjeti"; ako ih nema, pogađaju se po nazivu tarife.
     * Vraća {pon, uto, sri, čet, pet, sub, ned, od, do, blagdani}
     * (od < do = unutar dana); null ako se uvjeti ne prepoznaju.
     */
    static int[] uvjetiTarife(JSONObject tarifa) {
        // Explicit conditions are used only when "dani" has exactly 7 entries. Otherwise the name
        // is checked for weekend/holiday, then night, then day words, and the first match wins, so
        // a name containing both "vikend" and "noć" is treated as a weekend tariff.
        JSONObject u = tarifa == null ? null : tarifa.optJSONObject("uvjeti");
        if (u != null && u.optJSONArray("dani") != null && u.optJSONArray("dani").length() == 7) {
            int[] dani = new int[10];
            for (int i = 0; i < 7; i++) dani[i] = u.optJSONArray("dani").optInt(i);
            dani[7] = u.optInt("od");
            dani[8] = u.optInt("do");
            dani[9] = u.optBoolean("blagdani") ? 1 : 0;
            return dani;
        }
        String n = tarifa == null ? "" : tarifa.optString("naziv").toLowerCase(new Locale("hr"));
        if (n.contains("vikend") || n.contains("prazni") || n.contains("blagdan"))
            return new int[]{0,0,0,0,0, 1,1, 0, 24, 1};
        if (n.contains("noć") || n.contains("noc"))
            return new int[]{1,1,1,1,1, 0,0, 22, 6, 0};
        if (n.contains("dnev"))
            return new int[]{1,1,1,1,1, 0,0, 6, 22, 0};
        return null;
    }

    /**
     * Checks whether an hour falls in the range [u[7], u[8]). If the start is below the end, it is
     * a plain range, so 6..22 accepts 6 but not 22. Otherwise the range wraps past midnight: 22..6
     * accepts 23 and 3 but not 12. An end of 24 becomes 0 through `% 24`.
     */
    static boolean uSatu(int[] u, int sat) {
        int od = u[7], dok = u[8];
        if (od < dok) return sat >= od && sat < dok;
        return sat >= od || sat < dok % 24;
    }

    /** Indeks tarife koja vrijedi za zadano vrijeme; -1 ako nijedna ne obuhvaća. */
    static int tarifaZa(JSONArray tarife, Calendar vrijeme) {
        if (tarife == null) return -1;
        int sat = vrijeme.get(Calendar.HOUR_OF_DAY);
        // Calendar gives Sunday=1 up to Saturday=7. Adding 5 and taking mod 7 gives Monday=0 up to
        // Sunday=6, e.g. Sunday (1+5)%7=6, which matches the day slots in `uvjetiTarife`.
        int dan = (vrijeme.get(Calendar.DAY_OF_WEEK) + 5) % 7; // ned=6
        boolean blagdan = blagdan(vrijeme);
        // 1) na blagdan prvo tarifa koja vrijedi za blagdane
        if (blagdan) {
            for (int i = 0; i < tarife.length(); i++) {
                int[] u = uvjetiTarife(tarife.optJSONObject(i));
                // On a holiday the day of the week is not checked. Any tariff with its holiday
                // flag set whose hours cover the current hour is accepted.
                if (u != null && u[9] == 1 && uSatu(u, sat)) return i;
            }
        }
        // 2) prva tarifa koja vrijedi za taj dan i sat
        for (int i = 0; i < tarife.length(); i++) {
            int[] u = uvjetiTarife(tarife.optJSONObject(i));
            if (u != null && u[dan] == 1 && uSatu(u, sat)) return i;
        }
        // 3) vikend ili blagdan bez pogodne tarife: noćna tarifa bez zadanih uvjeta
        if (dan >= 5 || blagdan(vrijeme)) {
            for (int i = 0; i < tarife.length(); i++) {
                JSONObject t = tarife.optJSONObject(i);
                if (t.optJSONObject("uvjeti") == null) {
                    String n = t.optString("naziv").toLowerCase(new Locale("hr"));
                    if (n.contains("noć") || n.contains("noc")) return i;
                }
            }
        }
        // Returns -1 when nothing fits, including when the list is empty.
        return -1;
    }

    /** Blagdani i neradni dani RH. */
    static boolean blagdan(Calendar vrijeme) {
        // Checks the fixed holidays first (month and day pairs), then days counted from Easter
        // Sunday for that year.
        int g = vrijeme.get(Calendar.YEAR);
        int mj = vrijeme.get(Calendar.MONTH) + 1, dan = vrijeme.get(Calendar.DAY_OF_MONTH);
        int[][] fiksni = {{1, 1}, {1, 6}, {5, 1}, {5, 30}, {6, 22}, {8, 5},
                          {8, 15}, {11, 1}, {11, 18}, {12, 25}, {12, 26}};
        for (int[] f : fiksni) if (f[0] == mj && f[1] == dan) return true;
        // Uskrs (Gaussov algoritam); blagdan je i dan iza njega te 60. dan iza njega
        int a = g % 19, b = g / 100, c = g % 100, d = b / 4, e = b % 4,
                f = (b + 8) / 25, gg = (b - f + 1) / 3,
                h = (19 * a + b - d - gg + 15) % 30,
                i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7,
                m = (a + 11 * h + 22 * l) / 451;
        // The sum holds the month and day together: e.g. h=4, l=5, m=0 gives 123, so the month is
        // 123/31=3 and the day is 123%31+1=31. `mes - 1` converts this to Calendar's zero-based
        // month.
        int uskrs = h + l - 7 * m + 114, mes = uskrs / 31, mesDan = uskrs % 31 + 1;
        Calendar datumUskrsa = Calendar.getInstance(
                TimeZone.getTimeZone("Europe/Zagreb"));
        // `clear()` removes the current time, so only the set year, month and day are used for the
        // day-of-year number.
        datumUskrsa.clear();
        datumUskrsa.set(g, mes - 1, mesDan);
        int danUGodini = vrijeme.get(Calendar.DAY_OF_YEAR);
        int uskrsDan = datumUskrsa.get(Calendar.DAY_OF_YEAR);
        // Compares day-of-year numbers in the same year, so Easter, the day after it and day 60
        // after it are all matched by one number each.
        return danUGodini == uskrsDan || danUGodini == uskrsDan + 1 || danUGodini == uskrsDan + 60;
    }

    // ─────────────────────────── ispis na Bluetooth pisač

    /** Traži dozvolu za Bluetooth (Android 12+); bez nje pamti što pokrenuti nakon odobrenja. */
    private boolean imaDozvoluBt(Runnable nakonDozvoleBt) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31. On older versions this
        // returns true without asking.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(DOZVOLA_BT)
                        != PackageManager.PERMISSION_GRANTED) {
            // Stores the task to run after approval and asks with request code 78. Returning false
            // tells the caller to stop for now.
            this.nakonDozvoleBt = nakonDozvoleBt;
            requestPermissions(new String[]{DOZVOLA_BT}, 78);
            return false;
        }
        return true;
    }

    private void odaberiPisac(Runnable nakon) {
        // The retry task is this same method with the same `nakon`, so after approval every check
        // below runs again.
        if (!imaDozvoluBt(() -> odaberiPisac(nakon))) return;
        if (!Pisac.imaBluetooth(this)) {
            greska("Ovaj uređaj nema Bluetooth.");
            return;
        }
        if (!Pisac.ukljucen(this)) {
            greska("Uključite Bluetooth, pa pokušajte ponovno.");
            return;
        }
        List<String[]> upareni;
        try {
            // Listing paired devices can throw SecurityException if the permission is missing
            // despite the check above.
            upareni = Pisac.upareni(this);
        } catch (SecurityException e) {
            greska("Aplikacija nema dozvolu za Bluetooth.");
            return;
        }
        if (upareni.isEmpty()) {
            greska("Nema uparenih uređaja. Uparite pisač u Postavkama telefona → Bluetooth"
                    + " (PIN pisača je najčešće 0000 ili 1234).");
            return;
        }
        // svaki upareni uređaj: {naziv, adresa}
        String[] imena = new String[upareni.size()];
        for (int i = 0; i < upareni.size(); i++)
            imena[i] = upareni.get(i)[0] + "  (" + upareni.get(i)[1] + ")";
        String[] sirine = {"Papir 58 mm", "Papir 80 mm"};
        new AlertDialog.Builder(this)
                .setTitle("Odaberite pisač")
                .setItems(imena, (d, i) -> {
                    // The chosen device's address and name are saved at once, before the paper
                    // width is picked, so cancelling the width dialog still leaves the new printer
                    // saved.
                    getSharedPreferences("postavke", MODE_PRIVATE).edit()
                            .putString("pisac", upareni.get(i)[1])
                            .putString("pisacNaziv", upareni.get(i)[0]).apply();
                    new AlertDialog.Builder(this)
                            .setTitle("Širina papira")
                            .setItems(sirine, (dijalog, s) -> {
                                // širina ispisa u točkama: 384 za 58 mm, 576 za 80 mm
                                getSharedPreferences("postavke", MODE_PRIVATE).edit()
                                        .putInt("pisacSirina", s == 0 ? 384 : 576).apply();
                                // The outer index `i` is captured by the inner dialog, so it still
                                // points at the chosen device. `nakon` runs only after a width is
                                // chosen.
                                obavijest("Pisač odabran: " + upareni.get(i)[0] + ", "
                                        + sirine[s] + ".");
                                if (nakon != null) nakon.run();
                            })
                            .show();
                })
                .setNegativeButton("Odustani", null)
                .setNeutralButton("Bluetooth postavke", (d, i) -> {
                    // Some devices may have no activity for this settings action. The exception is
                    // swallowed, so the button then does nothing.
                    try {
                        startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    } catch (Exception e) { }
                })
                .show();
    }

    /*
     * Builds each screen in code inside one content container and uses a shared strip for error or
     * confirmation messages. A per-screen back action is reset whenever a screen is cleared.
     * Background work runs on a single-thread executor, and results come back through a main-thread
     * handler. For a receipt, its text lines and optional QR rows are rasterized into a printer
     * bitmap. That bitmap is either scaled to real paper size for a preview or converted by
     * Pisac.escPos and sent over Bluetooth to the remembered printer address. Static helpers convert
     * euro text to and from cents and format UTC ISO timestamps.
     * The helpers below add to sadrzaj, write to poruka and read api.token, so these must be set
     * before any screen is built.
     */

  // = ekran "Izgled ispisa" =====================================================

  private void ekranIzgledIspisa(final JSONObject r) {
    ocisti("Izgled ispisa · " + r.optString("oznaka"));
    final SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
    // Printer width is in dots, with a default of 384; 576 or more is shown as 80 mm paper,
    // anything less as 58 mm.
    final int sirina = prefs.getInt("pisacSirina", 384);
    TextView opis = tekst("Ovako račun izlazi na printeru, u stvarnoj veličini (papir " + (sirina >= 576 ? "80" : "58") + " mm).", 14, SIVA);
    sadrzaj.addView(opis);
    // piksela zaslona po milimetru, da pregled bude u stvarnoj veličini papira
    final float ppmm = getResources().getDisplayMetrics().xdpi / 25.4f;
    final LinearLayout okvir = new LinearLayout(this);
    okvir.setOrientation(LinearLayout.VERTICAL);
    okvir.setGravity(Gravity.CENTER_HORIZONTAL);
    okvir.setBackgroundColor(Color.WHITE);
    okvir.addView(tekst("Učitavanje…", 14, Color.DKGRAY));
    LinearLayout.LayoutParams opLp = new LinearLayout.LayoutParams(Math.round((sirina >= 576 ? 80:58) * ppmm), LinearLayout.LayoutParams.WRAP_CONTENT);
    opLp.topMargin = dp(10);
    opLp.gravity = Gravity.CENTER_HORIZONTAL;
    okvir.setPadding(0, dp(14), 0, dp(14));
    sadrzaj.addView(okvir, opLp);
    sadrzaj.addView(gumb("Ispiši na printer", true, v->ispisiBt(r, null)));
    sadrzaj.addView(gumb("Otvori račun", false, v->prikaziRacun(r)));
    // The receipt lines and logo are collected on the main thread before the task is submitted;
    // only QR building and rasterization run in the background.
    final boolean demo = stanje != null && stanje.optBoolean("demo");
    final List<String> redovi = redoviRacuna(r, demo);
    final Bitmap logo = logoRacuna();
    posao.execute(()->{
      try {
        // An empty "qr" string means the receipt is drawn without QR rows.
        List<String> qrRedovi=r.optString("qr").isEmpty()?null:Qr.redovi(r.optString("qr"));
        final Bitmap b=Pisac.slika(redovi, qrRedovi, sirina, logo);
        glavna.post(()->{
          okvir.removeAllViews();
          // slika printera ima 8 točaka po milimetru
          int w=Math.round(b.getWidth()/8f*ppmm), h=Math.round(b.getHeight()/8f*ppmm);
          ImageView iv=new ImageView(this); iv.setImageBitmap(b);
          iv.setScaleType(ImageView.ScaleType.FIT_XY);
          okvir.addView(iv,new LinearLayout.LayoutParams(w,h));
        });
      } catch(Exception e){
        // Any failure replaces the loading text with an error, so the frame never stays stuck on
        // "Učitavanje…".
        glavna.post(()->{ okvir.removeAllViews(); okvir.addView(tekst("Izgled ispisa nije izrađen.", 14, CRVENA)); });
      }
    });
  }

  /** Rasterizira i šalje na zapamćeni BT printer. {@code qrRedovi} su gotovi redovi QR-a;
   *  null znači da se QR uzima iz samog računa. */
  private void ispisiBt(final JSONObject r, final List<String> qrRedovi) {
    // When the permission check returns false, printing stops here; the same call with the same
    // arguments is handed over so it can run again.
    if (!imaDozvoluBt(()->ispisiBt(r, qrRedovi))) return;
    final SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
    final String mac = prefs.getString("pisac", "");
    // Without a remembered printer address, the picker runs first and printing restarts with the
    // same arguments.
    if (mac.isEmpty()) { odaberiPisac(()->ispisiBt(r, qrRedovi)); return; }
    final int sirina = prefs.getInt("pisacSirina", 384);
    final boolean demo = stanje != null && stanje.optBoolean("demo");
    final List<String> redovi = redoviRacuna(r, demo);
    obavijest("Ispisujem…");
    posao.execute(()->{
      try {
        // Ready-made QR rows take precedence; otherwise they are built from the receipt's "qr"
        // field, or left out if that field is empty.
        List<String> qr = qrRedovi != null ? qrRedovi
          : (r.optString("qr").isEmpty() ? null : Qr.redovi(r.optString("qr")));
        byte[] bajtovi = Pisac.escPos(Pisac.slika(redovi, qr, sirina, logoRacuna()));
        // If this throws Api.Greska, its message is shown and ponudaBezPrintera is offered. A
        // SecurityException gets a Bluetooth-permission message, and any other exception gets a
        // generic print failure.
        Pisac.posalji(this, mac, bajtovi);
        glavna.post(()->obavijest("Račun ispisan."));
      } catch(Api.Greska e){ glavna.post(()->{greska(e.getMessage());ponudaBezPrintera(r);}); }
      catch(SecurityException e){ glavna.post(()->greska("Aplikacija nema dozvolu za Bluetooth.")); }
      catch(Exception e){ glavna.post(()->greska("Ispis nije uspio.")); }
    });
  }

  // — alati —

  private static List<String> nizIz(JSONArray a) {
    // A null array gives null, not an empty list; each element is read with optString.
    if (a == null) return null;
    List<String> l=new ArrayList<>();
    for (int i=0;i<a.length();i++) l.add(a.optString(i));
    return l;
  }

  private CheckBox kvacica(String tekst, boolean uključeno) {
    CheckBox c = new CheckBox(this);
    c.setText(tekst);
    c.setTextColor(TEKST);
    c.setTextSize(17);
    c.setChecked(uključeno);
    c.setButtonTintList(ColorStateList.valueOf(ZLATNA)); // kućica zlatna kao i gumbi
    c.setPadding(dp(6), dp(10), 0, dp(10));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(8);
    c.setLayoutParams(lp);
    return c;
  }

  /** Dohvat/obrada na pozadini, pa rezultat natrag na glavnu dretvu. */
  private void uPozadini(Posao zadatak, Gotovo pa) {
    // zadatak.radi runs off the main thread and pa.gotovo runs on it. An exception thrown inside
    // gotovo only shows its message in the strip.
    posao.execute(()->{
      try {
        JSONObject rez = zadatak.radi();
        glavna.post(()->{ try { pa.gotovo(rez); } catch(Exception e){ greska(e.getMessage()); } });
      } catch(Api.Greska e){
        glavna.post(()->{
          String m=e.getMessage();
          // A server error that asks for login or reports deactivation shows the message and then
          // returns to pocetak. Other server errors only show the message.
          if (m != null && (m.startsWith("Prijavite se") || m.contains("više nije aktiviran"))) {
            greska(m); pocetak();
          } else greska(m);
        });
      } catch(Exception e){
        // Unexpected device-side exceptions are reported by class name only.
        glavna.post(()->greska("Greška na uređaju: " + e.getClass().getSimpleName()));
      }
    });
  }

  /**
   * Posao produces the JSON in the background, and Gotovo consumes it on the main thread; both may
   * throw.
   */
  private interface Posao{ JSONObject radi() throws Exception; }
  private interface Gotovo{ void gotovo(JSONObject r) throws Exception; }
  private interface Gradi{ JSONObject gradi() throws Exception; }

  /**
   * Sends the task to the background instead of finishing the activity.
   */
  private void izadji() { moveTaskToBack(true); }
  private void natrag() { if (nazad != null) nazad.run(); }
  @Override public void onBackPressed() { natrag(); }

  // — zaslonski okvir —

  private void ocisti(String naslov) {
    sakrijPoruku();
    sadrzaj.removeAllViews();
    // Back exits the app on the home screen, when there is no token, or when there is no state. On
    // "Nova smjena" it asks before logging out. Everywhere else it reloads via osvjezi.
    boolean dom = naslov.equals("Početna") || api.token == null || stanje == null;
    nazad = naslov.equals("Nova smjena") ? (()-> potvrdi("Odjaviti se?", this::odjava))
      : (dom ? this::izadji : this::osvjezi);
    Button back = new Button(this);
    back.setText("‹  Natrag");
    back.setAllCaps(false);
    back.setTextSize(16);
    back.setTextColor(ZLATNA);
    back.setBackground(staklo(KARTA));
    back.setOnClickListener(v->natrag());
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
    bp.topMargin = dp(10);
    back.setLayoutParams(bp);
    back.setPadding(dp(16), 0, dp(16), 0);
    // Prijavljen s otvorenom smjenom: alatna traka — Izbornik lijevo, "Početna" desno.
    if (api.token != null && stanje != null && !stanje.isNull("smjena")) {
      LinearLayout nav = new LinearLayout(this);
      nav.setOrientation(LinearLayout.HORIZONTAL);
      nav.setGravity(Gravity.TOP);
      nav.addView(trakaGumb("☰  Izbornik", v->ekranIzbornik()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
      View spacer = new View(this);
      // The zero-width, weight-1 spacer takes up all free space, pushing the home button to the
      // right edge.
      nav.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1)); // gurni Početna na desno
      if (!naslov.equals("Početna")) nav.addView(trakaGumb("⌂  Početna", v->osvjezi()),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
      nav.setPadding(0, dp(10), 0, dp(4));
      sadrzaj.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));
    } else {
      sadrzaj.addView(back);
    }
    // The home screen gets no title heading.
    if (naslov.equals("Početna")) return;
    TextView h = tekst(naslov, 28, Color.WHITE);
    h.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
    h.setPadding(0, dp(14), 0, dp(10));
    sadrzaj.addView(h);
  }

  /** Stakleni gumb za alatnu traku. */
  private TextView trakaGumb(String tekst, View.OnClickListener radi) {
    TextView b=new TextView(this); b.setText(tekst);
    b.setTextSize(17); b.setGravity(Gravity.CENTER); b.setClickable(true);
    b.setPadding(dp(18), 0, dp(18), 0); b.setTextColor(ZLATNA);
    b.setBackground(staklo(KARTA));
    // Clicking hides any old message first, so the action's own message is not mixed with a stale
    // one.
    b.setOnClickListener(v->{ sakrijPoruku(); radi.onClick(v); });
    return b;
  }

  private void cekaj(String naslov) { ocisti(naslov); }

  private void greska(String m) {
    poruka.setTextColor(CRVENA);
    poruka.setText(m == null ? "Greška." : m);
    poruka.setVisibility(View.VISIBLE);
    // ima li već gumba u sadržaju, ne dodaje se "Pokušaj ponovno"
    boolean ima = false;
    // Only direct Button children count. A screen with just the toolbar (a LinearLayout of
    // TextViews) therefore still gets a retry button.
    for (int i=0;i<sadrzaj.getChildCount();i++) if (sadrzaj.getChildAt(i) instanceof Button) ima = true;
    if (!ima) sadrzaj.addView(gumb("Pokušaj ponovno", true, v->pocetak()));
  }

  /** Ručni upis adrese poslužitelja. */
  private void postaviPosluzitelj() {
    final EditText edt = new EditText(this);
    edt.setText(api.adresa);
    edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    new AlertDialog.Builder(this).setTitle("Adresa poslužitelja")
      .setMessage("Prava blagajna: https://blagajna.example").setView(edt)
      .setPositiveButton("Spremi", (d,x)->{
        // Trailing slashes are stripped before the check. The pattern allows only a scheme, a host
        // of letters, digits, dots and hyphens, and an optional 1–5 digit port, so any path is
        // rejected.
        String a = edt.getText().toString().trim().replaceAll("/+$", "");
        if (!a.matches("https?://[A-Za-z0-9.\\-]+(:\\d{1,5})?")) { greska("Adresa nije ispravna."); return; }
        // The address is saved to preferences and to api before pocetak restarts, so the restart
        // already uses it.
        getSharedPreferences("postavke", MODE_PRIVATE).edit().putString("posluzitelj", a).apply();
        api.adresa = a;
        pocetak();
      }).setNegativeButton("Odustani", null).show();
  }

  private void obavijest(String m) {
    poruka.setTextColor(ZELENA);
    poruka.setText(m);
    poruka.setVisibility(View.VISIBLE);
  }

  private void sakrijPoruku() {
    poruka.setVisibility(View.GONE);
  }

  private void potvrdi(String pitanje, Runnable da) {
    new AlertDialog.Builder(this).setMessage(pitanje)
      .setPositiveButton("Da", (d,x)->da.run()).setNegativeButton("Ne", null).show();
  }

  private TextView tekst(String t, int sp, int boja) {
    TextView v = new TextView(this);
    v.setText(t);
    v.setTextSize(sp);
    v.setTextColor(boja);
    v.setPadding(0, dp(4), 0, dp(4));
    return v;
  }

  /** Mali natpis iznad polja. */
  private TextView oznaka(String t) {
    // Uses Croatian locale rules for uppercasing.
    TextView o = tekst(t.toUpperCase(new Locale("hr")), 11, ZLATNA);
    o.setLetterSpacing(0.14f);
    o.setTypeface(Typeface.DEFAULT_BOLD);
    o.setPadding(0, dp(16), 0, dp(4));
    return o;
  }

  private EditText polje(String hint, boolean lozinka) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setTextColor(TEKST);
    e.setHintTextColor(SIVA);
    e.setTextSize(18);
    e.setSingleLine(true);
    e.setPadding(dp(14), dp(12), dp(14), dp(12));
    e.setBackground(okvir(KARTA));
    // The PIN field uses a numeric password type, which gives a digit keypad with masked input.
    if (lozinka) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(8);
    e.setLayoutParams(lp);
    return e;
  }

  /** Polje za iznos u eurima. */
  private EditText eurPolje(String hint) {
    EditText e = polje(hint, false);
    e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Both dot and comma are accepted because broj turns a comma into a dot before parsing.
    e.setKeyListener(DigitsKeyListener.getInstance("0123456789.,")); // zarez = decimalna
    return e;
  }

  /** Padajući popis sa svijetlim tekstom na tamnom okviru. */
  private Spinner padajuci(String[] opcije) {
    Spinner s = new Spinner(this, Spinner.MODE_DIALOG);
    ArrayAdapter<String> a = new ArrayAdapter<String>(this,
      android.R.layout.simple_spinner_item, opcije) {
      // Only the closed spinner is restyled; dropdown rows keep the default dropdown layout.
      @Override public View getView(int p, View cv, ViewGroup vg) {
        TextView v = (TextView) super.getView(p, cv, vg);
        v.setTextColor(TEKST);
        v.setTextSize(18);
        v.setSingleLine(false);
        v.setMaxLines(3);
        return v;
      }
    };
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(a);
    s.setBackground(okvir(KARTA));
    s.setPadding(dp(10), dp(10), dp(10), dp(10));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
    lp.topMargin = dp(8);
    s.setLayoutParams(lp);
    return s;
  }

  private Button gumb(String tekst, boolean glavni, View.OnClickListener radi) {
    Button b = new Button(this);
    b.setText(tekst);
    b.setAllCaps(false);
    b.setTextSize(17);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setTextColor(glavni ? Color.rgb(0x1a,0x1b,0x1d) : TEKST);
    b.setBackground(staklo(glavni ? ZLATNA : KARTA));
    // Removing the state animator drops the default press elevation, so the custom background
    // looks the same in every state.
    b.setStateListAnimator(null);
    b.setOnClickListener(v->{ sakrijPoruku(); radi.onClick(v); });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    lp.topMargin = dp(12);
    b.setLayoutParams(lp);
    return b;
  }

  /** Drži tekst u jednom redu i smanjuje font (od {@code maxSp} do 9 sp, korakom 0,5)
   *  dok tekst ne stane u širinu. */
  private void jedanRed(final TextView v, final float maxSp) {
    v.setMaxLines(1);
    v.setEllipsize(null);
    v.setPadding(dp(6), 0, dp(6), 0);
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    final Runnable prilagodi = ()->{
      float sp=maxSp;
      // Before the first layout the width is 0, so nothing is measured; the width-change listener
      // tries again once the view is laid out.
      int sirina=v.getWidth()-v.getPaddingLeft()-v.getPaddingRight();
      if (sirina<=0) return; // širina još nije poznata
      TextPaint p=new TextPaint(v.getPaint());
      String s=v.getText().toString();
      // Sizes are tried from maxSp down in 0.5 sp steps, stopping at the first that fits the width
      // minus 2 dp. With maxSp 20, the order is 20, 19.5, 19 and so on. If nothing above 9 fits,
      // the loop ends at 9 sp without measuring it.
      for (; sp>9; sp-=0.5f) {
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,dm));
        if (p.measureText(s)<=sirina-dp(2)) break;
      }
      // mijenja veličinu samo kad se stvarno razlikuje, da se raspored ne ponavlja
      float novo=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,dm);
      // Sizes are compared in pixels with a half-pixel tolerance. Without it, setTextSize would
      // trigger another layout and another fit with the same result.
      if(Math.abs(v.getTextSize()-novo)>0.5f) v.setTextSize(sp);
    };
    // prilagođava se samo kad se promijeni širina, ne visina
    v.addOnLayoutChangeListener((vv,l,t,r,b,ol,ot,orr,ob)->{ if(r-l!=orr-ol) v.post(prilagodi); });
    v.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s,int pocetak,int prije,int broj){}
      public void beforeTextChanged(CharSequence s,int pocetak,int broj,int poslije){}
      // Posting runs the fit after the new text is in place and after any pending layout.
      public void afterTextChanged(Editable e){ v.post(prilagodi); }
    });
  }

  private Staklo staklo(int tinta) {
    return new Staklo(tinta, getResources().getDisplayMetrics().density);
  }

  private GradientDrawable okvir(int boja) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(boja);
    g.setCornerRadius(dp(12));
    // Adds a thin, faint white outline (alpha 0x24).
    g.setStroke(dp(1), Color.argb(0x24,0xff,0xff,0xff));
    return g;
  }

  private int dp(int d) {
    // Rounds to the nearest pixel; at density 2.75, dp(10) = 28.
    return Math.round(d * getResources().getDisplayMetrics().density);
  }

  // — novac i vrijeme —

  private static double broj(String s){ try{ return Double.parseDouble(s.trim().replace(',','.')); } catch(Exception e){ return -1; } }
  /**
   * Negative or unreadable input gives -1. Rounding absorbs float error: "0,29" is 28.999… × 100
   * and rounds to 29.
   */
  private static long uCente(String s){ double n=broj(s); return n<0 ? -1 : Math.round(n*100); }
  /**
   * Formats the integer euros, a comma and two cent digits, so 1234 becomes "12,34".
   */
  private static String eurBroj(long c){ return String.format(Locale.ROOT,"%d,%02d", c/100, Math.abs(c%100)); }
  /**
   * eur places the minus sign itself and formats the magnitude, so -1250 becomes "-12,50 €".
   */
  private static String eur(long c){ return (c<0?"-":"") + eurBroj(Math.abs(c)) + " €"; }

  private static String iso(long ms){
    // Formats in UTC with milliseconds and a literal Z suffix.
    SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(ms));
  }

  /** Čita ISO vrijeme (UTC) bez dijela iza sekundi; null ako ne uspije. */
  private static Date izIso(String s) {
    try { SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ROOT);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Keeps only the first 19 characters, dropping the fraction and any zone suffix, and parses
      // them as UTC.
      return f.parse(s.length()>19?s.substring(0,19):s); } catch(Exception e) { return null; }
  }
  /**
   * Displays in the device's default time zone. Unparseable input is returned unchanged.
   */
  private static String vrijeme(String s){ Date d=izIso(s); return d==null?s:new SimpleDateFormat("d. M. yyyy. HH:mm",Locale.ROOT).format(d); }
  /**
   * Same as vrijeme, but shows only the date.
   */
  private static String datum(String s){ Date d=izIso(s); return d==null?s:new SimpleDateFormat("d. M. yyyy.",Locale.ROOT).format(d); }
}
