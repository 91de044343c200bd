/*
 * Builds the cash register's screens for reviewing receipts and reports, fetching data and
 * documents from the server through `api`. Network work runs off the UI thread, on the
 * single-thread `posao` executor, on a fresh thread, or through `u_pozadini`, and the results come
 * back through `glavna` or `runOnUiThread`. `ekranPregled` builds the period controls and a
 * one-element `ucitaj` array holding the reload action; that action calls either `popisRacuna` or
 * `prikaziPregled`. Helpers such as `gumbiDokumenta` add views to the shared field `sadrzaj`, so
 * callers point it at another container for the moment and restore it in a `finally` block.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Palette used across the screens: gold for headers, grey for secondary text, dark for an
     * expanded row's frame, red for error text.
     */
    private static final int
            ZLATNA = Color.rgb(232, 213, 143), SIVA = Color.rgb(169, 175, 182),
            KARTA = Color.rgb(38, 41, 45), CRVENA = Color.rgb(255, 143, 143);

    private Api api;
    /**
     * Container that helpers like `gumbiDokumenta` add views to; code in this class repoints it to
     * a nested layout for a moment and must always restore it afterwards.
     */
    private LinearLayout sadrzaj;
    /**
     * Notice view; a successful download hides it before handing the file on.
     */
    private TextView poruka;
    /**
     * A single worker thread, so preview requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService posao = Executors.newSingleThreadExecutor();
    private final Handler glavna = new Handler(Looper.getMainLooper());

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
        u_pozadini(() -> api.get("/api/app/racuni?od=" + od + "&do=" + doDatum), data -> {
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
                    // Payment codes G, K and TRANSAKCIJSKI get readable names; any other code is
                    // shown lowercased with the Croatian locale. A non-empty `jir` shows a tick,
                    // otherwise the receipt's `status`.
                    String drugi = vrijeme(r.optString("izdan")) + " · " + ("G".equals(nacin) ? "gotovina" : "K".equals(nacin) ? "kartica" : "TRANSAKCIJSKI".equals(nacin) ? "transakcijski račun" : nacin.toLowerCase(new Locale("hr"))) + " · " + (r.optString("jir").isEmpty() ? r.optString("status") : "JIR ✓");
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
                    stavka.setOnClickListener(v -> { if (otvorena[0] != null && otvorena[0] != stavka) { otvorena[0].setBackgroundColor(0); ((ViewGroup)otvorena[0]).getChildAt(2).setVisibility(View.GONE); } boolean otvori = detalji.getVisibility() != View.VISIBLE; detalji.setVisibility(otvori ? View.VISIBLE : View.GONE); stavka.setBackground(otvori ? okvir(KARTA) : null); otvorena[0] = otvori ? stavka : null; });
                    izbornik.addView(stavka, new LinearLayout.LayoutParams(-1,-2));
                    // Divider half a dp high, but never less than 1 pixel.
                    View crta = new View(this); crta.setBackgroundColor(0x22FFFFFF); izbornik.addView(crta, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)/2)));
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
        final Calendar[] od = { (Calendar) sada.clone() }, doDate = { (Calendar) sada.clone() }; od[0].add(Calendar.DATE, -6);
        LinearLayout izbornik = new LinearLayout(this); izbornik.setOrientation(LinearLayout.VERTICAL); final Runnable[] ucitaj = { null };
        if (!izvjestaj) {
            Button odGumb = gumb("", false, null), doGumb = gumb("", false, null); Runnable osvjezi = () -> { odGumb.setText("Od: " + hr.format(od[0].getTime())); doGumb.setText("Do: " + hr.format(doDate[0].getTime())); }; osvjezi.run(); sadrzaj.addView(par(odGumb, doGumb));
            // After a pick, if `od` falls after `do`, the other end is moved to the date just
            // chosen, so the range is never reversed. Each pick reloads the data.
            View.OnClickListener birajDatum = v -> { Calendar c = v == odGumb ? od[0] : doDate[0]; new DatePickerDialog(this, (p, y, m, d) -> { c.set(y, m, d); if (od[0].after(doDate[0])) { if (v == odGumb) doDate[0].setTime(od[0].getTime()); else od[0].setTime(doDate[0].getTime()); } osvjezi.run(); ucitaj[0].run(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show(); };
            odGumb.setOnClickListener(birajDatum); doGumb.setOnClickListener(birajDatum); LinearLayout brzo = new LinearLayout(this); brzo.setOrientation(LinearLayout.HORIZONTAL);
            // Quick ranges all end today: index 0 starts today, index 1 on the 1st of this month,
            // and index 2 on the first day of this year.
            for (int i = 0; i < 3; i++) { int nacin = i; Button b = gumb(new String[]{"Danas","Ovaj mjesec","Ova godina"}[i], false, v -> { od[0]=(Calendar)sada.clone(); doDate[0]=(Calendar)sada.clone(); if(nacin==1)od[0].set(Calendar.DATE,1); if(nacin==2)od[0].set(Calendar.DAY_OF_YEAR,1); osvjezi.run(); ucitaj[0].run(); }); b.setTextSize(14); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),1); lp.setMargins(i==0?0:dp(6),dp(8),0,0); brzo.addView(b,lp);} sadrzaj.addView(brzo);
            // The file name has the form `vrsta-yyyy-MM-dd-yyyy-MM-dd.pdf`. Only `popis-racuna`
            // gets the receipt list; every other `vrsta` gets the HTML preview.
            ucitaj[0] = () -> { JSONObject upit = upit(vrsta, null); try { upit.put("od", iso.format(od[0].getTime())).put("do", iso.format(doDate[0].getTime())); } catch(Exception ignored){} String ime=vrsta+"-"+iso.format(od[0].getTime())+"-"+iso.format(doDate[0].getTime())+".pdf"; if(vrsta.equals("popis-racuna")) popisRacuna(izbornik, iso.format(od[0].getTime()), iso.format(doDate[0].getTime()), ime, upit); else prikaziPregled(izbornik, naslov, ime, upit); }; }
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

}
