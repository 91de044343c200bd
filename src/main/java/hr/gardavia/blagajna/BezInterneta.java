/*
 * Lets the app issue fiscal receipts while the server is unreachable and queues them for later
 * submission. `pripremi` takes the server's state, imports the signing key into AndroidKeyStore
 * when needed, and stores issuer data, the full state and per-year number counters in private
 * preferences. `spremno` reports readiness from the stored flag plus the key's presence. `izdaj`
 * uses the stored data to number, sign and build the receipt, then appends the original request to
 * the queue. `posalji` later drains that queue in order. The per-year "zadnji_<year>" counter only
 * grows, and it is shared by `pripremi`, `izdaj`, `zabiljezi` and `posalji`. `izdaj` and `posalji`
 * are synchronized on the class, so queue updates do not interleave.
 */
package hr.gardavia.blagajna;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Rad bez interneta: računi se potpisuju ključem iz AndroidKeyStorea i čekaju u redu
// dok se veza s poslužiteljem ne vrati.
final class BezInterneta {
    /**
     * One preferences file holds the ready flag, reason, issuer data, saved state, queue, last
     * error and per-year counters.
     */
    private static final String PREF = "bezInterneta";
    private static final String ALIAS = "fiskal-bez-interneta";
    /**
     * Receipt year, ZKI timestamp and QR date are formatted in this zone; `iso` uses UTC instead.
     */
    private static final TimeZone ZG = TimeZone.getTimeZone("Europe/Zagreb");

    private BezInterneta() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // Spreman za rad bez interneta = dopuštenje priznato + ključ je u AndroidKeyStoreu.
    static boolean spremno(Context c) {
        try {
            // Both the stored flag and the key must be present; any keystore exception counts as
            // not ready.
            if (!prefs(c).getBoolean("moguce", false)) return false;
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.containsAlias(ALIAS);
        } catch (Exception e) { return false; }
    }

    // Razlog zašto rad bez interneta nije pripremljen, ili null ako jest.
    static String razlog(Context c) {
        if (spremno(c)) return null;
        String r = prefs(c).getString("razlog", "");
        // Used when no reason was ever stored, for example before `pripremi` first ran.
        if (r.isEmpty()) r = "telefon još nije preuzeo ključ (otvorite aplikaciju dok ima interneta)";
        return r;
    }

    // Priprema rada bez interneta iz stanja poslužitelja: po potrebi preuzima ključ u
    // AndroidKeyStore i sprema podatke za izdavanje. Svaka greška isključuje rad bez interneta.
    static void pripremi(Context c, Api api, JSONObject stanje) {
        // A missing state or missing block leaves all stored settings as they are.
        JSONObject bi = stanje == null ? null : stanje.optJSONObject("bezInterneta");
        if (bi == null) return;
        SharedPreferences.Editor e = prefs(c).edit();
        // Only the flag and reason change here; an already imported key stays in the keystore.
        if (!bi.optBoolean("moguce")) {
            e.putBoolean("moguce", false).putString("razlog", bi.optString("razlog")).apply();
            return;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            String otisak = bi.optString("certifikatOtisak");
            // The key is downloaded again when the alias is missing or the server's fingerprint
            // differs from the stored one. The stored fingerprint is updated only after a
            // successful import.
            if (!ks.containsAlias(ALIAS) || !otisak.equals(prefs(c).getString("otisak", ""))) {
                JSONObject r = api.post("/api/app/kljuc-bez-interneta", new JSONObject());
                // A missing field throws `JSONException`, caught below, which disables offline
                // mode.
                byte[] kljuc = Base64.decode(r.getString("kljuc"), Base64.DEFAULT);
                byte[] cert = Base64.decode(r.getString("certifikat"), Base64.DEFAULT);
                try {
                    PrivateKey privatni = KeyFactory.getInstance("RSA")
                            .generatePrivate(new PKCS8EncodedKeySpec(kljuc));
                    X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(cert));
                    // Restricts the key to SHA-256 signing with PKCS#1 padding, matching the
                    // "SHA256withRSA" signature used in `izdaj`.
                    ks.setEntry(ALIAS,
                            new KeyStore.PrivateKeyEntry(privatni, new Certificate[]{x509}),
                            new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
                                    .setDigests(KeyProperties.DIGEST_SHA256)
                                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                    .build());
                } finally {
                    // The decoded key bytes are zeroed whether or not the import succeeded.
                    Arrays.fill(kljuc, (byte) 0);
                }
                e.putString("otisak", otisak);
            }
            // Counters are kept per year. For example, a stored 15 and a server `zadnjiBroj` of 12
            // keep 15. The whole server state is saved too, for `spremljenoStanje` and `izdaj`.
            String zadnjiKey = "zadnji_" + bi.optInt("godina");
            e.putBoolean("moguce", true).putString("razlog", "")
                    .putString("oib", bi.optString("oib"))
                    .putString("pp", bi.optString("pp"))
                    .putString("nu", bi.optString("nu"))
                    .putString("operater", bi.optString("operater"))
                    .putString("registracija", bi.optString("registracija"))
                    .putString("vrijediDo", bi.optString("certifikatVrijediDo"))
                    // Nikad unatrag.
                    .putInt(zadnjiKey, Math.max(prefs(c).getInt(zadnjiKey, 0), bi.optInt("zadnjiBroj")))
                    .putString("stanje", stanje.toString())
                    .apply();
        } catch (Exception ex) {
            // Any failure, including a failed key download, disables offline mode. The reason
            // names the exception class.
            e.putBoolean("moguce", false).putString("razlog",
                    "ključ se nije mogao spremiti na telefon (" + ex.getClass().getSimpleName() + ")").apply();
        }
    }

    static JSONObject spremljenoStanje(Context c) {
        try {
            String s = prefs(c).getString("stanje", "");
            // Returns null when nothing is saved or the saved text does not parse.
            return s.isEmpty() ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    // Pamti najveći broj računa u godini da rad bez interneta ne izda već zauzet broj.
    static void zabiljezi(Context c, JSONObject racun) {
        int godina = racun.optInt("godina"), broj = racun.optInt("broj");
        // A missing or non-positive year or number is ignored.
        if (godina > 0 && broj > 0) {
            String k = "zadnji_" + godina;
            prefs(c).edit().putInt(k, Math.max(prefs(c).getInt(k, 0), broj)).apply();
        }
    }

    // Red lokalno izdanih računa koji čekaju slanje poslužitelju.
    static JSONArray red(Context c) {
        // An unreadable queue is treated as empty.
        try { return new JSONArray(prefs(c).getString("red", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static int naCekanju(Context c) { return red(c).length(); }

    // Izdaje račun bez JIR-a potpisan lokalnim ključem i stavlja zahtjev u red. Vraća račun za ispis.
    static synchronized JSONObject izdaj(Context c, JSONObject zahtjev, JSONObject stanje) throws Exception {
        if (!spremno(c)) throw new Api.Greska("Nema interneta, a rad bez interneta nije pripremljen: " + razlog(c) + ".");
        SharedPreferences p = prefs(c);
        String nacin = zahtjev.getString("nacin");
        // Company buyers paying by bank transfer or "other" are refused offline.
        if (zahtjev.has("kupac") && ("TRANSAKCIJSKI".equals(nacin) || "OSTALO".equals(nacin)))
            throw new Api.Greska("Nema interneta. Račun tvrtki plaćen virmanom ili linkom (eRačun) izdajte kad se veza vrati.");

        long iznos = zahtjev.getLong("cijenaCent");
        // Vrijeme bez milisekundi.
        Date sad = new Date(System.currentTimeMillis() / 1000L * 1000L);
        int godina = Integer.parseInt(fmt("yyyy").format(sad));
        String zadnjiKey = "zadnji_" + godina;
        // The next number is the stored last number plus one. A stored 41 gives 42 and the label
        // "42/<pp>/<nu>".
        int broj = p.getInt(zadnjiKey, 0) + 1;
        String ozn = broj + "/" + p.getString("pp", "") + "/" + p.getString("nu", "");
        String izdan = iso(sad);

        // ZKI: MD5 potpisa nad OIB + datum i vrijeme + broj + oznaka PP + oznaka NU + iznos.
        String zaPotpis = p.getString("oib", "") + fmt("dd.MM.yyyy HH:mm:ss").format(sad) + broj
                + p.getString("pp", "") + p.getString("nu", "") + iznos(iznos);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pk);
        sig.update(zaPotpis.getBytes(StandardCharsets.UTF_8));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuilder zki = new StringBuilder();
        // The RSA signature is hashed with MD5, and its 16 bytes become 32 lowercase hex
        // characters.
        for (byte b : md5.digest(sig.sign())) zki.append(String.format(Locale.ROOT, "%02x", b));

        String datv = fmt("yyyyMMdd_HHmm").format(sad);
        // The QR data carries the ZKI, the date as yyyyMMdd_HHmm and the amount in cents.
        String qr = "https://porezna.gov.hr/rn?zki=" + zki + "&datv=" + datv + "&izn=" + iznos;

        // Opis stavke računa.
        boolean transfer = zahtjev.optBoolean("poDogovoru");
        String vrsta = zahtjev.optString("opisUsluge");
        // A label is only set for TRANSFER or GRADSKI. With a label and an agreed-price trip a
        // suffix is added. For example, GRADSKI, not agreed, with tour "7" gives "Gradski taxi
        // prijevoz (tura 7)".
        String etiketa = "TRANSFER".equals(vrsta) ? "Transfer" : "GRADSKI".equals(vrsta) ? "Gradski taxi prijevoz" : null;
        String pojam = transfer ? "Unaprijed dogovoreni transfer" : "Taxi vožnja";
        StringBuilder opis = new StringBuilder()
                .append(etiketa == null ? pojam : etiketa + (pojam.contains("dogovoren") ? " – unaprijed dogovorena cijena" : ""))
                .append(zahtjev.optString("brojTure").isEmpty() ? "" : " (tura " + zahtjev.optString("brojTure") + ")");

        // Cjenik iz ručno unesene ili spremljene tarife.
        JSONObject cjenik = new JSONObject().put("vrsta", transfer ? "TRANSFER" : "TARIFA");
        JSONObject cijene; String nazivTarife;
        // A manually entered tariff takes precedence over the saved tariffs; a blank name gets a
        // default.
        if (zahtjev.has("tarifaRucno")) {
            // Ručno unesena tarifa.
            JSONObject rucno = zahtjev.getJSONObject("tarifaRucno");
            cijene = rucno.getJSONObject("cijene");
            String n = rucno.optString("naziv").trim();
            nazivTarife = n.isEmpty() ? "Tarifa po želji" : n;
        } else {
            JSONArray tarife = stanje == null ? null : stanje.optJSONArray("tarife");
            JSONObject tarifa = null;
            // Linear search, so the last entry with a matching id wins. With no saved state or no
            // tariffs, the error below is thrown.
            for (int i = 0; tarife != null && i < tarife.length(); i++)
                if (tarife.getJSONObject(i).optString("id").equals(zahtjev.optString("tarifaId")))
                    tarifa = tarife.getJSONObject(i);
            if (tarifa == null) throw new Api.Greska("Tarifa nije pronađena na telefonu.");
            cijene = tarifa.getJSONObject("cijene"); nazivTarife = tarifa.optString("naziv");
        }
        JSONArray elementi = new JSONArray();
        // Each row gives the key in `cijene`, a label and a unit. Missing prices become 0 through
        // `optLong`.
        String[][] def = {{"start", "Start", "po vožnji"}, {"km", "Cijena po kilometru", "po km"},
                {"minutaVoznje", "Cijena po minuti vožnje", "po minuti vožnje"},
                {"cekanje", "Cijena čekanja (minuta, na zahtjev putnika)", "po minuti čekanja (na zahtjev putnika)"}};
        for (String[] e : def) elementi.put(new JSONObject().put("naziv", e[1])
                .put("cijenaCent", cijene.optLong(e[0])).put("jedinica", e[2]));
        cjenik.put("tarifa", nazivTarife).put("elementi", elementi);

        // The "bez-interneta-" id prefix and the BEZ_INTERNETA status mark the receipt as issued
        // locally.
        JSONObject racun = new JSONObject()
                .put("id", "bez-interneta-" + ozn)
                .put("oznaka", ozn).put("broj", broj).put("godina", godina)
                .put("nu", p.getString("nu", "")).put("izdan", izdan)
                .put("registracija", p.getString("registracija", ""))
                .put("oznakaOperatera", p.getString("operater", ""))
                .put("vrsta", "RACUN").put("iznosCent", iznos).put("nacin", nacinSlovo(nacin))
                .put("stavke", new JSONArray().put(new JSONObject().put("opis", opis.toString()).put("iznosCent", iznos)))
                .put("cjenik", cjenik).put("zki", zki.toString()).put("qr", qr)
                .put("obrada", "F1").put("status", "BEZ_INTERNETA")
                .put("bezInterneta", true).put("okruzenje", stanje == null ? "" : stanje.optString("okruzenje"));
        if (zahtjev.has("kupac")) racun.put("kupac", zahtjev.getJSONObject("kupac"));
        // Napojnica čeka JIR.
        if (zahtjev.has("napojnica")) {
            // A copy is made through its text, so the incoming request's tip object is left
            // unchanged.
            JSONObject napojnica = new JSONObject(zahtjev.getJSONObject("napojnica").toString())
                    .put("status", "CEKA_JIR").put("nacin", nacinSlovo(zahtjev.getJSONObject("napojnica").optString("nacin")));
            racun.put("napojnica", napojnica);
        }

        if (!transfer && zahtjev.has("mjerenje")) racun.put("mjerenje", zahtjev.getJSONObject("mjerenje"));
        for (String polje : new String[]{"adresaPolaska", "adresaOdredista"})
            if (!zahtjev.optString(polje).isEmpty()) racun.put(polje, zahtjev.optString(polje));
        if (transfer) racun.put("transfer", new JSONObject()
                .put("dogovorenaCijenaCent", iznos).put("datumRezervacije", zahtjev.optString("datumRezervacije")));

        // U red ide izvorni zahtjev uz lokalni broj, vrijeme izdavanja i ZKI.
        JSONObject zapisZahtjev = new JSONObject(zahtjev.toString())
                .put("offline", new JSONObject().put("broj", broj).put("izdan", izdan).put("zki", zki.toString()));
        JSONArray red = red(c);
        red.put(new JSONObject().put("oznaka", ozn).put("zahtjev", zapisZahtjev));
        // `commit` writes the queue entry and the new counter synchronously, together, before the
        // receipt is returned for printing.
        p.edit().putString("red", red.toString()).putInt(zadnjiKey, broj).commit();
        return racun;
    }

    // Šalje red poslužitelju. Vraća broj poslanih; na prvoj greški staje i čuva ostatak.
    static synchronized int posalji(Context c, Api api) throws Api.Greska {
        // The queue is re-read on each pass and always sent from the head, so receipts reach the
        // server in issue order.
        int poslano = 0;
        for (;;) {
            JSONArray red = red(c);
            if (red.length() == 0) return poslano;
            JSONObject vrh = red.optJSONObject(0);
            try {
                // The server's receipt number is recorded, so local numbering never falls below
                // it.
                JSONObject online = api.post("/api/app/racun", vrh.getJSONObject("zahtjev")).getJSONObject("racun");
                zabiljezi(c, online);
            } catch (Api.BezVeze nema) {
                // Must be caught before `Greska`, its supertype. Callers receive it unchanged and
                // can tell "no connection" from "rejected".
                throw nema; // nema veze: zapis ostaje u redu
            } catch (Api.Greska g) {
                // Poslužitelj je odbio račun: zapis ostaje na vrhu reda, greška se pamti.
                prefs(c).edit().putString("greska", vrh.optString("oznaka") + ": " + g.getMessage()).apply();
                throw new Api.Greska("Račun " + vrh.optString("oznaka") + " izdan bez interneta poslužitelj nije primio: " + g.getMessage());
            } catch (JSONException e) {
                // Thrown when the record has no request or the reply has no "racun"; the record
                // stays in the queue.
                throw new Api.Greska("Neispravan zapis računa na čekanju.");
            }
            JSONArray ostalo = new JSONArray();
            // The remaining queue is rebuilt from everything after the head.
            for (int i = 1; i < red.length(); i++) ostalo.put(red.opt(i));
            // Poslani račun uklanja se iz reda.
            prefs(c).edit().putString("red", ostalo.toString()).remove("greska").commit();
            poslano++;
        }
    }

    // --- pomoćne ---

    private static SimpleDateFormat fmt(String obrazac) {
        // A new formatter is created per call, fixed to the Zagreb zone.
        SimpleDateFormat f = new SimpleDateFormat(obrazac, Locale.ROOT);
        f.setTimeZone(ZG);
        return f;
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String iznos(long cent) {
        // Iznos u eurima s dvije decimale.
        long a = Math.abs(cent);
        // For example, -1205 becomes "-12.05" and 7 becomes "0.07".
        return (cent < 0 ? "-" : "") + (a / 100) + "." + String.format(Locale.ROOT, "%02d", a % 100);
    }

    private static String nacinSlovo(String nacin) {
        // Any other value, including "OSTALO" or the "" that `optString` gives for a missing tip
        // method, maps to "O".
        switch (nacin) {
            case "GOTOVINA": return "G";
            case "KARTICA": return "K";
            case "TRANSAKCIJSKI": return "T";
            default: return "O";
        }
    }
}
