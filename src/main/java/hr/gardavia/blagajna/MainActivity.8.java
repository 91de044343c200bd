/*
 * Builds the cash register app's screens: choosing how to send a PDF, the tariff and fixed-route
 * price editor, picking a Bluetooth printer, and the rules that decide which tariff applies at a
 * given moment. Screen methods clear the view, add rows to the shared `sadrzaj` layout and send
 * server calls through `u_pozadini`, which runs the request in the background and then hands the
 * JSON reply to a UI-thread callback. The cached `stanje` object holds the last state from the
 * server, and the tariff screen reads it. Work that must wait for a permission or an activity
 * result is kept in the `nakonDozvoleBt` and `nakonPotvrde` fields until Android calls back. The
 * static helpers `tarifaPoVremenu`, `tarifaZa`, `uvjetiTarife`, `uSatu` and `blagdan` keep no
 * state, so they can be called from anywhere.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final int KARTA = Color.rgb(38, 41, 45);
    private static final int ZLATNA = Color.rgb(232, 213, 143);
    private static final int TEKST = Color.rgb(238, 240, 242);
    private static final int SIVA = Color.rgb(169, 175, 182);

    private Api api;
    private LinearLayout sadrzaj;
    private JSONObject stanje;
    /**
     * Display names for the two vehicle types. Index 0 is stored as "OSOBNO" and index 1 as
     * "OSOBNO_7_PLUS", so the tariff screen depends on this order.
     */
    static final String[] VRSTE_VOZILA_NAZIV = {
            "Osobni automobil (do 6 sjedala uz vozača, do 6+1)",
            "Kombi (7 ili 8 sjedala uz vozača, najviše 8+1)"};
    /** Što pokrenuti kad se dobije dozvola za Bluetooth. */
    private Runnable nakonDozvoleBt;
    /**
     * Task waiting for the result with request code 91. It is cleared before it runs, so each
     * stored task runs at most once.
     */
    private Runnable nakonPotvrde;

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
        android.widget.EditText adresa = new android.widget.EditText(this);
        adresa.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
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
                    u_pozadini(() -> {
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
            Runnable was = nakonPotvrde;
            nakonPotvrde = null;
            if (ishod == RESULT_OK && was != null) was.run();
            else greska("Potvrda nije uspjela.");
            return;
        }
        // Request code 4101 with data writes the PDF to the URI the user picked. A missing intent
        // or a non-OK result is silently ignored.
        if (kod == 4101 && ishod == RESULT_OK && podaci != null) {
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
        // The version text "0.62" is also hard-coded in `podaciUredaja`, so the two must be
        // changed together.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + " · Android " + android.os.Build.VERSION.RELEASE
                + " · aplikacija 0.62";
    }

    private static org.json.JSONObject podaciUredaja() throws Exception {
        return new org.json.JSONObject()
                .put("proizvodac", android.os.Build.MANUFACTURER)
                .put("model", android.os.Build.MODEL)
                .put("android", android.os.Build.VERSION.RELEASE)
                .put("aplikacija", "0.62");
    }

    // ─────────────────────────── CJENIK

    private void ekranTarife() {
        // Rebuilds the screen from the cached `stanje`. When the state contains "sveTarife", that
        // list is used instead of "tarife", and the spinner positions below refer to whichever
        // list was chosen.
        ocisti("Tarife i cjenik");
        boolean svaKomp = stanje.has("sveTarife");
        JSONArray tarife = stanje.optJSONArray(svaKomp ? "sveTarife" : "tarife");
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
        EditText vrijediOdRef = vrijediOd;
        EditText cekanjeRef = cekanje;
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
                cekanjeRef.setText(eurBroj(cj.optLong("cekanje")));
                vrijediOdRef.setText(dan.format(new Date()));
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        for (View u : new View[]{naziv, tip, vrijediOdRef, start, km, minuta, cekanjeRef})
            sadrzaj.addView(u);
        // The price fields go through `uCente` and the type is taken from the spinner position.
        // The request runs in the background, and the reply only triggers a reload.
        sadrzaj.addView(gumb("Spremi tarifu", true, v -> u_pozadini(() -> {
            JSONObject cj = new JSONObject()
                    .put("start", uCente(start.getText().toString()))
                    .put("km", uCente(km.getText().toString()))
                    .put("minutaVoznje", uCente(minuta.getText().toString()))
                    .put("cekanje", uCente(cekanjeRef.getText().toString()));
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
        }, p2 -> {
            obavijest("Tarifa spremljena.");
            osvjeziPaTarife();
        })));

        sadrzaj.addView(oznaka("Fiksna cijena relacije (cjenik)"));
        EditText odOd = polje("Polazište", false);
        EditText odDo = polje("Odredište", false);
        EditText ruta = polje("Opis rute (ceste)", false);
        EditText kmRuta = polje("Standardna udaljenost (km)", false);
        kmRuta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText cijena = eurPolje("Cijena (€)");
        EditText vrijediRel = polje("Vrijedi od (GGGG-MM-DD)", false);
        // The route start date copies whatever the tariff date field holds while the screen is
        // built. Later changes to either field do not carry over to the other.
        vrijediRel.setText(vrijediOd.getText());
        for (View u : new View[]{odOd, odDo, ruta, kmRuta, cijena, vrijediRel})
            sadrzaj.addView(u);
        sadrzaj.addView(gumb("Dodaj relaciju", false, v -> u_pozadini(() ->
                api.post("/api/app/relacija", new JSONObject()
                        .put("od", odOd.getText().toString())
                        .put("do", odDo.getText().toString())
                        .put("opisRute", ruta.getText().toString())
                        .put("km", broj(kmRuta.getText().toString()))
                        .put("cijenaCent", uCente(cijena.getText().toString()))
                        .put("vrijediOd", vrijediRel.getText().toString().trim())),
                p2 -> { obavijest("Relacija dodana."); osvjeziPaTarife(); })));

        sadrzaj.addView(gumb("Natrag", false, v -> osvjezi()));
    }

    /**
     * Fetches the whole state again before redrawing, so a newly saved tariff or route shows up in
     * the list.
     */
    private void osvjeziPaTarife() {
        u_pozadini(() -> api.get("/api/app/stanje"), p -> {
            stanje = p;
            ekranTarife();
        });
    }

    private void odjava() {
        // After logout the app goes back to `pocetak` using whatever reply the server sends.
        u_pozadini(() -> api.post("/api/app/odjava", null), p -> pocetak());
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
        java.util.Calendar z = java.util.Calendar.getInstance(
                TimeZone.getTimeZone("Europe/Zagreb"));
        // `clear()` removes the current time, so only the set year, month and day are used for the
        // day-of-year number.
        z.clear();
        z.set(g, mes - 1, mesDan);
        int dan0 = vrijeme.get(java.util.Calendar.DAY_OF_YEAR);
        int uskrsDan = z.get(java.util.Calendar.DAY_OF_YEAR);
        // Compares day-of-year numbers in the same year, so Easter, the day after it and day 60
        // after it are all matched by one number each.
        return dan0 == uskrsDan || dan0 == uskrsDan + 1 || dan0 == uskrsDan + 60;
    }

    // ─────────────────────────── ispis na Bluetooth pisač

    /** Traži dozvolu za Bluetooth (Android 12+); bez nje pamti što pokrenuti nakon odobrenja. */
    private boolean imaDozvoluBt(Runnable nakonDozvoleBt) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31. On older versions this
        // returns true without asking.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                        != PackageManager.PERMISSION_GRANTED) {
            // Stores the task to run after approval and asks with request code 78. Returning false
            // tells the caller to stop for now.
            this.nakonDozvoleBt = nakonDozvoleBt;
            requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 78);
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
                            .setItems(sirine, (d2, s) -> {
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
}
