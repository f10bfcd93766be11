package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Skin art for the pad. This build ships only the classic pack, which is the plain look, so the
 * skin is always off and every control is drawn by D3PadView itself.
 */
final class PadSkin {
    private final Context c;
    private String pack = "classic", layout = "std";

    PadSkin(Context c) { this.c = c; }

    /** The layout for a view size: "wide" above 16:9, else "std". */
    static String layoutFor(int w, int h) { return w * 9L > h * 16L ? "wide" : "std"; }

    /** Picks the pack and layout; called before every draw, so it does no I/O. */
    void select(String pack, String layout) {
        this.pack = pack;
        this.layout = layout;
    }

    boolean on() { return false; }

    boolean has(String name) { return false; }

    /** The pack's opacity multiplier. */
    float packAlpha() { return 1f; }

    /** False = not drawn, the caller draws the plain control. */
    boolean draw(Canvas c, String name, float x, float y, float w, float h, boolean pressed, int bits,
                 float kx, float ky, float alpha, int viewHeight) {
        return false;
    }
}
