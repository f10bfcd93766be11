/*
 * Turns touches on a View into virtual gamepad key presses and stick axes for a native pad, and
 * into native UI calls for panels, tabs, list drags and taps. onTouch sends each pointer through
 * begin, move and end, which classify it as a button index, the move stick, the zoom slider,
 * world, menu or list drag, and store it in the fingers map. update then rebuilds the whole set of
 * held keys and four axes from fingers and queued pulses, sends only the changes, and re-posts
 * itself while anything is timed. reload reads preferences and rebuilds buttons, layout converts
 * anchored dp offsets to pixels, and draw paints controls with skill icons polled from native
 * code; a PadEditor shares the button objects for layout editing.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Touch pad for Torchlight II: face/skill buttons, a dynamic move stick, a zoom slider, panel/tab buttons
// and world taps, all sent as virtual pad keys and axes.
final class Tl2Touch {
    // Pad key codes sent to the native pad.
    static final int K_A = KeyEvent.KEYCODE_ENTER, K_B = KeyEvent.KEYCODE_ESCAPE, K_X = KeyEvent.KEYCODE_R,
            K_Y = KeyEvent.KEYCODE_F, K_L = KeyEvent.KEYCODE_Q, K_R = KeyEvent.KEYCODE_E,
            K_ZL = KeyEvent.KEYCODE_SHIFT_LEFT, K_ZR = KeyEvent.KEYCODE_CTRL_LEFT,
            K_L3 = KeyEvent.KEYCODE_BUTTON_THUMBL, K_R3 = KeyEvent.KEYCODE_BUTTON_THUMBR,
            K_MINUS = KeyEvent.KEYCODE_M, K_PLUS = KeyEvent.KEYCODE_TAB, K_UP = KeyEvent.KEYCODE_DPAD_UP,
            K_DOWN = KeyEvent.KEYCODE_DPAD_DOWN, K_LEFT = KeyEvent.KEYCODE_DPAD_LEFT, K_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    /**
     * Number of icon slots the native side fills per fetch; iconPx and iconMeta are sized from it.
     */
    private static final int NSLOT = 8;

    // Maps a pad key to the native icon slot code; -1 = no icon.
    private static int codeOf(int k) {
        // The returned code indexes iconOf, iconState and iconSh, which have 16 entries, so for
        // example K_R maps to entry 8; keys without a case draw their text label.
        return switch (k) {
            case K_Y -> 0; case K_A -> 1; case K_X -> 2; case K_B -> 3;
            case K_R -> 8; case K_ZR -> 9; case K_L -> 10; case K_ZL -> 11;
            default -> -1; }; }

    /**
     * Icon edge in pixels; each slot block in iconPx is 64 * 64 = 4096 ints.
     */
    private static final int ICON = 64;
    private final int[] iconPx = new int[NSLOT * ICON * ICON]; // ARGB pixels, one ICON x ICON block per slot
    private final int[] iconMeta = new int[NSLOT * 4];         // per slot: [code, state, ...]; state 1 = has icon
    /**
     * Indexed by icon code from codeOf, not by slot; pollIcons copies each slot's block to its
     * code's entry.
     */
    private final Bitmap[] iconOf = new Bitmap[16];
    private final int[] iconState = new int[16];               // per code; 2 = empty slot (dimmed label)
    /**
     * Starts at -2 so the first non-negative serial from native differs and triggers a fetch;
     * reload resets it to force a refetch.
     */
    private int iconSerial = -2;
    /**
     * Earliest uptime at which pollIcons may query native again, limiting queries to one per 450
     * ms.
     */
    private long iconPoll;
    /**
     * Cleared by the tl2_icons preference or when the native serial call throws
     * UnsatisfiedLinkError; once false, drawing uses text labels only.
     */
    private boolean icons = true;

    /**
     * Fills px and meta for every slot and returns the serial of that icon set, which pollIcons
     * stores.
     */
    static native int nativeTl2Icons(int[] px, int[] meta);
    static native int nativeTl2IconSerial();

    private final RectF iconDst = new RectF();
    private final RectF iconSrc = new RectF(0, 0, ICON, ICON);
    /**
     * One shader per icon code, rebuilt alongside its bitmap; drawBtnBody sets its local matrix
     * before each use.
     */
    private final BitmapShader[] iconSh = new BitmapShader[16];
    private final Matrix iconM = new Matrix();
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // Re-polls the icons while they are shown and the editor is closed.
    private final Runnable iconTick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling while icons are off or the editor is open; draw posts this
            // runnable again when they resume.
            if (!icons || editMode) return;
            // Redraws only when pollIcons reports a new icon set, but keeps polling every 500 ms
            // either way.
            if (pollIcons()) view.invalidate();
            view.postDelayed(this, 500);
        }
    };

    /**
     * Returns true only when native reported a new serial and the icon data was copied; throttled,
     * failing and unchanged calls return false.
     */
    private boolean pollIcons() {
        long t = now();
        if (!icons || t < iconPoll) return false;
        iconPoll = t + 450;
        int s;
        try {
            s = nativeTl2IconSerial();
        } catch (UnsatisfiedLinkError e) { icons = false; return false; }
        // A negative serial means native has nothing to offer yet; an equal serial means the icons
        // are unchanged, so nothing is copied.
        if (s < 0 || s == iconSerial) return false;
        // The serial stored is the one returned by the fetch itself, not the one just queried.
        iconSerial = nativeTl2Icons(iconPx, iconMeta);
        // States are cleared so a code that no slot reports this round reads as state 0.
        Arrays.fill(iconState, 0);
        for (int i = 0; i < NSLOT; i++) {
            int code = iconMeta[i * 4], st = iconMeta[i * 4 + 1];
            // Codes outside 0..15 would overrun the per-code arrays, so such slots are skipped.
            if (code < 0 || code >= 16) continue;
            iconState[code] = st;
            // Slot i's block starts at offset i * 4096 with a stride of 64; slot 2, for example,
            // starts at 8192. Only state 1 yields a bitmap.
            iconOf[code] = st == 1 ? Bitmap.createBitmap(iconPx, i * ICON * ICON, ICON, ICON, ICON,
                    Bitmap.Config.ARGB_8888) : null;
            iconSh[code] = iconOf[code] == null ? null
                    : new BitmapShader(iconOf[code], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        return true;
    }

    /**
     * Host view that supplies size, density, message scheduling and redraws.
     */
    private final View view;
    private final Runnable openSettings;
    /**
     * Pixels per dp, used for every distance threshold below.
     */
    private final float dp;

    // bx/by = dp offset from the anchor (belt: bx in 40dp units); br = base radius in dp.
    private static final class Btn extends PadEditor.Item {
        final String label;
        final int key, kind, anchor;
        final float bx, by, br;

        Btn(String name, String label, int key, int kind, String group, int anchor,
            float bx, float by, float br) {
            super(name, group); this.label = label; this.key = key; this.kind = kind;
            this.anchor = anchor; this.bx = bx; this.by = by; this.br = br;
            // Only the gear gets the editor's fixed flag.
            this.fixed = kind == KIND_GEAR;
            // An empty or null label leaves defLabel null.
            this.defLabel = label != null && !label.isEmpty() ? label : null; }
    }

    // kind: 0 main; 1 skill; 2 plain; 3 set-II toggle; 4 gear; 5 modifier combo; 6 panel; 7 tab.
    static final int KIND_MAIN = 0, KIND_SKILL = 1, KIND_PLAIN = 2, KIND_SWAP = 3, KIND_GEAR = 4,
            KIND_COMBO = 5, KIND_PANEL = 6, KIND_TAB = 7;

    /**
     * Parallel arrays: each label's PANEL_TYPES value becomes the button key passed to
     * nativeTl2OpenPanel.
     */
    private static final String[] PANEL_LABELS = {"INV", "SKL", "CHR", "QST"};
    private static final int[]    PANEL_TYPES  = {0, 7, 9, 12};
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();

    /**
     * scaleK is dp times the user scale, i.e. pixels per layout unit; opacity multiplies every
     * alpha.
     */
    private float scaleK = 1, opacity = 1;
    private float isoStretch = 1.3f, heroFy = 0.5f; // vertical axis stretch; hero position as a fraction of view height

    /**
     * Stored as percentages; reload divides by 100, so 130 becomes an isoStretch of 1.3.
     */
    static final int ISO_DEFAULT = 130, ISO_MIN = 100, ISO_MAX = 250;
    static final int HERO_Y_DEFAULT = 50, HERO_Y_MIN = 35, HERO_Y_MAX = 65;
    static final int TAP_OFF = 0, TAP_A = 1, TAP_FACE_A = 2; // empty-ground tap action
    static final int AIM_OFF = 0, AIM_RIGHT = 1, AIM_LEFT = 2; // which stick a dragged skill aims with
    /**
     * A skill finger dragged past 10 dp starts aiming, and reaches full aim deflection at 60 dp.
     */
    static final float AIM_DEAD_DP = 10f, AIM_FULL_DP = 60f;
    /**
     * A skill finger held this long without an aim drag becomes a held key instead of a pulse.
     */
    static final long AIM_SETTLE_MS = 80;

    private static final class Stick {
        /**
         * tx/ty is the touch-down point that axes are measured from; bx/by is the drawn base,
         * clamped onto the screen; ptr is the owning pointer id or -1.
         */
        final String name, group; final RectF zone = new RectF(); float tx, ty, bx, by; int ptr = -1;
        Stick(String g, String n) { group = g; name = n; } }

    // Finger target: >= 0 = Btn index; -1 none; -2 move stick; -3 zoom; -4 world; -5 menu; -6 list drag.
    private static final int T_NONE = -1, T_JOY = -2, T_ZOOM = -3, T_WORLD = -4, T_MENU = -5, T_DRAG = -6;
    /**
     * Stick dead zone and full-deflection distance; JOY_FULL_DP also sets the drawn stick radius.
     */
    static final float JOY_DEAD_DP = 6f, JOY_FULL_DP = 60f;
    /**
     * Zoom slider dead zone and full-deflection distance in dp along the vertical drag.
     */
    static final float ZOOM_DEAD_DP = 4f, ZOOM_FULL_DP = 50f;
    private static final String ZOOM_GROUP = "zoom";

    private int tapMode = TAP_OFF;
    private int aimMode = AIM_OFF;
    static final long TAP_MS = 350, HOLD_MS = 500, MOD_LEAD_MS = 170; // tap limit / hold-to-walk / modifier lead
    /**
     * How long the left stick is held toward a tapped point before the A pulse fires.
     */
    static final long FACE_MS = 70;
    /**
     * Movement beyond 10 dp marks a finger as moved, which rules out taps and commits menu
     * fingers.
     */
    static final float MOVE_DP = 10f;
    /**
     * Walk axis magnitude rises from 0.4 at 30 dp from the hero to 1 at 140 dp; nearer than 30 dp
     * gives no movement.
     */
    static final float WALK_DEAD_DP = 30f, WALK_FULL_DP = 140f, WALK_MIN_TILT = 0.4f;
    /**
     * Touch-down y of the zoom finger; zoomAxis measures from it.
     */
    private float zoomY0;

    /**
     * Finger.target stores indices into this list, so build must only run after fingers are
     * cleared, which reload does through releaseAll.
     */
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Keyed by MotionEvent pointer id.
     */
    private final Map<Integer, Finger> fingers = new HashMap<>();
    private final Stick move = new Stick("zmove", "MOVE");
    /**
     * Pointer id owning the zoom slider, or -1; only one finger can use it at a time.
     */
    private final RectF zoom = new RectF(); private int zoomPtr = -1;
    /**
     * Editor-facing proxies for the zoom slider and move zone; the constructor points their zones
     * at the live rects.
     */
    private final PadEditor.Item zoomItem = new PadEditor.Item("zoom", "zoom");
    private final PadEditor.Item moveItem = new PadEditor.Item("zmove", "zmove");
    private final PadEditor padEditor;
    private final List<PadEditor.Item> edItems = new ArrayList<>();

    private boolean holdWalk;
    /**
     * While setII is on, main and skill presses also hold modKey and wait MOD_LEAD_MS before their
     * own key goes down.
     */
    private boolean setII, editMode;
    /**
     * Selects the side layout in build and the side-specific preference keys.
     */
    private boolean side;
    private Runnable editDone;
    /**
     * reload always sets this true; build adds panel and tab buttons only when it is set.
     */
    private boolean pointer;
    private boolean controllerMode; // a physical controller owns input

    static final int A_BR = 0, A_TR = 1, A_TL = 2, A_TOP = 3, A_BELT = 4, A_LEFT = 5, A_RIGHT = 6;

    /**
     * Queued timed presses, drained by update once each one's end time passes.
     */
    private final List<Pulse> pulses = new ArrayList<>();
    private static long now() { return SystemClock.uptimeMillis(); }

    /**
     * Until this uptime, update forces the left stick to faceX/faceY unless another source sets
     * it.
     */
    private long faceUntil;
    private float faceX, faceY;
    /**
     * Increasing counter stamped onto aiming fingers on each move, so the most recently moved
     * finger drives aim.
     */
    private long seqN;

    Tl2Touch(View view, Runnable openSettings) {
        this.view = view; this.openSettings = openSettings;
        // Density is read once; every dp threshold in this class uses it.
        dp = view.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(2f * dp);
        text.setTextAlign(Paint.Align.CENTER);
        // The editor items share the live rects, so editor hit tests and outlines follow layout.
        zoomItem.zone = zoom;
        moveItem.zone = move.zone; moveItem.noScale = true; moveItem.fixed = true;
        // Editor hit testing tries buttons first, then the zoom slider, then the move zone.
        padEditor = new PadEditor(view, new PadEditor.Host() {
            public PadEditor.Item editHit(float x, float y) {
                Btn b = hit(x, y);
                return b != null ? b : zoomHit(x, y) ? zoomItem : moveZone(x, y) ? moveItem : null; }
            // Setting lastWidth to -1 makes the next layout call recompute all positions.
            public void editChanged() { lastWidth = -1; }
            public void editClosed(boolean save) { edClosed(save); } },
            "tl2");
    }

    /**
     * releaseAll runs first so no key stays down and no finger index survives into the rebuilt
     * button list.
     */
    void reload(Context ui, SharedPreferences p, float opacity, float scale, boolean side) {
        releaseAll();
        this.opacity = opacity; scaleK = dp * scale; this.side = side;
        // Out-of-range values are clamped before scaling, so a stored 300 becomes 250 and then
        // 2.5.
        isoStretch = clamp(p.getInt("tl2_iso", ISO_DEFAULT), ISO_MIN, ISO_MAX) / 100f;
        heroFy = clamp(p.getInt("tl2_hero_y", HERO_Y_DEFAULT), HERO_Y_MIN, HERO_Y_MAX) / 100f;
        tapMode = clamp(p.getInt("tl2_tap", TAP_OFF), TAP_OFF, TAP_FACE_A);
        aimMode = clamp(p.getInt("tl2_aim", AIM_OFF), AIM_OFF, AIM_LEFT);
        // The modifier index picks from the parallel MOD_KEYS and MOD_NAMES arrays; modName must
        // be set before build, which puts it into the combo labels.
        int m = clamp(p.getInt("tl2_mod", 0), 0, MOD_KEYS.length - 1);
        modKey = MOD_KEYS[m]; modName = MOD_NAMES[m];
        holdWalk = p.getBoolean("tl2_hold_walk", false);
        pointer = true;
        icons = p.getBoolean("tl2_icons", true);
        // Resetting the serial and poll time makes the next draw fetch icons at once.
        iconSerial = -2; iconPoll = 0;
        build();
        // The editor sees all buttons, then the move zone, then the zoom slider.
        edItems.clear(); edItems.addAll(btns); edItems.add(moveItem); edItems.add(zoomItem);
        padEditor.setItems(edItems);
        // The side and standard layouts use separate preference prefixes, so each keeps its own
        // offsets.
        padEditor.configure(ui, (side ? "tl2_off_side_" : "tl2_off_"),
                (side ? "tl2_btn_side_" : "tl2_btn_"), side ? "tl2_split_side" : "tl2_split",
                R.string.pad_ed_hint_groups, R.string.pad_ed_hint_split);
        padEditor.load(p);
        lastWidth = -1; view.invalidate(); }
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Recreates every button with anchor-relative positions; pixel positions come later from
     * layout.
     */
    private void build() {
        btns.clear();
        if (!side) {
        // Fan around A at (-74,-84): B/X/Y/R on r88, ZL/L/ZR on r150, II at 95°.
        add("a", "A", K_A, KIND_MAIN, "fan", A_BR, -74, -84, 40);
        String[] labels = {"B", "X", "Y", "R", "ZL", "L", "ZR"};
        int[] keys = {K_B, K_X, K_Y, K_R, K_ZL, K_L, K_ZR};
        // Positions are polar around A; for B at 200° and radius 88, x = -74 + 88 * cos 200° ≈
        // -156.7 and y = -84 - 88 * sin 200° ≈ -53.9, left of A and slightly lower on screen.
        float[] ang = {200, 155, 110, 70, 190, 158, 126}, rad = {88, 88, 88, 88, 150, 150, 150};
        for (int i = 0; i < labels.length; i++) {
            double a = Math.toRadians(ang[i]);
            add(labels[i].toLowerCase(java.util.Locale.ROOT), labels[i], keys[i], KIND_SKILL, "fan", A_BR, -74 + rad[i] * (float) Math.cos(a), -84 - rad[i] * (float) Math.sin(a), 26); }
        double ia = Math.toRadians(95);
        // At 95° and radius 150 the II toggle lands at about (-87.1, -233.4), above A. Its key of
        // 0 is unused because begin handles this kind directly.
        add("ii", "II", 0, KIND_SWAP, "fan", A_BR, -74 + 150 * (float) Math.cos(ia), -84 - 150 * (float) Math.sin(ia), 22);
        add("r3", "R3", K_R3, KIND_PLAIN, "tr", A_TR, -30, 30, 19);
        add("l3", "L3", K_L3, KIND_PLAIN, "tr", A_TR, -74, 30, 19);
        add("swap", "⇄", K_LEFT, KIND_PLAIN, "tr", A_TR, -118, 30, 19);
        add("gear", "⚙", 0, KIND_GEAR, "top", A_TOP, 0, 30, 20);
        // Belt offsets are in 40-unit steps, so -0.70 is 28 units left of centre; layout ignores
        // by for this anchor.
        add("minus", "-", K_MINUS, KIND_PLAIN, "belt", A_BELT, -0.70f, 0, 20);
        add("plus", "+", K_PLUS, KIND_PLAIN, "belt", A_BELT, 0.70f, 0, 20);
        } else {
        // Side layout: right column of face keys with their modifier combos, left column of L/ZL/d-pad.
        String[] labels = {"A", "B", "X", "Y", "R", "ZR"};
        int[] keys = {K_A, K_B, K_X, K_Y, K_R, K_ZR};
        // Rows are 56 units apart starting at 40; each combo button sits 58 units further inward
        // than its plain key. add returns the button so square can be set inline.
        for (int i = 0; i < 6; i++) { String n = labels[i].toLowerCase(java.util.Locale.ROOT);
            add(n, labels[i], keys[i], KIND_PLAIN, "right", A_RIGHT, -30, 40 + i * 56, 25).square = true;
            add("c_" + n, modName + "+" + labels[i], keys[i], KIND_COMBO, "right", A_RIGHT, -88, 40 + i * 56, 25).square = true; }
        String[] ll = {"L", "ZL", "↑", "←", "→", "↓"};
        String[] ln = {"l", "zl", "up", "left", "right", "down"};
        int[] lk = {K_L, K_ZL, K_UP, K_LEFT, K_RIGHT, K_DOWN};
        for (int i = 0; i < 6; i++)
            add(ln[i], ll[i], lk[i], KIND_PLAIN, "left", A_LEFT, 30, 40 + i * 56, 25).square = true;
        // Left-side combos line up with the L and ZL rows at 40 and 96.
        add("c_l", modName + "+L", K_L, KIND_COMBO, "left", A_LEFT, 88, 40, 25).square = true;
        add("c_zl", modName + "+ZL", K_ZL, KIND_COMBO, "left", A_LEFT, 88, 96, 25).square = true;
        add("l3", "L3", K_L3, KIND_PLAIN, "top", A_TOP, -110, 30, 19);
        add("minus", "-", K_MINUS, KIND_PLAIN, "top", A_TOP, -55, 30, 22);
        add("gear", "⚙", 0, KIND_GEAR, "top", A_TOP, 0, 30, 20);
        add("plus", "+", K_PLUS, KIND_PLAIN, "top", A_TOP, 55, 30, 22);
        add("r3", "R3", K_R3, KIND_PLAIN, "top", A_TOP, 110, 30, 19); }
        // Panel buttons (key = panel type) and tab arrows (key = tab step).
        if (pointer) {
            // In the standard layout, panel buttons sit at x offsets -240, -190, 140 and 190 from
            // centre, with the tab arrows at ±75.
            float py = side ? 86 : 30;
            float ax = side ? 165 : 75;
            for (int i = 0; i < PANEL_LABELS.length; i++)
                add(PANEL_LABELS[i].toLowerCase(java.util.Locale.ROOT), PANEL_LABELS[i], PANEL_TYPES[i],
                        KIND_PANEL, "panels", A_TOP, i < 2 ? -240 + i * 50 : 140 + (i - 2) * 50, py, 19);
            // For tab buttons the key holds the step, -1 or +1, passed to nativeTl2UiTab.
            add("tab_l", "◀", -1, KIND_TAB, "panels", A_TOP, -ax, py, 18);
            add("tab_r", "▶", 1, KIND_TAB, "panels", A_TOP, ax, py, 18); }
        lastWidth = -1;
    }

    private Btn add(String name, String label, int key, int kind, String group, int anchor,
                    float bx, float by, float br) {
        Btn b = new Btn(name, label, key, kind, group, anchor, bx, by, br);
        btns.add(b); return b;
    }

    /**
     * Size at the last layout; -1 in lastWidth forces a recompute even when the size is unchanged.
     */
    private int lastWidth, lastHeight;

    /**
     * Converts each button's anchor offset to pixels, then places the stick zone and zoom capsule;
     * it does nothing unless the view size changed or a recompute was requested.
     */
    private void layout() {
        int w = view.getWidth(), h = view.getHeight();
        if (w == lastWidth && h == lastHeight) return;
        lastWidth = w; lastHeight = h;
        for (Btn b : btns) {
            float x, y;
            switch (b.anchor) {
                // Example: A_BR with offset (-74, -84) and scaleK 3 on a 1920x1080 view gives
                // (1698, 828).
                case A_TR, A_RIGHT -> { x = w + b.bx * scaleK; y = b.by * scaleK; }
                case A_LEFT -> { x = b.bx * scaleK; y = b.by * scaleK; }
                case A_BR -> { x = w + b.bx * scaleK; y = h + b.by * scaleK; }
                case A_TOP -> { x = w / 2f + b.bx * scaleK; y = b.by * scaleK; }
                // Belt buttons sit 22 units above the bottom edge and 40 units apart per bx step.
                case A_BELT -> { x = w / 2f + b.bx * 40 * scaleK; y = h - 22 * scaleK; }
                default -> { x = b.bx * scaleK; y = b.by * scaleK; }
            }
            // Only the base position and radius are written here; hit testing and drawing read x,
            // y and r, and padEditor.place runs right after.
            b.x0 = x; b.y0 = y; b.r0 = b.br * scaleK;
        }
        padEditor.place(w, h);
        // joyMinX keeps the drawn base circle plus an 8-unit margin inside the side edges; joyMaxY
        // does the same for the bottom.
        joyRadius = scaleK * JOY_FULL_DP; joyMinX = joyRadius + 8 * scaleK;
        joyMaxY = h - joyRadius - 8 * scaleK;
        // The move zone covers the left 45% of the width from 25% of the height down, shifted by
        // any editor offset.
        joyZone(move, 0f, 0.25f, 0.45f, 1f, w, h);
        // Zoom slider: a vertical capsule near the right edge.
        float cx = w - (side ? 140 : 18) * scaleK;
        // Example without side layout, h = 1080 and scaleK 3: top = 210, and bot = max(480, 300) =
        // 480, so the capsule keeps a minimum height of 90 units.
        float top = (side ? 40 : 70) * scaleK, bot = side ? (40 + 280) * scaleK : Math.max(top + 90 * scaleK, h - 260 * scaleK);
        // The editor offset is read as x and y fractions of the view plus a scale; with no offset
        // the capsule keeps its default place and size.
        float[] o = padEditor.off(ZOOM_GROUP);
        float ox = o == null ? 0 : o[0] * w, oy = o == null ? 0 : o[1] * h, sc = o == null ? 1 : o[2];
        // The editor scale grows the capsule about its midpoint and widens it in proportion.
        float mid = (top + bot) / 2, half = (bot - top) / 2 * sc;
        float zw = 9 * scaleK * sc;
        zoom.set(cx - zw + ox, mid - half + oy, cx + zw + ox, mid + half + oy);
    }

    /**
     * Sets a stick zone from fractions of the view size plus the editor's fractional offset for
     * the stick's group.
     */
    private void joyZone(Stick s, float x1f, float y1f, float x2f, float y2f, int w, int h) {
        float[] o = padEditor.off(s.group);
        float ox = o == null ? 0 : o[0] * w, oy = o == null ? 0 : o[1] * h;
        s.zone.set(w * x1f + ox, h * y1f + oy, w * x2f + ox, h * y2f + oy); }
    /**
     * Check order matters: the editor shows everything, the gear stays visible even in controller
     * mode, and otherwise hidden buttons are dropped.
     */
    private boolean shown(Btn b) {
        if (editMode) return true;
        if (b.kind == KIND_GEAR) return true; // settings stay reachable
        if (controllerMode) return false;
        return !b.hidden;
    }

    // ---- Touch tracking ----
    private Btn hit(float x, float y) {
        Btn best = null; float bd = Float.MAX_VALUE;
        for (Btn b : btns) {
            if (!shown(b)) continue;
            // Example: a round button with r = 20 px accepts touches up to 23 px away.
            float dx = x - b.x, dy = y - b.y, r = b.r * (b.square ? 1.10f : 1.15f); // finger tolerance
            float d = dx * dx + dy * dy;
            if ((b.square ? (Math.abs(dx) <= r && Math.abs(dy) <= r) : d <= r * r) && d < bd) { best = b; bd = d; }
        }
        return best;
    }
    /**
     * Returns null for negative targets and for indices past the end of the list.
     */
    private Btn btnOf(Finger f) { return f.target >= 0 && f.target < btns.size() ? btns.get(f.target) : null; }
    /**
     * Only the first unhidden "-" button is tested, using a square of its radius.
     */
    private boolean inMinus(float x, float y) { // dragging onto "-" cancels a held skill
        for (Btn b : btns) if (b.key == K_MINUS && !b.hidden)
            return Math.abs(x - b.x) <= b.r && Math.abs(y - b.y) <= b.r;
        return false; }
    private boolean moveZone(float x, float y) { return move.zone.contains(x, y); }
    /**
     * The hit band extends 14 units sideways and 10 units vertically past the capsule; it never
     * hits in controller mode, and hidden sliders hit only while editing.
     */
    private boolean zoomHit(float x, float y) {
        return !controllerMode && (editMode || !zoomItem.hidden)
                && x >= zoom.left - 14 * scaleK && x <= zoom.right + 14 * scaleK
                && y >= zoom.top - 10 * scaleK && y <= zoom.bottom + 10 * scaleK; }

    /**
     * Example: a finger 30 dp below its start gives (30 - 4) / 46 ≈ 0.57; beyond 50 dp the value
     * is clamped to ±1, and downward is positive.
     */
    private float zoomAxis(Finger f) {
        float d = (f.y - zoomY0) / dp, a = Math.abs(d);
        if (a <= ZOOM_DEAD_DP) return 0;
        return Math.signum(d) * Math.min(1f, (a - ZOOM_DEAD_DP) / (ZOOM_FULL_DP - ZOOM_DEAD_DP)); }

    /**
     * Entering controller mode drops every touch and releases every sent key.
     */
    void setControllerMode(boolean on) { controllerMode = on; if (on) releaseAll(); view.invalidate(); }

    // ---- Pad emission on the touch pad id 32000. ----
    private static void key(int k, boolean down) { DmActivity.nativePadKey(32000, k, down); }

    static final long KEY_MIN_MS = 35, PULSE_MS = 100, STEP_GAP_MS = 40;

    /**
     * Keys currently reported down; update presses and releases only the difference from this set.
     */
    private final HashSet<Integer> sent = new HashSet<>();

    /**
     * Last axes sent; update resends only when one changes, and axesSent forces the first send.
     */
    private boolean axesSent;
    private float sentLeftX, sentLeftY, sentRightX, sentRightY;

    // A timed key press (with optional aim axes); presses of the same key are spaced by STEP_GAP_MS.
    private static final class Pulse {
        /**
         * When mod is set, modKey stays held from the moment the pulse is queued until it ends.
         */
        final int key; final long start, end; final float ax, ay; final boolean mod;
        Pulse(int k, long s, long e, float x, float y, boolean m) { key = k; start = s; end = e; ax = x; ay = y; mod = m; }
    }

    /**
     * Example: if a pulse for the same key ends at T, a new one starts no earlier than T + 40 and
     * lasts 100 ms.
     */
    private void pulse(int key, long delay, float ax, float ay, boolean mod) {
        long t = now() + delay;
        for (Pulse p : pulses) if (p.key == key) t = Math.max(t, p.end + STEP_GAP_MS);
        pulses.add(new Pulse(key, t, t + PULSE_MS, ax, ay, mod)); }

    private static final class Finger {
        /**
         * zone records, at touch-down, what a menu finger becomes if it moves; keyT is when a
         * skill key went down; walking marks hold-to-walk.
         */
        int target = T_NONE; int zone; long t0; long keyT; long seq;
        float x0, y0, x, y; boolean keyDown, cancelled, moved, walking; }

    /**
     * Parallel to MOD_NAMES; index chosen by the tl2_mod preference.
     */
    static final int[] MOD_KEYS = {K_ZL, K_ZR, K_L, K_R};
    static final String[] MOD_NAMES = {"ZL", "ZR", "L", "R"};
    private int modKey = K_ZL; private String modName = "ZL";

    private final Runnable tick = this::update;
    private int drawnSig; // shownSig() at the last draw

    /**
     * Example: a finger 33 dp right of the touch point gives magnitude (33 - 6) / 54 = 0.5 and
     * axes (0.5, 0).
     */
    private float[] stickAxes(Stick s, Finger f) {
        float dx = f.x - s.tx, dy = f.y - s.ty, d = (float) Math.hypot(dx, dy);
        float dead = dp * JOY_DEAD_DP, full = dp * JOY_FULL_DP;
        if (d <= dead) return new float[]{0, 0};
        return isoFix(dx / d, dy / d, Math.min(1f, (d - dead) / (full - dead))); }

    // Stretches the vertical component for the isometric view, then renormalises to length s.
    private float[] isoFix(float ex, float ey, float s) {
        // Example with stretch 1.3: direction (0.6, 0.8) becomes (0.6, 1.04) with length ≈ 1.20,
        // giving about (0.50, 0.87) times s.
        float n = (float) Math.hypot(ex, isoStretch * ey);
        return new float[]{ex / n * s, isoStretch * ey / n * s}; }

    // Direction from the hero's screen position to (x, y).
    private float[] walkAxes(float x, float y) {
        // The hero is assumed at horizontal centre and heroFy of the height.
        float hx = view.getWidth() * 0.5f, hy = view.getHeight() * heroFy;
        float dx = x - hx, dy = y - hy, d = (float) Math.hypot(dx, dy) / dp;
        if (d < WALK_DEAD_DP) return new float[]{0, 0};
        // Example: 85 dp from the hero gives (85 - 30) / 110 = 0.5, then 0.5 * 0.6 + 0.4 = 0.7.
        float m = Math.min(1f, (d - WALK_DEAD_DP) / (WALK_FULL_DP - WALK_DEAD_DP)) * (1 - WALK_MIN_TILT) + WALK_MIN_TILT;
        // dd is the pixel distance again, so dx / dd and dy / dd form a unit vector.
        float dd = dp * d;
        return isoFix(dx / dd, dy / dd, m); }

    private float dist(Finger f) { return (float) Math.hypot(f.x - f.x0, f.y - f.y0); }

    // Recomputes held keys and axes from fingers and pulses, sends the changes and re-arms the tick.
    private void update() {
        // Removing the pending tick first keeps only one scheduled update.
        view.removeCallbacks(tick);
        if (controllerMode || editMode) return;
        long t = now();
        // The key set is rebuilt from scratch on every call; nothing carries over except the sent
        // set.
        HashSet<Integer> keys = new HashSet<>();
        boolean timed = false, modUse = false, lSet = false;
        float lx = 0, ly = 0, rx = 0, ry = 0;
        Finger dragAim = null;
        for (Finger f : fingers.values()) {
            Btn b = btnOf(f);
            if (b == null || f.cancelled) continue;
            // Plain keys stay down exactly as long as the finger does.
            if (b.kind == KIND_PLAIN) { keys.add(b.key); continue; }
            if (b.kind == KIND_COMBO) {
                modUse = true;
                // The modifier goes down at once, and the combo's own key only after 170 ms, so
                // the modifier arrives first.
                if (t - f.t0 >= MOD_LEAD_MS) keys.add(b.key); else timed = true;
                continue; }
            if (b.kind != KIND_MAIN && b.kind != KIND_SKILL) continue;
            if (b.kind == KIND_SKILL && !f.keyDown) {
                // && binds tighter than ||: the skill key goes down once an aim drag passes the
                // dead zone, or after 80 ms in any case.
                if (aimMode != AIM_OFF && dist(f) > dp * AIM_DEAD_DP || t - f.t0 >= AIM_SETTLE_MS) { f.keyDown = true; f.keyT = t; }
                else timed = true; }
            // With set II on, the key waits out the modifier lead; until then the finger keeps the
            // fast tick running.
            if (setII) { modUse = true; if (t - f.t0 < MOD_LEAD_MS) { timed = true; continue; } }
            // Main keys go down immediately; skill keys only once keyDown is set.
            if (f.keyDown || b.kind == KIND_MAIN) keys.add(b.key);
            // Among aiming fingers, the one with the highest seq drives the aim axes.
            if (aimMode != AIM_OFF && dist(f) > dp * AIM_DEAD_DP && (dragAim == null || f.seq > dragAim.seq)) dragAim = f;
        }
        Iterator<Pulse> it = pulses.iterator();
        while (it.hasNext()) {
            Pulse p = it.next();
            // Expired pulses are removed; pending or active ones keep the 16 ms tick running.
            if (t >= p.end) { it.remove(); continue; }
            timed = true;
            if (p.mod) modUse = true;
            if (t < p.start) continue;
            keys.add(p.key);
            if (p.ax == 0 && p.ay == 0) continue;
            // Pulse aim goes to the left stick in AIM_LEFT mode and to the right stick otherwise.
            if (aimMode == AIM_LEFT) { lx = p.ax; ly = p.ay; lSet = true; } else { rx = p.ax; ry = p.ay; }
        }
        if (modUse) keys.add(modKey);
        if (dragAim != null) {
            // Aim is the drag relative to the touch point over 60 dp, clamped per axis; 30 dp
            // right gives 0.5.
            float ax = Math.max(-1f, Math.min(1f, (dragAim.x - dragAim.x0) / (dp * AIM_FULL_DP)));
            float ay = Math.max(-1f, Math.min(1f, (dragAim.y - dragAim.y0) / (dp * AIM_FULL_DP)));
            if (aimMode == AIM_LEFT) { lx = ax; ly = ay; lSet = true; } else { rx = ax; ry = ay; }
        }
        Finger fz = zoomPtr >= 0 ? fingers.get(zoomPtr) : null;
        // The zoom finger overrides the right stick with a purely vertical value.
        if (fz != null) { rx = 0; ry = zoomAxis(fz); }
        Finger fm = move.ptr >= 0 ? fingers.get(move.ptr) : null;
        // The move stick writes the left stick after pulses and aim, and by setting lSet it blocks
        // walking and facing.
        if (fm != null) { float[] v = stickAxes(move, fm); lx = v[0]; ly = v[1]; lSet = true; }
        for (Finger f : fingers.values()) {
            if (f.target != T_WORLD || !holdWalk) continue;
            // A world finger turns into walking after 500 ms held, or earlier in move when
            // dragged.
            if (!f.walking && t - f.t0 >= HOLD_MS) f.walking = true;
            if (f.walking && !lSet) { float[] v = walkAxes(f.x, f.y); lx = v[0]; ly = v[1]; lSet = true; }
            if (!f.walking) timed = true;
        }
        // Facing applies only if nothing else set the left stick.
        if (!lSet && t < faceUntil) { lx = faceX; ly = faceY; timed = true; }
        // Releases are sent before presses; iterating a copy lets sent be changed inside the loop.
        for (Integer kc : new ArrayList<>(sent)) if (!keys.contains(kc)) { key(kc, false); sent.remove(kc); }
        for (Integer kc : keys) if (!sent.contains(kc)) { key(kc, true); sent.add(kc); }
        if (!axesSent || lx != sentLeftX || ly != sentLeftY || rx != sentRightX || ry != sentRightY) {
            sentLeftX = lx; sentLeftY = ly; sentRightX = rx; sentRightY = ry; axesSent = true;
            DmActivity.nativePadAxes(32000, lx, ly, rx, ry, 0, 0, 0, 0); }
        // While anything is timed, the update repeats at 16 ms; with fingers down but nothing
        // timed it repeats at 250 ms.
        if (timed) view.postDelayed(tick, 16);
        else if (!fingers.isEmpty()) view.postDelayed(tick, 250);
        // Redraws only when the state the drawing depends on changed.
        int sig = shownSig();
        if (sig != drawnSig) { drawnSig = sig; view.invalidate(); }
    }

    // Hash of what the drawing depends on; a change triggers a redraw.
    private int shownSig() {
        int s = setII ? 1 : 0;
        for (Map.Entry<Integer, Finger> en : fingers.entrySet()) {
            Finger f = en.getValue(); int id = en.getKey();
            int h = 0;
            // A pressed, uncancelled button adds its index, so press and release change the
            // signature.
            if (f.target >= 0 && !f.cancelled) h = h * 31 + f.target + 7;
            // Stick, zoom and walking fingers add their rounded positions, so dragging them
            // triggers redraws.
            if (id == move.ptr || id == zoomPtr || f.target == T_WORLD && f.walking)
                h = ((h * 31 + Math.round(f.x)) * 31 + Math.round(f.y)) * 31 + id + 1;
            // Per-finger hashes are summed, so HashMap iteration order does not affect the result.
            s += 0x9E3779B1 * h;
        }
        return s; }

    /**
     * Queues an A pulse for a tap on open ground; in TAP_FACE_A mode the hero first faces the tap
     * point.
     */
    private void worldTap(float x, float y) {
        if (tapMode == TAP_OFF) return;
        long delay = 0;
        if (tapMode == TAP_FACE_A) { // briefly face the tapped point before pressing A
            float[] v = walkAxes(x, y);
            float m = (float) Math.hypot(v[0], v[1]);
            // Facing uses magnitude 0.35 for 70 ms, and A is delayed 50 ms so the facing axes are
            // sent first; a tap within the walk dead zone skips facing.
            if (m > 0) { faceX = v[0] / m * 0.35f; faceY = v[1] / m * 0.35f; faceUntil = now() + FACE_MS; delay = 50; }
        }
        pulse(K_A, delay, 0, 0, false); }

    boolean onTouch(MotionEvent e) {
        // Layout runs first so hit tests use the current view size.
        layout();
        int a = e.getActionMasked(), i = e.getActionIndex(), id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        if (editMode) { editTouch(e); return true; }
        if (controllerMode) { // only the gear reacts
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
                Btn b = hit(x, y);
                if (b != null && b.kind == KIND_GEAR) openSettings.run(); }
            return true; }
        switch (a) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> begin(id, x, y);
            // The final ACTION_UP ends every finger still tracked, not only the lifting one.
            case MotionEvent.ACTION_UP -> { for (Integer p : new ArrayList<>(fingers.keySet())) end(p, false); }
            case MotionEvent.ACTION_MOVE -> { for (int n = 0; n < e.getPointerCount(); n++) move(e.getPointerId(n), e.getX(n), e.getY(n)); }
            // Cancelled fingers end without pulses or taps, though a list drag still gets its end
            // phase.
            case MotionEvent.ACTION_CANCEL -> { for (Integer p : new ArrayList<>(fingers.keySet())) end(p, true); }
            case MotionEvent.ACTION_POINTER_UP -> end(id, false);
            default -> { }
        }
        // Every event, including ones that only changed state, is followed by a full recompute.
        update();
        return true; }

    private void grab(Stick s, int id, float x, float y) {
        s.ptr = id; s.tx = x; s.ty = y;
        // Axes are measured from the real touch point; only the drawn base is clamped to stay on
        // screen, and only at the bottom vertically.
        s.bx = Math.min(Math.max(x, joyMinX), view.getWidth() - joyMinX);
        s.by = Math.min(y, joyMaxY); }

    /**
     * Both native hit tests take coordinates as fractions 0..1 of the view, and fail on a
     * zero-sized view.
     */
    private boolean mapHit(float x, float y) {
        int w = view.getWidth(), h = view.getHeight();
        return w > 0 && h > 0 && DmActivity.nativeTl2MapHit(x / w, y / h); }

    private boolean listHit(float x, float y) {
        int w = view.getWidth(), h = view.getHeight();
        return w > 0 && h > 0 && DmActivity.nativeTl2UiListHit(x / w, y / h); }

    // phase: 0 start, 1 move, 2 end.
    private void drag(Finger f, int phase) {
        int w = view.getWidth(), h = view.getHeight();
        // Passes the start point and the vertical travel as fractions of the view size.
        if (w > 0 && h > 0) DmActivity.nativeTl2UiDrag(f.x0 / w, f.y0 / h, (f.y - f.y0) / h, phase); }

    private void begin(int id, float x, float y) {
        // A pointer id already tracked is ignored.
        if (fingers.containsKey(id)) return;
        Finger f = new Finger();
        f.x0 = f.x = x; f.y0 = f.y = y; f.t0 = now();
        Btn b = hit(x, y);
        // Gear, II, panel and tab buttons act on touch-down and return before the finger is
        // stored, so later moves and ups for that pointer are ignored.
        if (b != null && b.kind == KIND_GEAR) { openSettings.run(); return; }
        if (b != null && b.kind == KIND_SWAP) { setII = !setII; return; }
        if (b != null && b.kind == KIND_PANEL) { DmActivity.nativeTl2OpenPanel(b.key); return; }
        if (b != null && b.kind == KIND_TAB) { DmActivity.nativeTl2UiTab(b.key); return; }
        if (b != null) f.target = btns.indexOf(b);
        else if (zoomPtr < 0 && zoomHit(x, y)) { f.target = T_ZOOM; zoomPtr = id; zoomY0 = y; }
        else if (DmActivity.nativeTl2MenuOpen() || mapHit(x, y)) {
            // Menu or map under the finger: decide on move (zone) or on release (tap).
            f.target = T_MENU;
            // The choice is stored for later: the stick if it is free and under the finger, world
            // if below the top 60 units and outside the stick zone, otherwise nothing.
            f.zone = move.ptr < 0 && moveZone(x, y) ? T_JOY : y > scaleK * 60 && !moveZone(x, y) ? T_WORLD : T_NONE;
        } else if (move.ptr < 0 && moveZone(x, y)) { f.target = T_JOY; grab(move, id, x, y); }
        else if (y > scaleK * 60 && !moveZone(x, y)) f.target = T_WORLD;
        fingers.put(id, f); }

    private void move(int id, float x, float y) {
        Finger f = fingers.get(id);
        if (f == null) return;
        f.x = x; f.y = y;
        // Once set, moved stays set even if the finger returns to its start.
        if (dist(f) > dp * MOVE_DP) f.moved = true;
        // A mostly vertical move that began on a UI list becomes a list drag; phase 0 is sent once
        // at the switch.
        if (f.target == T_MENU && f.moved && Math.abs(f.y - f.y0) > Math.abs(f.x - f.x0) && listHit(f.x0, f.y0)) {
            f.target = T_DRAG; drag(f, 0); }
        if (f.target == T_DRAG) { drag(f, 1); return; }
        if (f.target == T_MENU && f.moved) {
            // A menu finger that moves commits to the zone chosen at touch-down; the stick is
            // grabbed at the original down point, not the current one.
            if (f.zone == T_JOY && move.ptr < 0) { f.target = T_JOY; grab(move, id, f.x0, f.y0); }
            else f.target = f.zone == T_WORLD ? T_WORLD : T_NONE; }
        Btn b = btnOf(f);
        if (b != null && aimMode != AIM_OFF && (b.kind == KIND_MAIN || b.kind == KIND_SKILL)) {
            // Dragging an aiming finger onto "-" cancels it for good; each other move bumps its
            // seq so it becomes the newest aim.
            if (inMinus(x, y)) f.cancelled = true;
            if (!f.cancelled) f.seq = ++seqN;
        } else if (f.target == T_WORLD && f.moved && holdWalk) f.walking = true; }

    private void end(int id, boolean cancel) {
        Finger f = fingers.remove(id);
        if (f == null) return;
        // The stick and zoom slider are freed before any early return so a new finger can take
        // them.
        if (id == move.ptr) move.ptr = -1;
        if (id == zoomPtr) zoomPtr = -1;
        if (f.target == T_DRAG) { drag(f, 2); return; }
        if (cancel) return;
        long t = now(), held = t - f.t0;
        Btn b = btnOf(f);
        if (b != null && !f.cancelled) { // short presses become pulses so the game still sees them
            // With set II on, a short press is delayed by the rest of the 170 ms lead; held 60 ms
            // gives a 110 ms delay.
            long lead = setII ? Math.max(0, MOD_LEAD_MS - held) : 0;
            // A skill becomes a pulse if its key never went down, went down under 35 ms ago, or
            // set II's lead had not elapsed.
            if (b.kind == KIND_SKILL && (!f.keyDown || t - f.keyT < KEY_MIN_MS || setII && held < MOD_LEAD_MS)) {
                float ax = 0, ay = 0, d = dist(f);
                // Pulse aim is the unit drag direction, applied only past the aim dead zone.
                if (d > dp * AIM_DEAD_DP && aimMode != AIM_OFF) { ax = (f.x - f.x0) / d; ay = (f.y - f.y0) / d; }
                pulse(b.key, lead, ax, ay, setII);
            } else if (b.kind == KIND_MAIN && (held < KEY_MIN_MS || setII && held < MOD_LEAD_MS)) {
                pulse(b.key, lead, 0, 0, setII);
            } else if (b.kind == KIND_COMBO && held < MOD_LEAD_MS + KEY_MIN_MS) {
                // Example: a combo held 50 ms pulses after 120 ms, with the modifier held from
                // now.
                pulse(b.key, Math.max(0, MOD_LEAD_MS - held), 0, 0, true);
            } else if (b.kind == KIND_PLAIN && held < KEY_MIN_MS) {
                pulse(b.key, 0, 0, 0, false);
            }
        }
        // A world tap needs under 350 ms and at most 10 dp of travel, and uses the touch-down
        // point.
        if (f.target == T_WORLD && held < TAP_MS && dist(f) <= dp * MOVE_DP) worldTap(f.x0, f.y0);
        if (f.target == T_MENU && held < TAP_MS && dist(f) <= dp * MOVE_DP) {
            int w = view.getWidth(), h = view.getHeight();
            // The native UI gets the tap first; only if it declines and the finger began over open
            // ground does it count as a world tap.
            boolean took = w > 0 && h > 0 && DmActivity.nativeTl2UiTap(f.x0 / w, f.y0 / h);
            if (!took && f.zone == T_WORLD) worldTap(f.x0, f.y0);
        } }

    /**
     * Drops all fingers and pulses, frees stick and zoom, and sends key-ups for everything sent.
     */
    void releaseAll() {
        fingers.clear(); pulses.clear();
        zoomPtr = -1; move.ptr = -1; faceUntil = 0;
        view.removeCallbacks(tick);
        for (Integer kc : sent) key(kc, false);
        sent.clear();
        // Zero axes are sent only if a nonzero value went out, and not in controller mode.
        if (axesSent && (sentLeftX != 0 || sentLeftY != 0 || sentRightX != 0 || sentRightY != 0) && !controllerMode)
            DmActivity.nativePadAxes(32000, 0, 0, 0, 0, 0, 0, 0, 0);
        sentRightY = 0; sentRightX = 0; sentLeftY = 0; sentLeftX = 0;
        view.invalidate(); }

    boolean editing() { return editMode; }

    /**
     * Input is released before the editor opens; update does nothing while editMode is set.
     */
    void startEdit(Runnable done) { releaseAll(); editDone = done; editMode = true; padEditor.start();
        Log.i("dm", "[java] tl2 layout editor open (" + (side ? "tl2_side" : "tl2") + ")");
        view.invalidate(); }

    /**
     * Closing goes through the editor, which calls back into edClosed via the host.
     */
    void endEdit(boolean save) { if (editMode) padEditor.close(save); }
    private void edClosed(boolean save) { editMode = false; lastWidth = -1;
        Log.i("dm", "[java] tl2 layout editor " + (save ? "saved" : "cancelled"));
        // editDone is cleared before it runs, so the callback fires once.
        Runnable d = editDone; editDone = null; view.invalidate();
        if (d != null) d.run(); }

    /**
     * Clears and saves the editor state, then removes one more stored offset key for the current
     * layout from the "doom_controls" preferences.
     */
    void resetLayout() { padEditor.clear(); padEditor.save(); lastWidth = -1;
        view.getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit()
                .remove(side ? "tl2_off_side_zaim" : "tl2_off_zaim").apply(); view.invalidate(); }

    private void editTouch(MotionEvent e) { padEditor.touch(e); }

    // ---- Draw ----
    void draw(Canvas c) {
        // Layout and an icon poll run before painting so positions and icons are current.
        layout(); pollIcons();
        // Removing before posting keeps a single iconTick pending.
        if (icons && !editMode) { view.removeCallbacks(iconTick);
            view.postDelayed(iconTick, 500); }
        // Storing the signature here stops update from requesting another redraw for the same
        // state.
        drawnSig = shownSig();
        if (editMode) c.drawColor(0x50000000);

        // In controller mode the stick, zoom slider and walk rings are not drawn.
        if (!controllerMode) {
            drawStick(c, move);
            drawZoom(c);
            for (Finger f : fingers.values()) {
                if (f.target != T_WORLD || !f.walking) continue;
                // Ring under a hold-to-walk finger.
                line.setColor(0xFFFFFFFF); line.setAlpha(Math.round(opacity * 144));
                c.drawCircle(f.x, f.y, 22 * dp, line); }
        }

        for (Btn b : btns) if (shown(b)) drawBtn(c, b);
        if (editMode) padEditor.draw(c);
    }

    /**
     * Set in layout: stick radius in pixels and the clamp limits for the drawn base.
     */
    private float joyRadius, joyMinX, joyMaxY;
    private void drawStick(Canvas c, Stick s) {
        Finger f = s.ptr >= 0 ? fingers.get(s.ptr) : null;
        if (f != null) {
            float[] v = stickAxes(s, f);
            fill.setColor(0xFFFFFFFF); fill.setAlpha(Math.round(opacity * 40));
            c.drawCircle(s.bx, s.by, joyRadius, fill);
            line.setColor(0xFFFFFFFF); line.setAlpha(Math.round(opacity * 144));
            c.drawCircle(s.bx, s.by, joyRadius, line);
            // The knob divides the vertical axis by the stretch to undo isoFix on screen; with
            // 1.3, 0.87 is drawn as about 0.67.
            fill.setAlpha(Math.round(opacity * 128)); c.drawCircle(s.bx + v[0] * joyRadius,
                    s.by + v[1] / Math.max(1f, isoStretch) * joyRadius, joyRadius * 0.42f, fill);
        } else if (editMode) { // zone outline while editing
            line.setColor(0xFFFFD040); line.setAlpha(192); c.drawRoundRect(s.zone, 12 * dp, 12 * dp, line);
            text.setTextSize(13 * dp); text.setColor(0xFFFFD040); text.setAlpha(192);
            c.drawText(s.name, s.zone.centerX(), s.zone.centerY(), text); }
    }

    private void drawZoom(Canvas c) {
        if (zoomItem.hidden && !editMode) return;
        Finger f = zoomPtr >= 0 ? fingers.get(zoomPtr) : null;
        // While editing, the editor supplies the alpha, which may differ for hidden items.
        float alpha = editMode ? padEditor.alpha(zoomItem, opacity) : opacity;
        float rr = zoom.width() / 2f; // capsule radius
        fill.setColor(0xFFFFFFFF); fill.setAlpha(Math.round((f != null ? 80 : 34) * alpha));
        c.drawRoundRect(zoom, rr, rr, fill);
        line.setColor(editMode ? 0xFFFFD040 : 0xFFFFFFFF);
        line.setAlpha(editMode ? 224 : Math.round(128 * alpha)); c.drawRoundRect(zoom, rr, rr, line);
        float ts = Math.max(10 * dp, 2.2f * rr); text.setTextSize(ts); text.setColor(0xFFFFFFFF);
        text.setAlpha(Math.round(208 * alpha));
        c.drawText("+", zoom.centerX(), zoom.top + rr + ts * 0.35f, text);
        c.drawText("−", zoom.centerX(), zoom.bottom - rr + ts * 0.35f, text);
        if (f != null) { // knob at the finger's height
            // The knob follows the finger's height but is clamped between the capsule's end caps.
            float ky = Math.max(zoom.top + rr, Math.min(zoom.bottom - rr, f.y));
            fill.setAlpha(Math.round(opacity * 160)); c.drawCircle(zoom.centerX(), ky, 1.6f * rr, fill); }
        if (editMode && zoomItem.hidden) padEditor.strike(c, zoom.centerX(), zoom.centerY(), Math.max(2 * rr, 24 * dp));
    }

    /**
     * True when an uncancelled finger targets this button; the II toggle reports set II instead.
     */
    private boolean held(Btn b) {
        if (b.kind == KIND_SWAP) return setII; // toggle stays lit while set II is on
        for (Finger f : fingers.values()) if (f.target >= 0 && btns.get(f.target) == b && !f.cancelled) return true;
        return false;
    }

    private void drawBtn(Canvas c, Btn b) {
        drawBtnBody(c, b);
        if (editMode) {
            if (b.hidden) padEditor.strike(c, b.x, b.y, b.r);
        }
    }

    private void drawBtnBody(Canvas c, Btn b) {
        boolean on = held(b);
        // The gear ignores opacity so settings stay visible.
        float alpha = b.kind == KIND_GEAR ? 1f : editMode ? padEditor.alpha(b, opacity) : opacity;
        int tint = b.kind == KIND_SWAP && setII ? 0xFFFFB030 : b.kind == KIND_COMBO ? 0xFFFFD890 : 0xFFFFFFFF;
        fill.setColor(tint); fill.setAlpha(Math.round((on ? 128 : 48) * alpha));
        line.setColor(editMode ? 0xFFFFD040 : tint);
        line.setAlpha(editMode ? 224 : Math.round(144 * alpha));
        if (b.square) {
            cell.set(b.x - b.r, b.y - b.r, b.x + b.r, b.y + b.r);
            c.drawRoundRect(cell, 8 * dp, 8 * dp, fill); c.drawRoundRect(cell, 8 * dp, 8 * dp, line);
        } else { c.drawCircle(b.x, b.y, b.r, fill); c.drawCircle(b.x, b.y, b.r, line); }
        // Icons apply only to key-sending kinds whose key has an icon code.
        int code = icons && b.kind != KIND_PANEL && b.kind != KIND_TAB && b.kind != KIND_GEAR && b.kind != KIND_SWAP ? codeOf(b.key) : -1;
        Bitmap ic = code >= 0 ? iconOf[code] : null;
        // State 2 marks an empty skill slot, drawn as a dimmed label.
        boolean empty = code >= 0 && iconState[code] == 2;
        if (ic != null) {
            // The icon fills 86% of the radius, leaving the outline visible.
            float ir = b.r * 0.86f;
            iconDst.set(b.x - ir, b.y - ir, b.x + ir, b.y + ir);
            iconM.setRectToRect(iconSrc, iconDst, Matrix.ScaleToFit.FILL);
            iconSh[code].setLocalMatrix(iconM);
            iconPaint.setShader(iconSh[code]);
            // Unpressed icons keep at least 85% alpha even at low button opacity.
            iconPaint.setAlpha(on ? 255 : Math.round(Math.max(alpha, 0.85f) * 255));
            if (b.square) c.drawRoundRect(iconDst, 6 * dp, 6 * dp, iconPaint); else c.drawCircle(b.x, b.y, ir, iconPaint);
            // Small key badge in the lower right corner.
            float bs = Math.max(9 * dp, b.r * 0.32f); text.setTextSize(bs); text.setColor(0xFFFFFFFF);
            text.setAlpha(Math.round(224 * alpha));
            float bx = b.x + b.r * 0.55f, by = b.y + b.r * 0.62f;
            fill.setColor(0xA0000000); c.drawCircle(bx, by - bs * 0.35f, bs * 0.85f, fill);
            // Labels longer than 3 characters show their last two in the badge, so "ZL+ZR" shows
            // "ZR".
            c.drawText(b.label.length() > 3 ? b.label.substring(b.label.length() - 2) : b.label,
                    bx, by, text);
        } else {
            float ts = Math.max(11 * dp, b.r * 0.60f); text.setTextSize(ts);
            float w = text.measureText(b.label);
            // Labels wider than 1.7 radii are shrunk to fit; with r = 30 px and a width of 68 px
            // the size scales by 51 / 68 = 0.75.
            if (w > b.r * 1.7f) { ts *= b.r * 1.7f / w; text.setTextSize(ts); }
            text.setColor(0xFFFFFFFF); text.setAlpha(Math.round((empty ? 112 : 216) * alpha));
            c.drawText(b.label, b.x, b.y + ts * 0.35f, text); // empty slot = dimmed label
        }
    }
}
