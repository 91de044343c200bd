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
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Text colours passed to tekst: ZLATNA for headings and notices, TEKST for the price line
     * under a tariff, SIVA for the header line, CRVENA for warnings and blocking notices.
     */
    private static final int ZLATNA = Color.rgb(232, 213, 143);
    private static final int TEKST = Color.rgb(238, 240, 242);
    private static final int SIVA = Color.rgb(169, 175, 182);
    private static final int CRVENA = Color.rgb(255, 143, 143);

    private Api api;
    /**
     * Server state read by ekranRacun for header fields, the flags bezVeze, demo and
     * izdavanjeSpremno, the tarife array and tipVozila; it is also passed to BezInterneta.izdaj
     * when a receipt is issued without a connection.
     */
    private JSONObject stanje;
    /**
     * Container that ocisti prepares; every view of this screen is appended to it or inserted into
     * it by index.
     */
    private LinearLayout sadrzaj;
    /**
     * Ride data handed over from the taximeter; ekranRacun reads it and sets it back to null, so a
     * rebuilt screen does not refill the form.
     */
    private JSONObject izTaksimetra;

    /**
     * Payment codes sent as nacin, indexed by the chosen payment button: 0 GOTOVINA, 1 KARTICA, 2
     * TRANSAKCIJSKI, in the same order as nazivNacina.
     */
    private static final String[] NACINI = {
            "GOTOVINA", "KARTICA", "TRANSAKCIJSKI",
            "KARTICA", "TRANSAKCIJSKI",
    };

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
        ArrayAdapter<String> tadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opisi) {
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
        tadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tarifa.setAdapter(tadapter);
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
            String kazaljka = datum[0] != null ? datum[0]
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) {{
                setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));
            }}.format(new Date());
            String[] dijelovi = kazaljka.split("-");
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

        // The first lambda, run through u_pozadini, builds the request, and an Api.Greska thrown
        // inside it ends the attempt with that message. The JSONObject it returns goes to the
        // second lambda.
        plati.setOnClickListener(v -> u_pozadini(() -> {
            sakrijPoruku();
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
            } catch (Api.BezVeze planovi) {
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
            } catch (Api.BezVeze planovi) {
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
        }));

        // povratak iz Taksimetra: polja se popune, vozač samo bira plaćanje
        if (izTaksimetra != null) {
            // Read once and cleared before use, so rebuilding the screen does not replay the same
            // ride.
            JSONObject t = izTaksimetra;
            izTaksimetra = null;
            try {
                // tarifa prema vremenu početka vožnje
                Calendar ispis = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb"));
                // pocetak must be an ISO-8601 instant; it is converted to Europe/Zagreb time for
                // tarifaZa. Any parse failure is ignored and the default tariff chosen earlier
                // stays.
                ispis.setTimeInMillis(Instant.parse(t.getString("pocetak")).toEpochMilli());
                int poVrijeme = tarifaZa(tarife, ispis);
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
            String zdrava = stanje.optString("tipVozila", "OSOBNO");
            String regTure = t.optString("registracija");
            if (!tipTure.isEmpty() && !tipTure.equals(zdrava)) {
                sadrzaj.addView(tekst(
                        "PAŽNJA: u Taksimetru je odabran " + vrstaKratko(tipTure)
                                + (regTure.isEmpty() ? "" : " (" + regTure + ")")
                                + ", a smjena je otvorena u vozilu vrste "
                                + vrstaKratko(zdrava) + ". Provjerite tarifu ili zatvorite "
                                + "smjenu i otvorite je u pravom vozilu.", 15, CRVENA),
                        sadrzaj.indexOfChild(naplataPanel));
            }
        }
    }

}
