package hr.gardavia.blagajna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/** The start: the app against the stand-in server, its first screen saved as target/pocetak.png. */
public class Pokretanje extends Okolina {
    @Test
    public void pokreni_i_spremi_prvi_zaslon() throws Exception {
        pokreni();
        cekaj("Zatraži aktivacijski kod");
        View korijen = akt.getWindow().getDecorView();
        Bitmap slika = Bitmap.createBitmap(korijen.getWidth(), korijen.getHeight(), Bitmap.Config.ARGB_8888);
        korijen.draw(new Canvas(slika));
        try (FileOutputStream van = new FileOutputStream("target/pocetak.png")) {
            slika.compress(Bitmap.CompressFormat.PNG, 100, van);
        }
    }
}
