/*
 * Sends JSON requests to the server whose base address is given at construction, and downloads raw
 * bytes from it. `get` and `post` both go through `zovi`, which opens the connection, writes the
 * UTF-8 JSON body, and reads the reply from the normal or error stream. It turns any status of 400
 * or above into a `Greska` carrying the server's "greska" text. `BezVeze` is thrown only when the
 * connection itself cannot be opened, so callers know the request never left the phone. `token` is
 * read on every call, so setting it affects all later requests.
 */
package hr.gardavia.blagajna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    /**
     * The message is shown to the user. The `BezVeze` subtype lets callers tell "server never
     * reached" apart from any other failure.
     */
    static class Greska extends Exception { Greska(String p) { super(p); } }
    static final class BezVeze extends Greska { BezVeze() { super("Nema veze s poslužiteljem (nema interneta)."); } }
    /**
     * While null, no Authorization header is sent.
     */
    String token = null;
    /**
     * The path is appended as-is with no slash inserted, so paths are passed starting with "/".
     */
    String adresa;

    Api(String adresa) { this.adresa = adresa; }

    JSONObject get(String put) throws Greska { return zovi("GET", put, null); }
    /**
     * A null body is sent as "{}", so every POST carries a JSON body and Content-Type header.
     */
    JSONObject post(String put, JSONObject tijelo) throws Greska { return zovi("POST", put, tijelo == null ? new JSONObject() : tijelo); }

    private JSONObject zovi(String metoda, String put, JSONObject tijelo) throws Greska {
        HttpURLConnection veza = null;
        try {
            veza = (HttpURLConnection) new URL(adresa + put).openConnection();
            veza.setRequestMethod(metoda);
            veza.setConnectTimeout(10000);
            veza.setReadTimeout(30000);
            veza.setRequestProperty("Accept", "application/json");
            if (token != null) veza.setRequestProperty("Authorization", "Bearer " + token);
            if (tijelo != null) {
                veza.setDoOutput(true);
                veza.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            try {
                // Connecting explicitly before writing the body separates "could not reach server"
                // (`BezVeze`) from failures after the request may already have been sent.
                veza.connect();   // otvaranje veze prije slanja tijela zahtjeva
            } catch (IOException neDosegnut) {
                throw new BezVeze(); // poslužitelj nije dosegnut
            }
            if (tijelo != null) {
                // Prekid nakon ovoga znači da je zahtjev možda već stigao do poslužitelja.
                try (OutputStream os = veza.getOutputStream()) {
                    os.write(tijelo.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int kod = veza.getResponseCode();
            // For error statuses the error stream is read; `procitaj` turns a null stream into "".
            String tijeloOdgovora = procitaj(kod < 400 ? veza.getInputStream() : veza.getErrorStream());
            // An empty body becomes an empty object. A non-JSON body throws, which lands in the
            // generic catch as an unexpected response.
            JSONObject odgovor = tijeloOdgovora.isEmpty() ? new JSONObject() : new JSONObject(tijeloOdgovora);
            // For example, status 409 with {"greska":"X"} gives Greska("X"); without that field
            // the message includes the code, 409.
            if (kod >= 400) throw new Greska(odgovor.optString("greska", "Greška poslužitelja (" + kod + ")."));
            return odgovor;
        } catch (Greska g) {
            throw g;
        } catch (IOException e) {
            // Prekid ili istek vremena tijekom slanja ili čitanja.
            throw new Greska("Veza s poslužiteljem prekinuta je usred slanja. Provjerite internet; u „Zadnji računi“ provjerite je li račun izdan prije ponovnog pokušaja.");
        } catch (Exception e) {
            throw new Greska("Neočekivan odgovor poslužitelja.");
        } finally {
            // Runs on every path, including thrown errors.
            if (veza != null) veza.disconnect();
        }
    }

    // Preuzimanje binarnog odgovora. Čitanje iz byte polja, ne iz znakovnog streama.
    byte[] preuzmi(String put) throws Greska {
        HttpURLConnection veza = null;
        try {
            // GET by default. Here a failure to connect is reported as a plain `Greska`, not
            // `BezVeze`, because `getResponseCode` both connects and sends.
            veza = (HttpURLConnection) new URL(adresa + put).openConnection();
            veza.setConnectTimeout(10000);
            // Longer read timeout than `zovi`, since whole files are read into memory.
            veza.setReadTimeout(60000);
            if (token != null) veza.setRequestProperty("Authorization", "Bearer " + token);
            int kod = veza.getResponseCode();
            if (kod >= 400) {
                String p = procitaj(veza.getErrorStream());
                // An empty error body yields the generic message with the status code. A non-JSON
                // body throws and becomes "unexpected response".
                throw new Greska(p.isEmpty() ? "Greška poslužitelja (" + kod + ")." : new JSONObject(p).optString("greska", "Greška poslužitelja (" + kod + ")."));
            }
            InputStream in = veza.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toByteArray();
        } catch (Greska g) {
            throw g;
        } catch (IOException e) {
            throw new Greska("Nema veze s poslužiteljem. Provjerite internet i pokušajte ponovno.");
        } catch (Exception e) {
            throw new Greska("Neočekivan odgovor poslužitelja.");
        } finally {
            if (veza != null) veza.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory, closes it and decodes it as UTF-8. A null stream gives
     * "".
     */
    private static String procitaj(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }
}
