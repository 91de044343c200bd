/*
 * Draws a rounded, glass-like tile in a given tint and keeps the result as a bitmap, one for the
 * normal state and one for the pressed state. draw picks the cached bitmap for the current state
 * and redraws it through nacrtaj only when it is missing or the bounds size has changed.
 * onStateChange tracks android.R.attr.state_pressed, flips pritisnut and invalidates, which leads
 * to a draw of the other bitmap. nacrtaj, oblak and the blend helpers all share the single Paint
 * p, the RectF r and the Path oblik, so each drawing step sets the shader, style and mask filter
 * it needs.
 */
package hr.gardavia.blagajna;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Staklena pločica obojena zadanom tintom. Crtež se sprema u bitmapu, posebno
 * za normalno i za pritisnuto stanje.
 */
final class Staklo extends Drawable {

    private final int tinta;

    /**
     * Scale unit for every offset, stroke and blur in nacrtaj.
     */
    private final float d;

    /**
     * Corner radius, twelve scale units; nacrtaj caps it at half the tile height.
     */
    private final float kut;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Carries the alpha and colour filter set on the drawable to the cached bitmap in draw.
     */
    private final Paint prikaz = new Paint();

    private final RectF r = new RectF();

    private final Path oblik = new Path();

    /**
     * Cached rendering for the normal state; draw replaces it when the bounds size changes.
     */
    private Bitmap slika;

    /**
     * Cached rendering for the pressed state, kept apart so pressing does not discard the normal
     * bitmap.
     */
    private Bitmap slikaPritisnut;

    private boolean pritisnut;

    Staklo(int tinta, float d) {
        this.tinta = tinta;
        this.d = d;
        kut = d * 12f;
    }

    /** Linearno miješanje dviju boja po svim kanalima, uključujući alfu. */
    private static int mijesaj(int a, int b, float t) {
        // Each channel moves by fraction t from a to b; for example, a red of 100 blended toward
        // white with t 0.1 gives 100 + 155 * 0.1 = 115.5, which rounds to 116.
        float aA = Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t;
        float aR = Color.red(a) + (Color.red(b) - Color.red(a)) * t;
        float aG = Color.green(a) + (Color.green(b) - Color.green(a)) * t;
        float aB = Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t;
        return Color.argb(Math.round(aA), Math.round(aR), Math.round(aG), Math.round(aB));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();
        // Empty bounds would make Bitmap.createBitmap throw, so nothing is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap slika;
        if (pritisnut) {
            slika = slikaPritisnut;
        } else {
            slika = this.slika;
        }
        // A cached bitmap is reused only while its size matches the bounds exactly; a resize from
        // 200x80 to 210x80 forces a full redraw.
        if (slika == null || slika.getWidth() != w || slika.getHeight() != h) {
            slika = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            nacrtaj(new Canvas(slika), w, h);
            if (pritisnut) {
                slikaPritisnut = slika;
            } else {
                this.slika = slika;
            }
        }
        // The bitmap already holds the whole picture at bounds size, so it is copied unscaled at
        // the top-left corner of the bounds.
        canvas.drawBitmap(slika, bounds.left, bounds.top, prikaz);
    }

    private void nacrtaj(Canvas canvas, int w, int h) {
        // Pomak sjene ispod ploče; pritisnuta ploča se spušta i sjena se skraćuje.
        float depresija = pritisnut ? 1.0f * d : 3.5f * d;
        float l = 1f;
        float desno = w - 1f;
        // Pressed tiles start 2.5 units lower and end 2.5 units lower, so the height stays the
        // same and the body shifts down. With d 2 and an 80 px bounds height, normal gives top 0
        // and bottom 73, pressed gives 5 and 78, both 73 high.
        float t = pritisnut ? 2.5f * d : 0f;
        float bot = h - 3.5f * d + (pritisnut ? 2.5f * d : 0f);
        // The tile width, used as the horizontal scale for every relative coordinate below.
        float sirina = desno - l;
        float visina = bot - t;
        if (sirina <= 0f || visina <= 0f) {
            return;
        }
        // With d 2 the corner would be 24; a tile only 30 high gets 15 instead, so the rounding
        // never exceeds a semicircle.
        float rr = Math.min(kut, visina / 2f);

        // Dva sloja sjene ispod ploče.
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(pritisnut ? 0x32000000 : 0x46000000);
        r.set(l + d, t + depresija, desno - d, bot + depresija);
        canvas.drawRoundRect(r, rr, rr, p);
        p.setColor(pritisnut ? 0x28000000 : 0x3C000000);
        r.set(l + d * 0.5f, t + depresija * 0.5f, desno - d * 0.5f, bot + depresija * 0.5f);
        canvas.drawRoundRect(r, rr, rr, p);

        r.set(l, t, desno, bot);
        // Light tints get a brighter top and a softer bottom, and dark tints the reverse, so the
        // gradient stays visible at both ends.
        int svijetlo = mijesaj(tinta, Color.WHITE, jeSvijetla() ? 0.10f : 0.07f);
        int tamno = mijesaj(tinta, Color.BLACK, jeSvijetla() ? 0.22f : 0.30f);
        // The colour is black with full alpha because the shader supplies the colours and the
        // paint alpha still multiplies them.
        p.setColor(Color.BLACK);
        p.setShader(new LinearGradient(0f, t, 0f, bot,
                new int[]{svijetlo, tinta, tamno},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, rr, rr, p);

        // Clouds, waves and the two glints are clipped to the tile's rounded shape; the edge
        // stroke drawn after restoreToCount is not clipped.
        int clip = canvas.save();
        oblik.reset();
        oblik.addRoundRect(r, rr, rr, Path.Direction.CW);
        canvas.clipPath(oblik);

        // Meki oblaci svjetla unutar ploče.
        int metal = jeSvijetla() ? 0xFFFFFFFF : 0xFFD8DCE2;
        // Cloud radii take the larger of a width share and a height share, so narrow, tall tiles
        // still get visible clouds.
        oblak(canvas, l + sirina * 0.18f, t + visina * 0.80f, Math.max(sirina * 0.42f, visina),
                prozirno(metal, 46));
        oblak(canvas, l + sirina * 0.62f, t + visina * 0.95f, Math.max(sirina * 0.38f, visina * 0.9f),
                prozirno(metal, 34));
        oblak(canvas, l + sirina * 0.92f, t + visina * 0.35f, Math.max(sirina * 0.22f, visina * 0.7f),
                prozirno(metal, 30));

        // Blur radius is at least five units, or 22 % of the height on taller tiles.
        float mekoca = Math.max(d * 5f, visina * 0.22f);
        BlurMaskFilter maska = new BlurMaskFilter(mekoca, BlurMaskFilter.Blur.NORMAL);

        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The mask filter stays on the shared paint for both wave paths and is cleared right after
        // them, before the fills that follow.
        p.setMaskFilter(maska);

        // Dva zamućena vala preko ploče.
        Path val1 = new Path();
        // Both waves start and end outside the tile and are cut by the clip, so their round caps
        // never show.
        val1.moveTo(l - sirina * 0.05f, t + visina * 0.92f);
        val1.cubicTo(l + sirina * 0.22f, t + visina * 0.50f,
                l + sirina * 0.40f, t + visina * 1.02f,
                l + sirina * 0.62f, t + visina * 0.66f);
        val1.cubicTo(l + sirina * 0.80f, t + visina * 0.38f,
                l + sirina * 0.92f, t + visina * 0.80f,
                l + sirina * 1.05f, t + visina * 0.58f);
        p.setStrokeWidth(Math.max(d * 8f, visina * 0.34f));
        p.setColor(prozirno(metal, jeSvijetla() ? 0x46 : 0x2A));
        canvas.drawPath(val1, p);

        Path val2 = new Path();
        val2.moveTo(l + sirina * 0.30f, t + visina * 1.10f);
        val2.cubicTo(l + sirina * 0.45f, t + visina * 0.70f,
                l + sirina * 0.60f, t + visina * 0.95f,
                l + sirina * 0.85f, t + visina * 0.30f);
        p.setStrokeWidth(Math.max(d * 5f, visina * 0.20f));
        p.setColor(prozirno(metal, jeSvijetla() ? 0x37 : 0x20));
        canvas.drawPath(val2, p);

        p.setMaskFilter(null);
        p.setStyle(Paint.Style.FILL);

        // Sjaj u gornjoj polovici ploče.
        RectF k = new RectF(l + 2f * d, t + 1.5f * d, desno - 2f * d, t + visina * 0.5f);
        p.setColor(Color.BLACK);
        p.setShader(new LinearGradient(0f, k.top, 0f, k.bottom,
                Color.argb(pritisnut ? 35 : (jeSvijetla() ? 75 : 55), 255, 255, 255),
                Color.argb(6, 255, 255, 255),
                Shader.TileMode.CLAMP));
        // Corners are reduced by two units to follow the inset of the highlight rectangle from the
        // tile edge.
        canvas.drawRoundRect(k, rr - 2f * d, rr - 2f * d, p);

        // Blagi odsjaj pri dnu ploče.
        p.setColor(Color.BLACK);
        p.setShader(new LinearGradient(0f, bot - visina * 0.22f, 0f, bot,
                Color.argb(0, 255, 255, 255),
                Color.argb(28, 255, 255, 255),
                Shader.TileMode.CLAMP));
        canvas.drawRect(l, bot - visina * 0.22f, desno, bot, p);

        canvas.restoreToCount(clip);

        // Svijetli rub ploče.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(d * 1.2f);
        p.setColor(Color.BLACK);
        p.setShader(new LinearGradient(0f, t, 0f, bot,
                Color.argb(150, 255, 255, 255),
                Color.argb(40, 255, 255, 255),
                Shader.TileMode.CLAMP));
        // The stroke is moved inward by half its 1.2-unit width so it lies entirely inside the
        // tile body.
        r.inset(d * 0.6f, d * 0.6f);
        canvas.drawRoundRect(r, rr, rr, p);

        // The shared paint is left as a plain fill without a shader for the next nacrtaj call.
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
    }

    /** Percepcijska svjetlina tinte iznad praga. */
    private boolean jeSvijetla() {
        // Weighted channel sum (299, 587, 114 per thousand) in integer arithmetic; white gives 255
        // and counts as light, pure red gives 76 and counts as dark.
        int luminanca = (Color.red(tinta) * 299 + Color.green(tinta) * 587 + Color.blue(tinta) * 114)
                / 1000;
        return luminanca > 140;
    }

    /** Kružni radijalni gradijent koji prema rubu prelazi u potpunu prozirnost. */
    private void oblak(Canvas canvas, float cx, float cy, float velicina, int boja) {
        p.setColor(Color.BLACK);
        // RadialGradient rejects a radius of zero or less, so its radius has a floor of one pixel,
        // while the circle keeps the requested size.
        p.setShader(new RadialGradient(cx, cy, Math.max(1f, velicina),
                new int[]{boja, prozirno(boja, Color.alpha(boja) / 3), 0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, velicina, p);
    }

    /**
     * Keeps the RGB of boja and puts alpha in the top byte; alpha must be 0–255, for example
     * prozirno(0xFFD8DCE2, 46) gives 0x2ED8DCE2.
     */
    private static int prozirno(int boja, int alpha) {
        return (alpha << 24) | (boja & 0xFFFFFF);
    }

    @Override
    protected boolean onStateChange(int[] stanja) {
        boolean sadPritisnut = false;
        // Pressed is true only if the state set contains state_pressed; other states are ignored.
        for (int stanje : stanja) {
            if (stanje == android.R.attr.state_pressed) {
                sadPritisnut = true;
            }
        }
        // Returns true only when the pressed flag actually changes, so the view redraws only on a
        // real transition.
        if (sadPritisnut != pritisnut) {
            pritisnut = sadPritisnut;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        prikaz.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        prikaz.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Without true here the framework would not pass state changes to onStateChange.
        return true;
    }
}
