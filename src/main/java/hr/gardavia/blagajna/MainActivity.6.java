/*
 * Draws the screen for one receipt and a screen of its fields for manual entry in the tax
 * administration's portal. prikaziRacun starts with ocisti, then appends to the shared sadrzaj
 * container in a fixed order: receipt rows, fiscal status, the tip section from napojnica, the
 * cancellation section from storno, and the document buttons. Actions that change a receipt
 * (adding a tip later, issuing a cancellation) run api.post through u_pozadini. Each redraws the
 * screen with prikaziRacun using the receipt from the response. The demo flag and issuer data are
 * read from stanje, which may be null.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.function.LongConsumer;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Client for the POST calls that add a tip to an issued receipt and issue a cancellation.
     */
    private Api api;
    /**
     * Every screen method here appends to this container after calling ocisti, so the order of
     * addView calls is the order on screen.
     */
    private LinearLayout sadrzaj;
    // Stanje: je li demo režim, podaci obrta.
    private JSONObject stanje;
    /**
     * Set to true by the "Novi račun" button just before osvjezi runs.
     */
    private boolean naRacun = false;

    /**
     * ARGB values with full alpha. Gold marks totals and notices, red marks failures and the
     * cancel button, green marks a tip that was not rejected.
     */
    private static final int ZLATNA = 0xFFE8D58F, TEKST = 0xFFEEF0F2, SIVA = 0xFFA9AFB6,
            CRVENA = 0xFFFF8F8F, ZELENA = 0xFF5FD39A;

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
            boolean pr = "PRIJAVLJENO".equals(status), odb = "ODBIJENO_CIS".equals(status);
            // Every status not listed here, ODBIJENO_CIS included, ends in the "ODBIJENA" text
            // with the stored error.
            String stNapoj = pr ? "prijavljena Poreznoj ✓"
                    : "SIMULIRANO_PRIJAVLJENO".equals(status) ? "simulirano (DEMO)"
                    : "CEKA_JIR".equals(status) ? "čeka JIR računa, šalje se sama"
                    : "CEKA_CIS".equals(status) ? "šalje se Poreznoj (ponavlja se sama)"
                    : "ODBIJENA: " + nap.optString("greska");
            // A reported tip with a report timestamp shows that time in place of the plain
            // confirmation.
            if (pr && !nap.optString("prijavljeno").isEmpty()) stNapoj = "prijavljena Poreznoj " + vrijeme(nap.optString("prijavljeno"));
            // The text is red only for ODBIJENO_CIS; every other status is shown in green.
            sadrzaj.addView(tekst("Napojnica " + eur(nap.optLong("iznosCent")) + " · "
                    + nazivNacinaNapojnice(nap.optString("nacin")) + " · " + stNapoj
                    + "\nNapojnica nije dio računa (iznos računa je bez nje).", 15, odb ? CRVENA : ZELENA));
            // A copy with the tip is offered only after the tip was reported or simulated as
            // reported.
            if (pr || "SIMULIRANO_PRIJAVLJENO".equals(status)) {
                final JSONObject rnap; // kopija računa označena za ispis s napojnicom
                // Parsing toString() gives a separate object, so the _kopijaNapojnica flag never
                // reaches the racun used for the rest of the screen. If parsing fails, the copy
                // section and the "Račun" label are both left out.
                try { rnap = new JSONObject(racun.toString()).put("_kopijaNapojnica", true); }
                catch (Exception ignored) { return; }
                String nazivNap = "racun-" + racun.optString("oznaka").replace('/', '-') + "-kopija-napojnica.pdf";
                JSONObject upitNap = upit("racun", racun.optString("id", racun.optString("oznaka")));
                // The "kopija" key goes only on this query object, which is separate from the one
                // built for the original's buttons.
                try { upitNap.put("kopija", "napojnica"); } catch (Exception ignored) {}
                sadrzaj.addView(oznaka("Kopija računa s napojnicom"));
                gumbiDokumenta(nazivNap, "Kopija računa " + racun.optString("oznaka"), upitNap);
                sadrzaj.addView(par(gumb("Kopija na printer", false, v -> ispisiBt(rnap, null)),
                                     gumb("Pogledaj kopiju", false, v -> ekranIzgledIspisa(rnap))));
                sadrzaj.addView(oznaka("Račun")); // razgraničenje: iznad je kopija, ispod original
                return;
            }
        } else if ("RACUN".equals(racun.optString("vrsta")) && racun.optLong("iznosCent") > 0
                && racun.optString("storniranRacunom").isEmpty() && !"F2".equals(racun.optString("obrada"))
                && !"ODBIJENO_CIS".equals(racun.optString("status"))) {
            // Napojnica naknadno, samo 48 h od izdavanja
            long izdan; try { izdan = java.time.Instant.parse(racun.optString("izdan")).toEpochMilli(); }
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
            String nap0 = "K".equals(racun.optString("nacin")) ? "KARTICA"
                    : "T".equals(racun.optString("nacin")) ? "TRANSAKCIJSKI" : "GOTOVINA";
            sadrzaj.addView(gumb("Dodaj napojnicu (ispravak)", false, v ->
                unosIznosa("Napojnica (€)", "Samo ako je napojnica zaboravljena pri izdavanju. Iznos računa se ne mijenja.", cent -> {
                    // A zero or negative amount from uCente closes without a request.
                    if (cent <= 0) return;
                    potvrdi("Prijaviti napojnicu " + eur(cent) + " (" + (nap0.equals("KARTICA") ? "kartica"
                            : nap0.equals("TRANSAKCIJSKI") ? "transakcijski račun" : "gotovina") + ") uz račun " + racun.optString("oznaka") + "?",
                        () -> u_pozadini(() -> {
                            JSONObject nb = new JSONObject().put("racunId", racun.optString("id"))
                                .put("iznosCent", cent).put("nacin", nap0);
                            return api.post("/api/app/napojnica", nb);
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
        try { danIzdan = java.time.Instant.parse(racun.optString("izdan")).atZone(java.time.ZoneId.of("Europe/Zagreb")).toLocalDate().toString(); }
        catch (Exception e) { return; }
        if (!danas.equals(danIzdan)) {
            sadrzaj.addView(tekst("Storno je moguć samo isti dan. Pogrešan stariji račun javite vlasniku firme.", 14, SIVA));
            return;
        }
        Button g = gumb("Storniraj račun", false, v -> {
            // Upis razloga: velik tekst, bijel kursor
            EditText z = new EditText(this);
            z.setHint("npr. pogrešan iznos");
            z.setTextColor(0xFFFFFFFF); z.setHintTextColor(0xFFA9AFB6); z.setTextSize(18);
            z.setSingleLine(true);
            // setTextCursorDrawable exists only from API 29, so older devices keep the default
            // cursor.
            if (Build.VERSION.SDK_INT >= 29) {
                android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
                gd.setColor(0xFFFFFFFF); gd.setSize(dp(2), dp(22));
                z.setTextCursorDrawable(gd);
            }
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(20), dp(8), dp(20), 0);
            // The amount is shown negated, matching the cancellation receipt that will be issued.
            box.addView(tekst("Storno je novi račun s iznosom " + eur(-racun.optLong("iznosCent")) + " i šalje se Poreznoj. Izvorni račun ostaje zapisan kao storniran."
                    + (racun.optJSONObject("napojnica") != null ? " Napojnica uz račun ostaje prijavljena (nije dio računa)." : "") + "\n\nUpišite razlog:", 15, TEKST));
            box.addView(z);
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Storno računa " + racun.optString("oznaka")).setView(box)
                    .setPositiveButton("Storniraj", (dlg, w) -> {
                        String razlog = z.getText().toString().trim();
                        // A reason shorter than three characters after trimming only shows an
                        // error. The dialog still closes, so the user must press the button again.
                        if (razlog.length() < 3) { greska("Upišite razlog storna (npr. pogrešan iznos)."); return; }
                        u_pozadini(() -> {
                            JSONObject body = new JSONObject().put("racunId", racun.optString("id")).put("razlog", razlog);
                            return api.post("/api/app/storno", body);
                        }, odgovor -> {
                            prikaziRacun(odgovor.getJSONObject("racun"));
                            obavijest("Storno je izdan. Ispišite ga ili pošaljite putniku.");
                        });
                    }).setNegativeButton("Odustani", null).show();
        });
        // Red text sets the cancel action apart from the neutral document buttons.
        g.setTextColor(CRVENA);
        sadrzaj.addView(g);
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
        in.setTextColor(0xFFFFFFFF); in.setHintTextColor(0xFFA9AFB6); in.setTextSize(22);
        // Same API 29 guard as the cancellation dialog, with a taller cursor to match the larger
        // text.
        if (Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setColor(0xFFFFFFFF); gd.setSize(dp(2), dp(24));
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

}
