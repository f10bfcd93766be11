package com.elvinex.d2r;

import java.util.Locale;

/**
 * The DOS2 picture shape: the game window size for a screen aspect, and where the game view sits
 * in its frame. Widths are rounded to 16, as in Tl2Gear.aspectEnv.
 */
final class Dos2Shape {
    private Dos2Shape() { }

    private static final double WIDE = 16 / 9.0;

    /** Rounds to a multiple of 16, at least 16. */
    private static int r16(double v) { return (int) Math.max(16, Math.round(v / 16.0) * 16); }

    /** The 16:9 width for a height. */
    private static int w16(int h) { return r16(h * WIDE); }

    /** DM_DOS2_FAKE_SCREEN as an aspect: "4:3", "2048x1536" or "1.5"; 0 when not set or bad. */
    static double fakeAspect(String v) {
        if (v == null) return 0;
        String s = v.trim().toLowerCase(Locale.ROOT);
        int i = Math.max(s.indexOf(':'), s.indexOf('x'));
        try {
            double a = Double.parseDouble(i < 0 ? s : s.substring(0, i));
            double b = i < 0 ? 1 : Double.parseDouble(s.substring(i + 1));
            double r = a / b;
            return a > 0 && b > 0 && r > 0 && !Double.isInfinite(r) ? r : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Width over height, or 0 for an empty size. Portrait is not swapped. */
    static double aspect(int w, int h) { return w > 0 && h > 0 ? (double) w / h : 0; }

    /** True when the aspect is known and narrower than 16:9. */
    static boolean narrower(double a) { return a > 0 && a < WIDE - 0.001; }

    /**
     * DM_DOS2_NARROW: 0 or "bars", 1 or "letterbox", 2 or "tall". Otherwise the older
     * DM_DOS2_WIDE_TALL decides: unset is 0, "0" (the old letterbox way) is 1, any other value 2.
     */
    static int narrowMode(String narrow, String wideTall) {
        switch (narrow == null ? "" : narrow.trim().toLowerCase(Locale.ROOT)) {
            case "0": case "bars": return 0;
            case "1": case "letterbox": return 1;
            case "2": case "tall": return 2;
        }
        String t = wideTall == null ? "" : wideTall.trim();
        return t.isEmpty() ? 0 : t.equals("0") ? 1 : 2;
    }

    /** Shape 0 (16:9) always has bars; widescreen (2) only on a narrow screen in mode 0. */
    static boolean bars(int shape, double a, int nm) {
        return shape == 0 || shape == 2 && narrower(a) && nm == 0;
    }

    /** The window at the screen's own aspect, e.g. base 1080 on 2400x1080 gives 2400x1080. */
    static int[] wideSize(int baseH, double a) {
        if (baseH <= 0 || !(a > 0)) return null;
        return new int[] { r16(baseH * a), baseH };
    }

    /** The game window for a shape, or null when the aspect is unknown. */
    static int[] window(int shape, int baseH, double a, int nm) {
        if (baseH <= 0 || !(a > 0)) return null;
        int w = w16(baseH);
        if (shape != 2) return new int[] { w, baseH };
        // A wide screen, or a narrow one in letterbox mode, gets the screen's own shape.
        if (!narrower(a) || nm == 1) return wideSize(baseH, a);
        // Narrow: 16:9 shown with bars, or tall (16:9 width, the screen's shape).
        return nm == 2 ? new int[] { w, r16(w / a) } : new int[] { w, baseH };
    }

    /** {x, y, w, h} of the game view in a frame: the fake aspect, then 16:9 with bars, centred. */
    static int[] surfaceRect(int fw, int fh, boolean bars, double fake) {
        if (fw <= 0 || fh <= 0) return new int[] { 0, 0, Math.max(fw, 0), Math.max(fh, 0) };
        int[] r = { fw, fh };
        if (fake > 0) r = fit(r[0], r[1], fake);
        if (bars) r = fit(r[0], r[1], WIDE);
        return new int[] { (fw - r[0]) / 2, (fh - r[1]) / 2, r[0], r[1] };
    }

    /** The largest w x h of aspect a inside w x h. */
    private static int[] fit(int w, int h, double a) {
        return (double) w / h > a ? new int[] { (int) Math.round(h * a), h }
                : new int[] { w, (int) Math.round(w / a) };
    }
}
