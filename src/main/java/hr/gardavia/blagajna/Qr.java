/*
 * Builds a QR symbol at error correction level M, versions 1 to 10, from the UTF-8 bytes of a
 * string and returns it as a boolean matrix (true is dark) or as rows of '0' and '1'. matrica
 * chooses the smallest version that fits, builds the byte-mode bit stream, splits it into blocks
 * with Reed-Solomon error words from djelitelj, ostatak and mnozi, then interleaves the blocks. It
 * then draws the function patterns, places the data in a zigzag and keeps whichever of the eight
 * masks gets the lowest kazna score. Two matrices share the work: mat holds module colours and rez
 * marks function modules, which data placement and masking skip.
 */
package hr.gardavia.blagajna;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Generator QR koda razine pogreške M (verzije 1–10) s bajt-načinom kodiranja.
 */
final class Qr {

    /** Broj ispravljačkih riječi po bloku za razinu M (indeks = verzija). */
    private static final int[] EC_M = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    /** Broj blokova za razinu M (indeks = verzija). */
    private static final int[] BLOKOVA = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    /** Pozicije uzoraka poravnanja (indeks = verzija). */
    private static final int[][] PORAVNANJE = {{}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30},
            {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};

    /**
     * Counts the modules left for data bits in version v after the function patterns and version
     * info are removed. For v=1 this is 144+64=208, and for v=2 it is 384-25=359.
     */
    private static int ukupnoModula(int v) {
        int rez = (16 * v + 128) * v + 64;
        if (v >= 2) {
            int n = v / 7 + 2;
            rez -= (25 * n - 10) * n - 55;
            if (v >= 7) rez -= 36;
        }
        return rez;
    }

    private static int podatkovnih(int v) {
        // Data codewords equal the whole codewords minus the error words of all blocks. For v=1
        // this is 208/8 - 10 = 16.
        return ukupnoModula(v) / 8 - EC_M[v] * BLOKOVA[v];
    }

    /** Izračun generatorskog polinoma Reed-Solomona. */
    private static int[] djelitelj(int stupanj) {
        // The array starts as the polynomial 1 and is multiplied by (x - α^i) once per root, with
        // root doubling each pass. The leading 1 is left out and coefficients run from highest
        // degree down.
        int[] d = new int[stupanj];
        d[stupanj - 1] = 1;
        int root = 1;
        for (int i = 0; i < stupanj; i++) {
            for (int j = 0; j < stupanj; j++) {
                d[j] = mnozi(d[j], root);
                if (j + 1 < stupanj) d[j] ^= d[j + 1];
            }
            root = mnozi(root, 2);
        }
        return d;
    }

    /** Izračun ostatka dijeljenja podataka s generatorskim polinomom u GF(256). */
    private static int[] ostatak(List<Integer> podaci, int[] div) {
        // Runs polynomial long division as a shift register. Each byte XORed with the leading
        // remainder word gives the factor, the register shifts left by one, then factor times the
        // divisor is added.
        int[] rez = new int[div.length];
        for (int b : podaci) {
            int faktor = b ^ rez[0];
            System.arraycopy(rez, 1, rez, 0, rez.length - 1);
            rez[rez.length - 1] = 0;
            for (int i = 0; i < div.length; i++) {
                rez[i] ^= mnozi(div[i], faktor);
            }
        }
        return rez;
    }

    /** Retci QR matrice kao nizovi znakova '0' i '1'. */
    static List<String> redovi(String tekst) {
        // Flattens the matrica result one row per string, so each string is n characters long.
        boolean[][] mat = matrica(tekst);
        List<String> out = new ArrayList<>();
        for (boolean[] red : mat) {
            StringBuilder sb = new StringBuilder();
            for (boolean b : red) sb.append(b ? '1' : '0');
            out.add(sb.toString());
        }
        return out;
    }

    static boolean[][] matrica(String tekst) {
        byte[] b = tekst.getBytes(StandardCharsets.UTF_8);
        int v = 1;
        while (v <= 10) {
            // The length is a 4-bit mode indicator, a count field (8 bits below version 10, 16 at
            // version 10) and 8 bits per byte. For 20 bytes that is 172 bits; v=1 holds 128 and
            // v=2 holds 224, so v=2 is chosen.
            int bitova = 4 + (v < 10 ? 8 : 16) + 8 * b.length;
            if (bitova <= 8 * podatkovnih(v)) break;
            v++;
        }
        if (v > 10) throw new IllegalArgumentException("Predug tekst za QR kod.");

        List<Integer> bitovi = new ArrayList<>();
        dodaj(bitovi, 0b0100, 4);
        dodaj(bitovi, b.length, v < 10 ? 8 : 16);
        for (byte c : b) dodaj(bitovi, c & 0xFF, 8);
        int kapacitet = 8 * podatkovnih(v);
        // The terminator is up to four zero bits but never goes past capacity.
        dodaj(bitovi, 0, Math.min(4, kapacitet - bitovi.size()));
        dodaj(bitovi, 0, (8 - bitovi.size() % 8) % 8);
        // XORing with 0xEC^0x11 swaps i between 0xEC and 0x11, so the pad bytes alternate until
        // capacity is reached.
        for (int i = 0xEC; bitovi.size() < kapacitet; i ^= 0xEC ^ 0x11) dodaj(bitovi, i, 8);

        List<Integer> rijeci = new ArrayList<>();
        for (int i = 0; i < bitovi.size(); i += 8) {
            int r = 0;
            for (int j = 0; j < 8; j++) r = (r << 1) | bitovi.get(i + j);
            rijeci.add(r);
        }

        int blokova = BLOKOVA[v], ec = EC_M[v], ukupno = ukupnoModula(v) / 8;
        // Codewords that do not divide evenly go to the last blocks, each of which gets one extra
        // data word. For v=9 there are 292 words in 5 blocks: kratkih=3 and duljinaP=36, so
        // 3*36+2*37 gives the 182 data words.
        int kratkih = blokova - ukupno % blokova;
        int duljinaP = ukupno / blokova - ec;
        int[] div = djelitelj(ec);
        List<List<Integer>> blokovi = new ArrayList<>();
        int offset = 0;
        for (int blok = 0; blok < blokova; blok++) {
            int dl = duljinaP + (blok < kratkih ? 0 : 1);
            List<Integer> rijeciBloka = new ArrayList<>(rijeci.subList(offset, offset + dl));
            offset += dl;
            int[] r = ostatak(rijeciBloka, div);
            // A placeholder 0 gives short blocks the same length as long ones for the column-wise
            // interleave below.
            if (blok < kratkih) rijeciBloka.add(0);
            for (int k : r) rijeciBloka.add(k);
            blokovi.add(rijeciBloka);
        }

        List<Integer> niz = new ArrayList<>();
        // Takes word i from every block in turn and skips the placeholder at index duljinaP in the
        // short blocks.
        for (int i = 0; i < blokovi.get(0).size(); i++)
            for (int blok = 0; blok < blokova; blok++)
                if (i != duljinaP || blok >= kratkih) niz.add(blokovi.get(blok).get(i));

        // The side length grows by 4 per version; v=1 gives 21.
        int n = 17 + 4 * v;
        boolean[][] mat = new boolean[n][n];
        boolean[][] rez = new boolean[n][n];

        // Timing patterns on row and column 6 are dark at even indices; the finders drawn next
        // overwrite where they cross.
        for (int i = 0; i < n; i++) {
            postavi(mat, rez, 6, i, i % 2 == 0);
            postavi(mat, rez, i, 6, i % 2 == 0);
        }
        // The three finders are centred 3 modules in from the corners, and their light separator
        // ring (distance 4) is clipped to the matrix.
        tragac(mat, rez, n, 3, 3);
        tragac(mat, rez, n, n - 4, 3);
        tragac(mat, rez, n, 3, n - 4);
        int[] port = PORAVNANJE[v];
        for (int i = 0; i < port.length; i++)
            for (int j = 0; j < port.length; j++) {
                // Skips the three alignment positions that would land on finders. Modules at
                // distance 0 or 2 from the centre are dark.
                if (i == 0 && (j == 0 || j == port.length - 1) || i == port.length - 1 && j == 0) continue;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        postavi(mat, rez, port[i] + dx, port[j] + dy,
                                Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        if (v >= 7) {
            int r = v;
            // Computes the 12-bit BCH remainder of the 6-bit version with generator 0x1F25 and
            // writes the 18 bits as two mirrored 3x6 blocks.
            for (int i = 0; i < 12; i++) r = (r << 1) ^ ((r >>> 11) * 0x1F25);
            int poruka = (v << 12) | r;
            for (int i = 0; i < 18; i++) {
                boolean bit = ((poruka >>> i) & 1) != 0;
                int a = n - 11 + i % 3, c = i / 3;
                postavi(mat, rez, a, c, bit);
                postavi(mat, rez, c, a, bit);
            }
        }
        // Format is written with mask 0 only to reserve its modules before placement; the real
        // values come after the mask search.
        format(mat, rez, n, 0);

        int bitIdx = 0;
        for (int stupac = n - 1; stupac >= 1; stupac -= 2) {
            // Column 6 holds the timing pattern, so the pairs shift to 5-4, 3-2 and 1-0.
            if (stupac == 6) stupac = 5;
            for (int vr = 0; vr < n; vr++)
                for (int pr = 0; pr < 2; pr++) {
                    // ((stupac+1)&2)==0 selects upward traversal; for v=1 the first pair, columns
                    // 20 and 19, is filled bottom to top.
                    int x = stupac - pr, y = (stupac + 1 & 2) == 0 ? n - 1 - vr : vr;
                    // Reserved modules are skipped, and modules left once the bits run out stay
                    // light.
                    if (!rez[y][x] && bitIdx < niz.size() * 8) {
                        mat[y][x] = ((niz.get(bitIdx >>> 3) >>> (7 - (bitIdx & 7))) & 1) != 0;
                        bitIdx++;
                    }
                }
        }

        int najbolja = 0, bodovi = Integer.MAX_VALUE;
        for (int mask = 0; mask < 8; mask++) {
            // Masking is an XOR, so the second primijeni call restores mat for the next mask.
            // Format is rewritten with each mask before scoring.
            primijeni(mat, rez, n, mask);
            format(mat, rez, n, mask);
            int kaznaMaske = kazna(mat);
            // The strict comparison makes ties keep the lower mask number.
            if (kaznaMaske < bodovi) { bodovi = kaznaMaske; najbolja = mask; }
            primijeni(mat, rez, n, mask);
        }
        primijeni(mat, rez, n, najbolja);
        format(mat, rez, n, najbolja);
        return mat;
    }

    private static void dodaj(List<Integer> niz, int vrij, int duljina) {
        // Appends the low duljina bits of vrij, most significant first; a length of 0 appends
        // nothing.
        for (int i = duljina - 1; i >= 0; i--) niz.add((vrij >>> i) & 1);
    }

    private static void postavi(boolean[][] mat, boolean[][] r, int x, int y, boolean bit) {
        // Coordinates are (x, y), column then row, so the array is indexed [y][x].
        mat[y][x] = bit;
        r[y][x] = true;
    }

    private static void tragac(boolean[][] mat, boolean[][] r, int n, int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++)
            for (int dx = -4; dx <= 4; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dy)), x = cx + dx, y = cy + dy;
                if (x < 0 || x >= n || y < 0 || y >= n) continue;
                postavi(mat, r, x, y, d != 2 && d != 4);
            }
    }

    private static void format(boolean[][] mat, boolean[][] r, int n, int mask) {
        int razina = 0b00; // M
        int poruka = (razina << 3) | mask;
        int rem = poruka;
        // Computes the 10-bit BCH remainder with generator 0x537. The 15-bit word is XORed with
        // 0x5412 and written twice, once around the top-left finder and once split between the
        // other two.
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = ((poruka << 10) | rem) ^ 0x5412;
        for (int i = 0; i <= 5; i++) postavi(mat, r, 8, i, bit(bits, i));
        postavi(mat, r, 8, 7, bit(bits, 6));
        postavi(mat, r, 8, 8, bit(bits, 7));
        postavi(mat, r, 7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) postavi(mat, r, 14 - i, 8, bit(bits, i));
        for (int i = 0; i < 8; i++) postavi(mat, r, n - 1 - i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) postavi(mat, r, 8, n - 15 + i, bit(bits, i));
        postavi(mat, r, 8, n - 8, true);
    }

    private static boolean bit(int broj, int i) {
        return ((broj >>> i) & 1) != 0;
    }

    private static boolean maska(int mask, int x, int y) {
        // x is the column and y the row; true means the data module is inverted.
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return x * y % 2 + x * y % 3 == 0;
            case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
            default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    private static void primijeni(boolean[][] mat, boolean[][] r, int n, int mask) {
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (!r[y][x] && maska(mask, x, y)) mat[y][x] = !mat[y][x];
    }

    private static int kazna(boolean[][] mat) {
        // Sums four penalties: runs of 5 or more same-coloured modules (3 plus 1 per module over
        // 5), 40 per finder-like 1011101 with four light modules on one side, 3 per
        // single-coloured 2x2 square, and 10 per 5% the dark share differs from half.
        int n = mat.length, rez = 0;
        boolean[] obrazac = {true, false, true, true, true, false, true, false, false, false, false};
        for (int os = 0; os < 2; os++)
            for (int a = 0; a < n; a++) {
                int duljina = 1;
                // Running b up to n closes the final run at the row end.
                for (int b = 1; b <= n; b++) {
                    if (b < n && modul(mat, os, a, b) == modul(mat, os, a, b - 1)) duljina++;
                    else {
                        if (duljina >= 5) rez += 3 + (duljina - 5);
                        duljina = 1;
                    }
                }
                for (int b = 0; b + 10 < n + 1; b++) {
                    boolean ispred = true, iza = true;
                    for (int i = 0; i < 11; i++) {
                        // The last window reaches one module past the edge, which counts as light.
                        boolean mod = b + i < n && modul(mat, os, a, b + i);
                        if (mod != obrazac[i]) ispred = false;
                        if (mod != obrazac[10 - i]) iza = false;
                    }
                    if (ispred || iza) rez += 40;
                }
            }
        for (int y = 0; y < n - 1; y++)
            for (int x = 0; x < n - 1; x++) {
                boolean bit = mat[y][x];
                if (bit == mat[y][x + 1] && bit == mat[y + 1][x] && bit == mat[y + 1][x + 1]) rez += 3;
            }
        int crnih = 0;
        for (boolean[] red : mat) for (boolean b : red) if (b) crnih++;
        int razlika = Math.abs(crnih * 20 - n * n * 10);
        // For n=21 with 265 dark modules, |5300-4410|=890 and 890/441=2, which gives 20 points.
        return rez + razlika / (n * n) * 10;
    }

    private static boolean modul(boolean[][] mat, int os, int a, int b) {
        // os 0 reads along row a and os 1 along column a.
        return os == 0 ? mat[a][b] : mat[b][a];
    }

    /** Množenje u Galoisovu polju GF(256). */
    private static int mnozi(int x, int y) {
        int rez = 0;
        // Shift-and-add multiplication from the top bit of y down, reducing by 0x11D whenever the
        // value overflows 8 bits.
        for (int i = 7; i >= 0; i--)
            rez = (rez << 1) ^ ((rez >>> 7) * 0x11D) ^ (((y >>> i) & 1) * x);
        return rez & 0xFF;
    }
}
