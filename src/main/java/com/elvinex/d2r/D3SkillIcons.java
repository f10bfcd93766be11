package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches the D3 action bar: once a second the game surface is copied at
 * render resolution, the key labels under the skill slots are found by
 * matching them against letters rendered with the system's bold font, and
 * the icon square above each label is captured as that key's picture once
 * it has shown the same picture on two captures in a row.
 *
 * Geometry is given in units of a 900 px high render and scaled to the
 * actual frame height.
 */
final class D3SkillIcons {

    /** Centre and half height of the label row. */
    static final float LETTER_Y = 857f, BAND_HALF_H = 11f;
    /** Half side of the icon square above a label. */
    static final float ICON_HALF = 16f;
    /** Side of a captured icon. */
    static final int ICON_PX = 96;
    /** Delay of the first capture after start or after the gate opens. */
    static final long RESUME_MS = 500;

    static final String[] LABELS = { "A", "B", "X", "Y", "L", "R", "ZL", "ZR" };
    /** Key codes, in the order of LABELS. */
    static final int[] KEYS = { D3PadView.K_A, D3PadView.K_B, D3PadView.K_X, D3PadView.K_Y,
            D3PadView.K_L, D3PadView.K_R, D3PadView.K_ZL, D3PadView.K_ZR };

    /* ---- label detection -------------------------------------------- */
    /** Horizontal extent of the label strip. */
    static final float BAND_X0 = 30f, BAND_X1 = 500f;
    /** Size limits of one label. */
    static final float GLYPH_MIN_H = 7f, GLYPH_MAX_H = 17f,
            GLYPH_MAX_W = 30f, GLYPH_MIN_W = 3f,
            /** Blank columns tolerated inside one label (ZL, ZR). */
            GLYPH_GAP = 2f;
    /** Side of the grid a label is sampled onto for matching. */
    static final int G = 10;
    /** Minimum template score, and the lead the best template needs over
     *  the runner-up. */
    static final float ACCEPT = 0.40f, MARGIN = 0.12f,
            /** Lead needed when the two best templates are ZL and ZR. */
            MARGIN_ZLR = 0.05f,
            /** Weight of the aspect-ratio mismatch in a template score. */
            ASPECT_W = 0.6f;
    /** Side of the grid an icon is sampled onto for comparison. */
    static final int SIG = 12;
    /** Offset from a label's centre to its icon's centre. */
    static final float SLOT_DY = -23.5f;

    static final long PERIOD_MS = 1000;
    /** Captures without its label after which a key's icon is dropped. */
    static final int DROP_FRAMES = 20;
    /** Mean luminance below which a slot counts as dark. */
    static final float BLACK_LUM = 12f,
            /** Correlation at which two icon samples count as the same picture. */
            SAME = 0.85f,
            /** Luminance ratio below which the same picture counts as dimmed by a cooldown. */
            COOLDOWN_DARK = 0.85f;

    /** Captured icons by key code. Replaced as a whole by the background
     *  thread; readers only ever see an unmodifiable map. */
    private volatile Map<Integer, Bitmap> icons = Collections.emptyMap();
    /**
     * Returns null for a key with no captured icon.
     */
    Bitmap icon(int key) { return icons.get(key); }

    private final DmActivity act;
    private final Runnable changed;
    /* ---- glyph templates -------------------------------------------- */
    /** label grid */ private final float[][] tmplGrid = new float[LABELS.length][];
    private final float[] tmplAspect = new float[LABELS.length];

    D3SkillIcons(DmActivity act, Runnable changed) {
        this.act = act;
        this.changed = changed;
    }

    private void templates() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setTextSize(64);
        p.setColor(0xffffffff);
        for (int i = 0; i < LABELS.length; i++) {
            Bitmap tmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            new Canvas(tmp).drawText(LABELS[i], 10, 80, p);
            int[] px = new int[200 * 100];
            tmp.getPixels(px, 0, 200, 0, 0, 200, 100);
            tmp.recycle();
            float[] w = new float[px.length];
            // White text on a transparent bitmap, so alpha alone is the ink weight.
            for (int k = 0; k < px.length; k++) w[k] = (px[k] >>> 24 & 0xff) / 255f;
            int[] b = bbox(w, 200, 0, 0, 200, 100);
            if (b != null) {
                tmplGrid[i] = grid(w, 200, b[0], b[1], b[2] - b[0], b[3] - b[1]);
                tmplAspect[i] = (b[2] - b[0]) / (float) (b[3] - b[1]);
            }
        }
    }

    private static int[] bbox(float[] w, int stride,
                              int x0, int y0, int x1, int y1) {
        int ax = Integer.MAX_VALUE, ay = Integer.MAX_VALUE, bx = -1, by = -1;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++)
            if (w[y * stride + x] > 0.5f) {
                if (x < ax) ax = x;
                if (y < ay) ay = y;
                if (x > bx) bx = x;
                if (y > by) by = y;
            }
        // The right and bottom bounds are exclusive. The result is null when no pixel exceeds 0.5.
        return bx < 0 ? null : new int[] { ax, ay, bx + 1, by + 1 };
    }

    /** Area-weighted resampling of the box onto a G x G grid. */
    private static float[] grid(float[] w, int stride,
                                int x0, int y0, int bw, int bh) {
        float[] g = new float[G * G];
        for (int gy = 0; gy < G; gy++) {
            // Example: bh = 15 gives cells 1.5 px high. Cell 0 takes row 0 fully and row 1 at half
            // weight.
            float ya = gy * bh / (float) G, yb = (gy + 1) * bh / (float) G;
            for (int gx = 0; gx < G; gx++) {
                float xa = gx * bw / (float) G, xb = (gx + 1) * bw / (float) G;
                float s = 0;
                for (int py = (int) ya; py < yb; py++) {
                    float oy = Math.min(yb, py + 1) - Math.max(ya, py);
                    if (oy <= 0) continue;
                    for (int px = (int) xa; px < xb; px++) {
                        float ox = Math.min(xb, px + 1) - Math.max(xa, px);
                        if (ox <= 0) continue;
                        s += ox * oy * w[(y0 + py) * stride + x0 + px];
                    }
                }
                // Dividing by the cell area gives mean coverage from 0 to 1.
                g[gy * G + gx] = s / ((xb - xa) * (yb - ya));
            }
        }
        return g;
    }

    /** Normalised cross-correlation; 0 when either input is flat. */
    private static float corr(float[] a, float[] b) {
        float ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        float ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            float x = a[i] - ma, y = b[i] - mb;
            ab += x * y;
            aa += x * x;
            bb += y * y;
        }
        // A blank or uniform tile scores 0 against every template.
        return aa <= 1e-6f || bb <= 1e-6f ? 0 : ab / (float) Math.sqrt(aa * bb);
    }

    /** Index into LABELS of the best match for the tile, or -1 when no
     *  match is clear enough. */
    private int recognise(float[] w, int stride,
                          int tx0, int ty0, int tw, int th) {
        float[] g = grid(w, stride, tx0, ty0, tw, th);
        float asp = tw / (float) th;
        int best = -1, second = -1;
        float bs = -9, ss = -9;
        for (int i = 0; i < LABELS.length; i++) {
            if (tmplGrid[i] == null) continue;
            float s = corr(g, tmplGrid[i])
                    - ASPECT_W * Math.abs((float) Math.log(asp / tmplAspect[i]));
            if (s > bs) {
                second = best;
                ss = bs;
                best = i;
                bs = s;
            } else if (s > ss) {
                second = i;
                ss = s;
            }
        }
        // Example: best 0.70, runner-up 0.60 gives a lead of 0.10. That is rejected, unless both
        // are Z labels.
        if (best < 0 || bs < ACCEPT) return -1;
        // ZL and ZR share the Z and differ only in the second letter, hence the smaller lead.
        boolean zPair = second >= 0 && LABELS[best].startsWith("Z") && LABELS[second].startsWith("Z");
        return bs - ss >= (zPair ? MARGIN_ZLR : MARGIN) ? best : -1;
    }

    /* ---- captures ---------------------------------------------------- */
    private boolean busy;
    private volatile boolean gate;
    private volatile Handler bg;
    private HandlerThread thread;
    private Bitmap frame;

    void start() {
        if (thread != null) return;
        // A copy still pending at stop() was dropped with its looper, so its callback never
        // cleared busy.
        busy = false;
        thread = new HandlerThread("d3-skill-icons");
        thread.start();
        bg = new Handler(thread.getLooper());
        bg.post(this::templates);
        bg.postDelayed(tick, RESUME_MS);
    }

    void stop() {
        if (thread == null) return;
        // quitSafely lets a message already running finish; later ticks see bg as null and stop.
        bg.removeCallbacksAndMessages(null);
        thread.quitSafely();
        thread = null;
        bg = null;
    }

    void setGate(boolean on) {
        // A restart happens only on the closed-to-open transition; repeated calls with true change
        // nothing.
        boolean was = gate;
        gate = on;
        Handler h = bg;
        if (on && !was && h != null) {
            // Removing the pending tick first keeps a single tick chain. Opening the gate always
            // delays the next capture by RESUME_MS.
            h.removeCallbacks(tick);
            h.postDelayed(tick, RESUME_MS);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Handler h = bg;
            if (h == null) return;
            // The next tick is scheduled before any work, so the loop keeps running while the gate
            // is closed or a copy is busy.
            h.postDelayed(this, PERIOD_MS);
            // busy keeps a second copy from writing into frame while one is still pending.
            if (gate && !busy) request();
        }
    };

    private void request() {
        SurfaceView v = act.gameSurface();
        int[] gs = act.d3RenderSize();
        if (v == null || gs == null || gs[0] <= 0 || gs[1] <= 0) return;
        try {
            if (!v.getHolder().getSurface().isValid()) return;
            // The bitmap is reused and reallocated only when the render size changes.
            if (frame == null || frame.getWidth() != gs[0] || frame.getHeight() != gs[1])
                frame = Bitmap.createBitmap(gs[0], gs[1], Bitmap.Config.ARGB_8888);
            busy = true;
            Handler h = bg;
            // The callback runs on the background handler, so busy, frame and the per-key maps are
            // only touched on that thread.
            PixelCopy.request(v, frame, r -> {
                busy = false;
                // The gate may have closed while the copy was pending. A callback aimed at a
                // handler replaced by stop() and start() is ignored through the h == bg check.
                if (r == PixelCopy.SUCCESS && gate && h == bg)
                    analyse();
            }, h);
        } catch (RuntimeException re) {
            busy = false;
        }
    }

    /** Per-key state, touched only on the background thread. */
    private final Map<Integer, float[]> prevSig = new HashMap<>(), curSig = new HashMap<>();
    private final Map<Integer, Float> curLum = new HashMap<>();
    private final Map<Integer, Integer> unseen = new HashMap<>();

    private void analyse() {
        // Templates are posted before the first tick on the same looper. Analysis waits until at
        // least the first label has a template.
        if (tmplGrid[0] == null) return;
        Bitmap shot = frame;
        final int fw = shot.getWidth(), fh = shot.getHeight();
        // Example: a 1080 px frame gives u = 1.2, and the label row centre moves to about row
        // 1028.
        final float u = fh / 900f;  // scale of the 900 px reference layout
        // The +1 makes the bottom row inclusive. At u = 1 the band spans rows 846 to 868.
        final int bx0 = Math.round(BAND_X0 * u),
                bx1 = Math.min(fw, Math.round(BAND_X1 * u)),
                by0 = Math.round((LETTER_Y - BAND_HALF_H) * u),
                by1 = Math.min(fh, Math.round((LETTER_Y + BAND_HALF_H) * u) + 1);
        final int bw = bx1 - bx0, bh = by1 - by0;
        if (bw <= 0 || bh <= 0) return;
        int[] px = new int[bw * bh];
        shot.getPixels(px, 0, bw, bx0, by0, bw, bh);
        // Label weight: bright, nearly grey pixels.
        float[] w = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            int mn = Math.min(r, Math.min(g, b)), mx = Math.max(r, Math.max(g, b));
            // Coloured pixels (channel spread 70 or more) are ignored. Greys ramp from 0 at a
            // minimum channel of 110 to 1 at 210; (200,200,190) gives 0.9.
            w[i] = mx - mn >= 70 ? 0
                    : Math.max(0, Math.min(1, (mn - 110) / 100f));
        }
        // Columns with ink. A label ends where the ink trails off for more
        // than one gap length.
        boolean[] ink = new boolean[bw];
        for (int x = 0; x < bw; x++)
            for (int y = 0; y < bh; y++)
                if (w[y * bw + x] > 0.5f) {
                    ink[x] = true;
                    break;
                }
        // At least one blank column is always tolerated, even at small scales.
        int gap = Math.max(1, Math.round(GLYPH_GAP * u));
        // Recognised labels: key code -> centre of the icon above the label.
        Map<Integer, float[]> found = new HashMap<>();
        for (int x = 0; x < bw; ) {
            if (!ink[x]) {
                x++;
                continue;
            }
            // endPlus stays one past the last inked column. With gap = 2, three blank columns in a
            // row end the label.
            int start = x, endPlus = ++x, gaps = 0;
            while (x < bw && gaps <= gap) {
                if (ink[x]) {
                    endPlus = x + 1;
                    gaps = 0;
                } else gaps++;
                x++;
            }
            // The width counts blank columns inside the label, so ZL and ZR stay one label.
            if (endPlus - start < GLYPH_MIN_W * u || endPlus - start > GLYPH_MAX_W * u) continue;
            int[] vb = bbox(w, bw, start, 0, endPlus, bh);
            if (vb == null || vb[3] - vb[1] < GLYPH_MIN_H * u || vb[3] - vb[1] > GLYPH_MAX_H * u) continue;
            int li = recognise(w, bw, vb[0], vb[1], vb[2] - vb[0], vb[3] - vb[1]);
            if (li < 0) continue;
            // The centre is taken in frame coordinates. The negative SLOT_DY moves it up to the
            // icon.
            float cx = bx0 + (vb[0] + vb[2]) / 2f,
                    cy = by0 + (vb[1] + vb[3]) / 2f + SLOT_DY * u;
            found.put(KEYS[li], new float[] { cx, cy });
        }
        // No label at all was found, so nothing is dropped and no counters advance. An icon
        // therefore survives any stretch in which the whole bar is hidden.
        if (found.isEmpty()) return;
        Map<Integer, Bitmap> changed = null;
        for (Map.Entry<Integer, float[]> e : found.entrySet()) {
            int key = e.getKey();
            float cx = e.getValue()[0], cy = e.getValue()[1];
            int bx = Math.round(cx - ICON_HALF * u),
                    by = Math.round(cy - ICON_HALF * u), s = Math.round(ICON_HALF * 2 * u);
            // Seeing the label resets the drop counter even when the icon is off-frame or dark.
            unseen.put(key, 0);
            // The square must lie wholly inside the frame and be at least 4 px wide.
            if (bx < 0 || by < 0 || bx + s > fw || by + s > fh || s < 4) continue;
            int[] tile = new int[s * s];
            shot.getPixels(tile, 0, s, bx, by, s, s);
            float lum = 0;
            float[] sig = new float[SIG * SIG], lumas = new float[tile.length];
            for (int i = 0; i < tile.length; i++) {
                int c = tile[i];
                lumas[i] = (c >> 16 & 0xff) * 0.299f + (c >> 8 & 0xff) * 0.587f + (c & 0xff) * 0.114f;
                lum += lumas[i];
            }
            lum /= tile.length;
            // A dark slot clears the previous sample, so two new matching captures are needed.
            if (lum < BLACK_LUM) {  // dark slot: start over
                prevSig.remove(key);
                continue;
            }
            for (int gy = 0; gy < SIG; gy++) for (int gx = 0; gx < SIG; gx++) {
                // Integer cell bounds. The max keeps each cell at least one pixel wide when s is
                // below SIG.
                int ax = gx * s / SIG, ay = gy * s / SIG;
                int ex = Math.max(ax + 1, (gx + 1) * s / SIG),
                        ey = Math.max(ay + 1, (gy + 1) * s / SIG);
                float v = 0;
                for (int yy = ay; yy < ey; yy++)
                    for (int xx = ax; xx < ex; xx++) v += lumas[yy * s + xx];
                sig[gy * SIG + gx] = v / ((ex - ax) * (ey - ay));
            }
            // The previous sample is always replaced. Stability is judged between consecutive
            // captures only.
            float[] pv = prevSig.put(key, sig);
            if (pv == null || corr(sig, pv) < SAME)  // not yet stable over two captures
                continue;
            float[] cur = curSig.get(key);
            if (cur != null) {
                float curCorr = corr(sig, cur), curLum = this.curLum.get(key);
                // Keep the current icon if this is the same picture dimmed by
                // a cooldown, or practically unchanged.
                if ((curCorr >= SAME && lum < curLum * COOLDOWN_DARK)
                        || (curCorr > 0.97f && Math.abs(lum - curLum) < 3))
                    continue;
            }
            // The icon is cut out of frame, which the next copy overwrites.
            Bitmap icon = Bitmap.createBitmap(shot, bx, by, s, s);
            Bitmap scaled = Bitmap.createScaledBitmap(icon, ICON_PX, ICON_PX, true);
            // The unscaled cut is recycled only when scaling produced a separate bitmap.
            if (scaled != icon) icon.recycle();
            // The published map is copied on first change and swapped in once at the end. Readers
            // never see a half-updated map.
            if (changed == null) changed = new HashMap<>(icons);
            changed.put(key, scaled);
            curSig.put(key, sig);
            curLum.put(key, lum);
        }
        for (int key : KEYS) if (!found.containsKey(key)) {
            // A missing label breaks the two-capture run as well.
            prevSig.remove(key);
            int idle = unseen.containsKey(key) ? unseen.get(key) + 1 : 1;
            unseen.put(key, idle);
            // With one capture per second, an icon is dropped after about 20 captures without its
            // label. Clearing curSig and curLum makes a returning icon get captured afresh.
            if (idle >= DROP_FRAMES && icons.containsKey(key)) {
                if (changed == null) changed = new HashMap<>(icons);
                changed.remove(key);
                curSig.remove(key);
                curLum.remove(key);
            }
        }
        if (changed != null) {
            icons = Collections.unmodifiableMap(changed);
            act.runOnUiThread(this.changed);
        }
    }
}
