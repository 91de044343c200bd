/*
 * Builds each screen in code inside one content container and uses a shared strip for error or
 * confirmation messages. A per-screen back action is reset whenever a screen is cleared.
 * Background work runs on a single-thread executor, and results come back through a main-thread
 * handler. For a receipt, its text lines and optional QR rows are rasterized into a printer
 * bitmap. That bitmap is either scaled to real paper size for a preview or converted by
 * Pisac.escPos and sent over Bluetooth to the remembered printer address. Static helpers convert
 * euro text to and from cents and format UTC ISO timestamps.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helpers below add to sadrzaj, write to poruka and read api.token, so these must be set
 * before any screen is built.
 */
public class MainActivity extends Activity {

  // — paleta —
  private static final int KARTA = Color.rgb(0x26, 0x29, 0x2d);
  private static final int ZLATNA = Color.rgb(0xe8, 0xd5, 0x8f);
  private static final int TEKST = Color.rgb(0xee, 0xf0, 0xf2);
  private static final int SIVA = Color.rgb(0xa9, 0xaf, 0xb6);
  private static final int CRVENA = Color.rgb(0xff, 0x8f, 0x8f);
  private static final int ZELENA = Color.rgb(0x5f, 0xd3, 0x9a);

  /**
   * With a single thread, tasks run one at a time in submission order, so a preview render and a
   * print never rasterize at the same moment.
   */
  private final ExecutorService posao = Executors.newSingleThreadExecutor();
  /**
   * Views may only be touched on the main thread, so every background task posts its UI changes
   * through this handler.
   */
  private final Handler glavna = new Handler(Looper.getMainLooper());
  private Api api;
  private LinearLayout sadrzaj; // sadržaj trenutnog zaslona
  private TextView poruka; // zajednički trak — greška ili potvrda

  /**
   * Its "demo" flag changes the receipt lines, and a non-null "smjena" enables the toolbar in
   * ocisti; null is treated like the home screen.
   */
  private JSONObject stanje;
  /**
   * ocisti replaces this on every screen, and both the system back key and the on-screen back
   * button run it.
   */
  private Runnable nazad = this::izadji; // što radi vratna/Natrag na trenutnom zaslonu

  // = ekran "Izgled ispisa" =====================================================

  private void ekranIzgledIspisa(final JSONObject r) {
    ocisti("Izgled ispisa · " + r.optString("oznaka"));
    final SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
    // Printer width is in dots, with a default of 384; 576 or more is shown as 80 mm paper,
    // anything less as 58 mm.
    final int sirina = prefs.getInt("pisacSirina", 384);
    TextView kaze = tekst("Ovako račun izlazi na printeru, u stvarnoj veličini (papir " + (sirina >= 576 ? "80" : "58") + " mm).", 14, SIVA);
    sadrzaj.addView(kaze);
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
    final boolean basa = stanje != null && stanje.optBoolean("demo");
    final List<String> a = redoviRacuna(r, basa);
    final Bitmap logo = logoRacuna();
    posao.execute(()->{
      try {
        // An empty "qr" string means the receipt is drawn without QR rows.
        List<String> grub=r.optString("qr").isEmpty()?null:Qr.redovi(r.optString("qr"));
        final Bitmap b=Pisac.slika(a, grub, sirina, logo);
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

  /** Rasterizira i šalje na zapamćeni BT printer. {@code grub} su gotovi redovi QR-a;
   *  null znači da se QR uzima iz samog računa. */
  private void ispisiBt(final JSONObject r, final List<String> grub) {
    // When the permission check returns false, printing stops here; the same call with the same
    // arguments is handed over so it can run again.
    if (!imaDozvoluBt(()->ispisiBt(r, grub))) return;
    final SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
    final String mac = prefs.getString("pisac", "");
    // Without a remembered printer address, the picker runs first and printing restarts with the
    // same arguments.
    if (mac.isEmpty()) { odaberiPisac(()->ispisiBt(r, grub)); return; }
    final int sirina = prefs.getInt("pisacSirina", 384);
    final boolean basa = stanje != null && stanje.optBoolean("demo");
    final List<String> a = redoviRacuna(r, basa);
    obavijest("Ispisujem…");
    posao.execute(()->{
      try {
        // Ready-made QR rows take precedence; otherwise they are built from the receipt's "qr"
        // field, or left out if that field is empty.
        List<String> taj = grub != null ? grub
          : (r.optString("qr").isEmpty() ? null : Qr.redovi(r.optString("qr")));
        byte[] bajtovi = Pisac.escPos(Pisac.slika(a, taj, sirina, logoRacuna()));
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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(8);
    c.setLayoutParams(lp);
    return c;
  }

  /** Dohvat/obrada na pozadini, pa rezultat natrag na glavnu dretvu. */
  private void u_pozadini(Posao posao_, Gotovo pa) {
    // posao_.radi runs off the main thread and pa.gotovo runs on it. An exception thrown inside
    // gotovo only shows its message in the strip.
    posao.execute(()->{
      try {
        JSONObject rez = posao_.radi();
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
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, dp(46));
    bp.topMargin = dp(10);
    back.setLayoutParams(bp);
    back.setPadding(dp(16), 0, dp(16), 0);
    // Prijavljen s otvorenom smjenom: alatna traka — Izbornik lijevo, "Početna" desno.
    if (api.token != null && stanje != null && !stanje.isNull("smjena")) {
      LinearLayout nav = new LinearLayout(this);
      nav.setOrientation(LinearLayout.HORIZONTAL);
      nav.setGravity(Gravity.TOP);
      nav.addView(trakaGumb("☰  Izbornik", v->ekranIzbornik()), new LinearLayout.LayoutParams(-2, dp(48)));
      View spacer = new View(this);
      // The zero-width, weight-1 spacer takes up all free space, pushing the home button to the
      // right edge.
      nav.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1)); // gurni Početna na desno
      if (!naslov.equals("Početna")) nav.addView(trakaGumb("⌂  Početna", v->osvjezi()),
        new LinearLayout.LayoutParams(-2, dp(48)));
      nav.setPadding(0, dp(10), 0, dp(4));
      sadrzaj.addView(nav, new LinearLayout.LayoutParams(-1, dp(62)));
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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(54));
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
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(56));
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
      int siriloca=v.getWidth()-v.getPaddingLeft()-v.getPaddingRight();
      if (siriloca<=0) return; // širina još nije poznata
      TextPaint p=new TextPaint(v.getPaint());
      String s=v.getText().toString();
      // Sizes are tried from maxSp down in 0.5 sp steps, stopping at the first that fits the width
      // minus 2 dp. With maxSp 20, the order is 20, 19.5, 19 and so on. If nothing above 9 fits,
      // the loop ends at 9 sp without measuring it.
      for (; sp>9; sp-=0.5f) {
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,dm));
        if (p.measureText(s)<=siriloca-dp(2)) break;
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
      public void onTextChanged(CharSequence c,int a,int b,int c2){}
      public void beforeTextChanged(CharSequence c,int a,int b,int c2){}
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
