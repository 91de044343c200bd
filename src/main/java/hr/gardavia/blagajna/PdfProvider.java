/*
 * Lets other apps read, and not write, the PDFs that Dokument keeps in cache/dokumenti, through
 * content URIs built by Dokument.podijeli. openFile and query both resolve the URI through
 * datoteka. It accepts only a plain existing file name ending in ".pdf" and otherwise throws
 * FileNotFoundException. query gives receivers the display name and size. insert, delete and
 * update change nothing.
 */
package hr.gardavia.blagajna;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PdfProvider extends ContentProvider {

    /**
     * Dokument.podijeli builds its URIs with this authority, so they reach this provider only if
     * it is registered under the same one.
     */
    static final String AUTORITET = "hr.citytaxiumag.sandifiskal.dokumenti";

    private File datoteka(Uri uri) throws FileNotFoundException {
        // samo postojeći PDF iz cache/dokumenti, bez putanja u imenu
        File dir = new File(getContext().getCacheDir(), "dokumenti");
        String ime = uri.getLastPathSegment();
        // Allows letters, digits, dot, underscore and hyphen, then ".pdf". "racun_7.pdf" passes,
        // while "a/b.pdf" or "racun.PDF" is rejected.
        if (ime == null || !ime.matches("[A-Za-z0-9._-]+\\.pdf")) throw new FileNotFoundException();
        File f = new File(dir, ime);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain read is refused as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(datoteka(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] stupci, String uvjet, String[] argumenti, String redoslijed) {
        // naziv i veličina dokumenta
        try {
            File f = datoteka(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE});
            // A single row that receivers use to name and size the attachment.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            // Invalid or missing files produce a null cursor rather than an exception.
            return null;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String uvjet, String[] argumenti) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String uvjet, String[] argumenti) { return 0; }
}
