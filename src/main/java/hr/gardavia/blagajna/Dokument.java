/*
 * Writes PDF bytes into a cache subfolder, then hands that file to the system in one of three
 * ways: a "create document" picker, a share chooser, or the print service. Saving takes two steps.
 * spremi records the file in the static field zadnji and opens the picker. zapisiOdabrano later
 * copies that file to whatever Uri the picker returned. Sharing builds a content URI that
 * PdfProvider resolves back to the same cache subfolder, so the folder name and file names must
 * suit both classes.
 */
package hr.gardavia.blagajna;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class Dokument {
    /**
     * Request code for the picker started by spremi; the activity's result handler must match it
     * to pass the chosen Uri on to zapisiOdabrano.
     */
    static final int SPREMI = 0x1005; // "Spremi kao…"

    /**
     * Shared static state: the file last offered for saving. It is null until the first spremi
     * call, and each later call overwrites it; a recreated process reads it back from the
     * preferences.
     */
    static File zadnji;

    private Dokument() {}

    // PDF spremljen u međuspremnik (cache/dokumenti/)
    static File zapisi(Activity a, String ime, byte[] podaci) throws Exception {
        // This folder name must match the one PdfProvider.datoteka reads from, or shared files
        // will not be found.
        File dir = new File(a.getCacheDir(), "dokumenti");
        dir.mkdirs();
        File f = new File(dir, ime);
        // An existing file with the same name is overwritten.
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(podaci);
        }
        return f;
    }

    // Sustavni odabir odredišta
    static void spremi(Activity a, File pdf) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, pdf.getName());
        // Recorded before the picker starts because the chosen Uri only arrives in a later
        // activity-result callback.
        zadnji = pdf;
        a.getSharedPreferences("postavke", 0).edit().putString("zadnjiPdf", pdf.getPath()).apply();
        a.startActivityForResult(i, SPREMI);
    }

    static void zapisiOdabrano(Activity a, Uri odabran) throws Exception {
        String put = a.getSharedPreferences("postavke", 0).getString("zadnjiPdf", null);
        if (zadnji == null && put != null) zadnji = new File(put);
        // With nothing offered or no target Uri, it returns without writing anything.
        if (zadnji == null || odabran == null) return;
        try (InputStream in = new FileInputStream(zadnji);
             OutputStream out = a.getContentResolver().openOutputStream(odabran)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read signals end of stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    // Dijalog „Pošalji…" dobiva PDF kroz PdfProvider
    static void podijeli(Activity a, File pdf, String naslov) {
        // Only the file name goes into the URI, so the file must sit in cache/dokumenti and match
        // PdfProvider's name pattern: "racun_12.pdf" works, but "račun 12.pdf" is rejected.
        Uri uri = Uri.parse("content://" + PdfProvider.AUTORITET + "/" + pdf.getName());
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, naslov)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Grants read access through both the ClipData and the flags on the send intent and the
        // chooser, so the receiving app can open the URI.
        i.setClipData(ClipData.newRawUri(naslov, uri));
        a.startActivity(Intent.createChooser(i, "Pošalji: " + naslov)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    static void ispisi(Activity a, File pdf, String naslov) {
        PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
        pm.print(naslov, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal can,
                                 LayoutResultCallback cb, Bundle x) {
                // No page count is given; true marks the layout as changed, so the print system
                // goes on to call onWrite.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor dst,
                                CancellationSignal can, WriteResultCallback cb) {
                try (InputStream in = new FileInputStream(pdf);
                     OutputStream out = new FileOutputStream(dst.getFileDescriptor())) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    // The whole file is copied whatever ranges were requested, so every page is
                    // reported as written.
                    cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    cb.onWriteFailed(e.getMessage());
                }
            }
        }, null);
    }
}
