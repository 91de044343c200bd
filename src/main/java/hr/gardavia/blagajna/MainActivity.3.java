/*
 * Builds the cashier app's screens in code by clearing a shared content layout and adding labels,
 * fields and buttons for each screen. The server state fetched in osvjezi is kept in stanje, and
 * most screens read it to decide what to show. osvjezi first uploads receipts issued without
 * internet, then fetches fresh state and prepares offline work. It then routes to the
 * shift-opening screen, the home screen or the receipt screen. When the server cannot be reached,
 * a copy of the last known state marked bezVeze is used, but only if a shift was already open and
 * offline work was prepared. Actions that change data post to the server through u_pozadini and
 * then refresh state before redrawing.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final int ZLATNA = 0xFFE8D58F;
    private static final int TEKST = 0xFFEEF0F2;
    private static final int SIVA = 0xFFA9AFB6;
    private static final int CRVENA = 0xFFFF8F8F;

    /* Vrste vozila i njihovi nazivi za prikaz, istim redom. */
    static final String[] VRSTE_VOZILA = {"OSOBNO", "OSOBNO_7_PLUS"};
    /**
     * Must stay index-aligned with VRSTE_VOZILA: a spinner built from these labels returns a
     * position that is used directly as an index into VRSTE_VOZILA.
     */
    static final String[] VRSTE_VOZILA_NAZIV = {
            "Osobni automobil (do 6 sjedala uz vozača, do 6+1)",
            "Kombi (7 ili 8 sjedala uz vozača, najviše 8+1)"};

    private Api api;
    /**
     * When non-null, osvjezi goes to the receipt screen instead of the home screen, provided a
     * shift is open.
     */
    private JSONObject izTaksimetra;
    private JSONObject stanje;   // zadnje dohvaćeno stanje s poslužitelja
    /**
     * Holds the action to run after the device-lock confirmation started in potvrdiVlasnika; it is
     * set just before that confirmation screen is launched.
     */
    private Runnable nakonPotvrde;
    /**
     * One-shot flag: osvjezi clears it when it routes to the receipt screen, so later refreshes go
     * back to the home screen.
     */
    private boolean naRacun = false;
    /**
     * Container that ocisti resets and every screen method fills; views added before ocisti is
     * called would be wiped.
     */
    private LinearLayout sadrzaj;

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
                .setPositiveButton("Spremi", (d, w) -> u_pozadini(
                        () -> api.post("/api/app/vozilo", new JSONObject()
                                .put("registracija", reg.getText().toString())
                                .put("tip", VRSTE_VOZILA[tip.getSelectedItemPosition()])),
                        ok -> u_pozadini(() -> api.get("/api/app/stanje"), s -> {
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
        // The wait indicator is shown at once on the UI thread; the block passed to u_pozadini
        // does the network work.
        cekaj("Učitavanje…");
        u_pozadini(() -> {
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
            Otisak.procitaj(this, "Rad bez interneta", token -> nakon.run(), this::greska);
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
            u_pozadini(() -> api.post("/api/app/smjena/otvori", new JSONObject()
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
                    u_pozadini(() -> api.post("/api/app/smjena/otvori",
                            new JSONObject().put("pin", tajna).put("minimumCent", iznos)
                                    .put("registracija", reg)), x -> osvjezi());
                }, this::greska);
            }));
        }
        sadrzaj.addView(gumb("Postavke", false, v -> ekranPostavke()));
        sadrzaj.addView(gumb("Odjava", false, v -> odjava()));
    }

}
