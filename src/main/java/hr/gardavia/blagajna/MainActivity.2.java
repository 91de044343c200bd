/*
 * Builds the cash register's main screens: a vehicle-profile dialog, device login, the home
 * screen, menu, profile and help pages. Login runs on a single background executor. It fetches a
 * challenge and sends a signed login, then stores the returned token on api. After that it
 * registers the vehicle picked in the dialog and opens a shift when needed, and posts the outcome
 * back to the main thread. Screens read the server state held in stanje and rebuild sadrzaj after
 * calling ocisti with their title. novoVozilo carries the dialog's choice into the next login and
 * is cleared only when that login succeeds.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final int ZLATNA = Color.rgb(232, 213, 143);
    private static final int TEKST = Color.rgb(238, 240, 242);
    private static final int SIVA = Color.rgb(169, 175, 182); // sekundarni tekst
    private static final int CRVENA = Color.rgb(255, 143, 143); // upozorenja i pogreške

    // Kodovi vrsta vozila i njihovi nazivi za padajući izbornik (isti redoslijed).
    static final String[] VRSTE_VOZILA = {"OSOBNO", "OSOBNO_7_PLUS"};
    /**
     * Index i here names code VRSTE_VOZILA[i]. The spinner position is turned back into a code
     * through this shared index, so both arrays must keep the same length and order.
     */
    static final String[] VRSTE_VOZILA_NAZIV = {"Osobni automobil (do 6 sjedala uz vozača, do 6+1)", "Kombi (7 ili 8 sjedala uz vozača, najviše 8+1)"};

    private Api api;
    private JSONObject novoVozilo; // odabrano vozilo, šalje se na /api/app/vozilo pri prijavi
    private LinearLayout sadrzaj; // glavni ekran se gradi ispočetka u ovaj spremnik
    /**
     * Read by every screen through optString and similar calls. The screen builders assume it is
     * non-null; only oznakaOkruzenja checks for null.
     */
    private JSONObject stanje; // trenutno stanje s poslužitelja

    /**
     * A single thread runs background tasks strictly in submission order, so a login cannot
     * overlap another login task.
     */
    private final ExecutorService posao = Executors.newSingleThreadExecutor(); // pozadinski poslovi, jedan za drugim
    /**
     * Views may only be touched on the main thread, so background results are posted through this
     * handler.
     */
    private final Handler glavna = new Handler(Looper.getMainLooper()); // povratak na UI nit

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
    private void prijavi(JSONObject stanjePrije, boolean administrator, boolean rezervniLink, String poslovnica, String prijavaUnos,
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
        final String vozilo = reg;
        final long minimum = poCenti;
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
                // Picks one credential form: administrator username and password; a continue flag
                // when no entry was typed; or the entry sent as either noviPin (backup link) or
                // pin.
                if (administrator) {
                    tijelo.put("korisnickoIme", poslovnica).put("lozinka", prijavaUnos);
                } else if (prijavaUnos == null) {
                    tijelo.put("nastavi", true);
                } else {
                    tijelo.put(rezervniLink ? "noviPin" : "pin", prijavaUnos);
                }
                // The registration is sent with the login only when the earlier state reports a
                // driver login and a vehicle is known.
                if ("vozac".equals(stanjePrije.optString("prijava")) && vozilo != null) {
                    tijelo.put("registracija", vozilo);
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
                    JSONObject sm = new JSONObject().put("minimumCent", minimum).put("registracija", vozilo);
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
                    // Only a successful administrator login saves the username to preferences,
                    // ready for the next start.
                    if (administrator) { // prijava je uspjela, pamti korisničko ime
                        sp.edit().putString("korisnickoIme", poslovnica).apply();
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
        Button raw = gumb("Kreiraj račun", true, v -> ekranRacun());
        raw.setTextSize(20);
        ((LinearLayout.LayoutParams) raw.getLayoutParams()).height = dp(76);
        sadrzaj.addView(raw);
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
                u_pozadini(() -> api.post("/api/app/smjena/zatvori", null), rez -> osvjezi())));
        // Logout also goes through a confirmation before odjava runs.
        Button odlogiraj = gumb("Odjava", false, v -> potvrdi("Odjaviti se? Za ponovni ulazak treba prijava.", this::odjava));
        odlogiraj.setTextColor(CRVENA);
        sadrzaj.addView(par(zatvori, odlogiraj));
    }

    // Otvara aplikaciju taksimetra ako je instalirana.
    private void otvoriTaksimetar() {
        // Both literals are equal, so the first package name is the one looked up.
        final String pkg = "googleplay".equals("googleplay") ? "hr.citytaxiumag.sanditaximetar" : "hr.gardavia.taksimetar";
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
        sadrzaj.addView(tekst(getString(R.string.app_name) + " 0.62", 14, SIVA));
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

}
