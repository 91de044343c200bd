/*
 * Builds the text lines of a taxi receipt and the screens for shift turnover and the price list,
 * and downloads server-generated PDFs to save, print or share. Receipt and screen content is first
 * collected as a list of strings whose prefixes select the line style: "# " is a title, "## " a
 * heading, "--" a separator, "^" a centred line and "~" a small note, and a tab splits description
 * from amount. The driver and company state in stanje feeds every builder, and the api field
 * serves both screen data and documents. Network work runs off the UI thread and hands results
 * back through runOnUiThread.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Colour for "## " heading lines on the turnover and price-list screens; TEKST is used for
     * every other line.
     */
    private static final int ZLATNA = Color.rgb(0xE8, 0xD5, 0x8F);
    private static final int TEKST = Color.rgb(0xEE, 0xF0, 0xF2);

    /**
     * Shared client for both JSON screen data and PDF downloads.
     */
    private Api api;
    private JSONObject stanje;          // vozač, firma, obrt, tarife i relacije
    /**
     * Container that the screen builders fill after ocisti or cekaj has prepared the screen.
     */
    private LinearLayout sadrzaj;
    /**
     * Status view that receives progress text and is hidden with View.GONE once a downloaded
     * document is ready.
     */
    private TextView poruka;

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
        String naruzba = tr == null ? "" : tr.optString("datumRezervacije");
        // Only a ten-character value is accepted; characters 8–9, 5–6 and 0–3 are reordered into a
        // day.month.year. form, and any other length drops the line.
        if (naruzba.length() == 10)
            t.add("Narud\u017eba" + "\t" + naruzba.substring(8, 10) + "." + naruzba.substring(5, 7) + "."
                    + naruzba.substring(0, 4) + ".");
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
        JSONArray statArr = obracun == null ? null : obracun.optJSONArray("stavke");
        JSONObject cjenik = r.optJSONObject("cjenik");
        JSONArray cEl = cjenik == null ? null : cjenik.optJSONArray("elementi");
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
            if (statArr != null && statArr.length() > 0) {
                for (int i = 0; i < statArr.length(); i++)
                    stavke.add(statArr.optJSONObject(i).optString("tekst"));
            } else if (cEl != null && cEl.length() >= 4) {
                // cijene iz cjenika: start, po km, po minuti vožnje, po minuti čekanja
                long start = cEl.optJSONObject(0).optLong("cijenaCent"),
                        pokm = cEl.optJSONObject(1).optLong("cijenaCent"),
                        pomin = cEl.optJSONObject(2).optLong("cijenaCent"),
                        pocek = cEl.optJSONObject(3).optLong("cijenaCent");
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
        // The turnover JSON is fetched through u_pozadini, and the screen is rebuilt from the
        // response r inside the second lambda.
        u_pozadini(() -> api.get("/api/app/promet"), r -> {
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

}
