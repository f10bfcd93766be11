/*
 * Turns touches into virtual gamepad input for the native game: key presses go out through
 * nativePadKey and two stick vectors through nativePadAxes, both tagged with PAD_DEVICE.
 * reloadSettings reads the "doom_controls" preferences, builds one layout (gamepad, touch, or a
 * Tl2Touch-driven one) and loads saved positions. onTouchEvent routes each pointer to a button, a
 * stick, the world drag, the menu swipe or the game's own touch input, then calls axes() to send
 * the combined stick state. drawPad paints the pad either onto the window in onDraw or, after
 * attachSurface, into a Picture that a PadSurface draws through paintSignature and paint. Layout
 * editing goes to PadEditor for the gamepad layout in DOS2 builds, and otherwise to a simple drag
 * panel with Reset and Done.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The on-screen pad: sticks, buttons, the menu-mode swipe, the world
    drag and the layout editor. Draws either on the window (HWUI) or
    into a Picture handed to a PadSurface. */
public class D3PadView extends View implements FrontMenu.Pad, PadSurface.Painter {
    /* ---- POSITION: size and place the controls ---- */

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The shared paints are reconfigured (colour, alpha, text size) by each draw routine before
     * use, so no draw relies on a value left over from the previous control.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final RectF iconDst = new RectF();
    /**
     * Pixels per dp; every dp constant in this class is multiplied by it, and by scale as well
     * through u().
     */
    private final float dp;

    /**
     * Negative pseudo-keys that never reach nativePadKey: onTouchEvent handles both before a
     * button can take a pointer, and releaseAll and drawBtn check key >= 0.
     */
    static final int SETTINGS = -1, MENU_TOGGLE = -2;
    private final D3SkillIcons icons; // skill art; null under TL2
    /**
     * Device id sent with every key and axis event from this pad.
     */
    static final int PAD_DEVICE = 32000;
    /**
     * Each pad button is sent as a keyboard or D-pad keycode; nameOf switches on these constants,
     * so no two of them may share a value or that switch stops compiling.
     */
    static final int K_R = KeyEvent.KEYCODE_E, K_Y = KeyEvent.KEYCODE_F, K_X = KeyEvent.KEYCODE_R;
    static final int K_A = KeyEvent.KEYCODE_ENTER, K_B = KeyEvent.KEYCODE_ESCAPE;
    static final int K_PLUS = KeyEvent.KEYCODE_TAB, K_MINUS = KeyEvent.KEYCODE_M, K_L = KeyEvent.KEYCODE_Q,
            K_UP = KeyEvent.KEYCODE_DPAD_UP, K_DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            K_LEFT = KeyEvent.KEYCODE_DPAD_LEFT, K_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int K_ZL = KeyEvent.KEYCODE_SHIFT_LEFT, K_ZR = KeyEvent.KEYCODE_CTRL_LEFT,
            K_L3 = KeyEvent.KEYCODE_BUTTON_THUMBL, K_R3 = KeyEvent.KEYCODE_BUTTON_THUMBR;
    /**
     * PULSE_MS is how long pulse() holds a key down; DOUBLE_TAP_MS and DOUBLE_TAP_DIST_DP bound
     * the second tap that triggers evade in worldStart.
     */
    static final long PULSE_MS = 100, DOUBLE_TAP_MS = 300;
    static final float DOUBLE_TAP_DIST_DP = 90;

    /**
     * Touch layout geometry in scaled dp: A sits at (-90, -85) from the bottom-right corner, and
     * buildTouch places five skills 135 dp from A, starting at 190° and stepping 26.25° down, so
     * the fifth lands at 190 - 4 * 26.25 = 85°.
     */
    static final float ARC_A_GX = -90, ARC_A_GY = -85, ARC_A_R = 42;
    static final float ARC_FROM_DEG = 190, ARC_R = 135, ARC_SKILL_R = 28, ARC_STEP_DEG = 26.25f;
    /**
     * These settings are stored as whole percents; reloadSettings clamps them to MIN..MAX and
     * divides by 100.
     */
    static final int DEPTH_DEFAULT = 72, DEPTH_MAX = 100, DEPTH_MIN = 40;
    static final long FLOAT_TAP_MS = 250;
    static final int GEAR_NORMAL = 0, GEAR_FADED = 1;
    static final float HERO_FX = 0.5f;
    static final int HERO_Y_DEFAULT = 53, HERO_Y_MAX = 65, HERO_Y_MIN = 40;
    /**
     * MENU_SWIPE_DP is how far a menu press must travel before it counts as a swipe; the two
     * MENU_SWIPE_* values pick whether the swipe tilts the left stick or presses D-pad keys.
     */
    static final float MENU_SWIPE_DP = 20;
    static final int MENU_SWIPE_STICK = 0, MENU_SWIPE_DPAD = 1;
    static final int OPACITY_DEFAULT = 100, OPACITY_MAX = 100, OPACITY_MIN = 10;
    static final int SCALE_DEFAULT = 100, SCALE_MAX = 160, SCALE_MIN = 60;
    /**
     * The world drag starts only below this fraction of the view height, so the top button row
     * stays free.
     */
    static final float TOP_STRIP_F = 0.14f;
    /**
     * In mouse mode the right stick's floating zone is every x at or beyond 72.8% of the width.
     */
    static final float ZONE_R_X0 = 0.728f;

    private PadSurface surface;
    private PadSkin skin;
    private boolean controllerMode; // a real controller is driving the axes

    private Stick left, right;
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Group name to saved anchor {fx, fy} as 0..1 fractions of the view size; an entry replaces
     * the built-in anchor in ax/ay. Empty whenever the PadEditor owns the layout.
     */
    private final Map<String, float[]> pos = new HashMap<>();
    /**
     * View size at the last place(); -1 forces the next geometry query to re-place every control.
     */
    private int lw = -1, lh;
    /**
     * Live values of the percent settings after division by 100; deadzone comes straight from
     * "move_dz".
     */
    private float op = 1f, scale = 1f, heroFy = .53f, depth = .72f, deadzone;
    private int menuSwipe = MENU_SWIPE_STICK;
    private String menuLabel = "MENU", editHint = "", resetLabel = "Reset", doneLabel = "Done";
    private int gearMode = GEAR_NORMAL, gearAlpha = 10;
    private boolean iconsOn = true, padVisible = true, hostResumed = true, hideSticks = true;
    private boolean showFps, userHidden, lstickHintShown;
    private String skinPack = "classic";
    /**
     * Id of the finger dragging a group in the simple editor, -1 when none; editAx/editAy hold the
     * anchor at touch-down and editX0/editY0 the touch-down point.
     */
    private int editPtr = -1;
    private Ctl editCtl;
    private float editAx, editAy, editX0, editY0;
    private final RectF resetRect = new RectF(), doneRect = new RectF(), panelRect = new RectF();

    /**
     * The Frame chosen by the latest paintSignature call, so paint draws exactly the version that
     * was reported.
     */
    private Frame painting;
    /**
     * Cached native HUD rects and the time they were read; hudLive() re-reads at most every
     * HUD_LIVE_MS.
     */
    private float[] hudLive; private long hudLiveAt; static final long HUD_LIVE_MS = 100;
    private final SparseBooleanArray mousePtr = new SparseBooleanArray(); // pointer id → driving the game mouse
    /**
     * Filled by nativeFrameStats: drawFps shows [0] as fps, [1] and [2] as ms values and [3] as
     * GPU time, hiding the GPU part when [3] is negative.
     */
    private final float[] fstats = new float[4];
    /**
     * Repeats every 500 ms while showFps is set and stops by not reposting once it is cleared;
     * reloadSettings posts it again when the setting turns back on.
     */
    private final Runnable fpsTick = new Runnable() {
        @Override public void run() {
            if (!showFps) return;
            DmActivity.nativeFrameStats(fstats);
            invalidate();
            postDelayed(this, 500);
        }
    };

    /**
     * Pairs a recorded Picture with its version, so the surface can tell a new frame from one it
     * has already painted.
     */
    private static final class Frame {
        final Picture pic; final long ver;
        Frame(Picture p, long v) { pic = p; ver = v; }
    }
    /**
     * Written by the record job and read through paintSignature; the AtomicReference hands over
     * whole Frames, so a reader sees either the old or the new one and never a half-built one.
     */
    private final AtomicReference<Frame> frame = new AtomicReference<>();
    /**
     * True while a record job is queued, so bursts of invalidate() queue at most one recording.
     */
    private final AtomicBoolean recordPosted = new AtomicBoolean();
    private final Object paintLock = new Object();
    /**
     * lastRecord is the uptime of the last recording, used to throttle; frameVer only grows,
     * giving each Frame a distinct version.
     */
    private long lastRecord, frameVer;

    // surface mode: the pad is recorded into a Picture, at most once per posted job
    private final Runnable record = () -> {
        // Cleared before drawing, so an invalidate() that arrives during drawPad queues another
        // recording instead of being lost.
        recordPosted.set(false);
        lastRecord = SystemClock.uptimeMillis();
        PadSurface s = surface; int w = getWidth(), h = getHeight();
        // Nothing is recorded while the surface is detached or the view has no size; the previous
        // Frame stays in place.
        if (s == null || w <= 0 || h <= 0) return;
        Picture p = new Picture();
        Canvas c = p.beginRecording(w, h);
        try { drawPad(c); } finally { p.endRecording(); }
        // The pre-incremented version makes paintSignature return a new value, which tells the
        // surface this frame has changed.
        frame.set(new Frame(p, ++frameVer));
        s.request();
    };

    private boolean editMode, stretched;
    static final String LAYOUT_GAMEPAD = "gamepad";
    static final String LAYOUT_TOUCH = "touch", LAYOUT_TL2 = "tl2", LAYOUT_TL2_SIDE = "tl2_side";
    /**
     * A TL2 build that is not also DOS2 defaults to the tl2 layout; every other build defaults to
     * gamepad.
     */
    static final String LAYOUT_DEFAULT = !DmActivity.DOS2 && DmActivity.TL2 ? LAYOUT_TL2 : LAYOUT_GAMEPAD;
    private String layout = ""; // applied in reloadSettings()
    /**
     * The PadEditor is used only in DOS2 builds, and only for the gamepad layout (see ed()).
     */
    static final boolean GAMEPAD_EDITOR = DmActivity.DOS2;

    /**
     * True when the PadEditor owns placement; ax, ay, cx, cy and rad then read editor geometry
     * instead of pos.
     */
    private boolean ed() { return GAMEPAD_EDITOR && LAYOUT_GAMEPAD.equals(layout); }

    private Tl2Touch tl2;
    /**
     * tl2 stays built after the layout moves away from tl2, so this checks the current layout as
     * well as the object.
     */
    private boolean tl2() { return tl2 != null && (LAYOUT_TL2.equals(layout) || LAYOUT_TL2_SIDE.equals(layout)); }

    public D3PadView(Context c) {
        super(c);
        // Read once here; a density change needs a new view.
        dp = c.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * dp);
        text.setTextAlign(Paint.Align.CENTER);
        // Skill icons exist only when hosted by a DmActivity outside TL2; the callback repaints
        // the pad when icon art changes.
        icons = c instanceof DmActivity && !DmActivity.TL2 ? new D3SkillIcons((DmActivity) c, this::invalidate) : null;
        // Field initializers, including editor and hudRects declared further down, have already
        // run before this body, so reloadSettings can use them to build the layout.
        reloadSettings();
    }

    /**
     * Switches drawing to a PadSurface; repeated calls return the same instance.
     */
    PadSurface attachSurface() {
        if (surface == null) {
            surface = new PadSurface(getContext(), this);
            surface.setVisibility(getVisibility());
            // onDraw now returns early, so super.invalidate redraws the window without the pad,
            // while this class's invalidate queues the first Picture for the surface.
            setWillNotDraw(true);
            super.invalidate();
            invalidate();
        }
        return surface;
    }
    /**
     * Returns drawing to the window: the surface is dropped and removed from its parent, and
     * onDraw resumes.
     */
    void detachSurface() {
        PadSurface s = surface;
        if (s == null) return;
        surface = null;
        // The Frame is cleared so a later attach cannot paint a stale picture.
        frame.set(null);
        if (s.getParent() instanceof ViewGroup)
            ((ViewGroup) s.getParent()).removeView(s);
        setWillNotDraw(false);
        super.invalidate();
        Log.i("dm", "[java] pad drawn on the window again (HWUI)");
    }
    boolean drawsOnSurface() { return surface != null; }

    /**
     * In surface mode this throttles recording to PadSurface.maxHz(): at 60 Hz, 1000 / 60 = 16 ms
     * in integer division, so a call 5 ms after the last recording waits 11 ms. A rate of zero or
     * less records on the next animation frame.
     */
    @Override public void invalidate() {
        if (surface == null) { super.invalidate(); return; }
        // Only the caller that flips the flag from false to true posts; the rest ride on the job
        // already queued.
        if (recordPosted.compareAndSet(false, true)) {
            int hz = PadSurface.maxHz();
            long wait = hz > 0 ? lastRecord + 1000 / hz - SystemClock.uptimeMillis() : 0;
            Runnable r = record;
            if (wait > 0) postOnAnimationDelayed(r, wait); else postOnAnimation(r);
        }
    }

    /**
     * Keeps the surface's visibility in step with the pad.
     */
    @Override public void setVisibility(int v) {
        super.setVisibility(v);
        PadSurface s = surface;
        if (s != null) s.setVisibility(v);
    }
    /**
     * A recorded Picture has the old size, so a resize records a new one.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (surface != null) invalidate();
    }

    /**
     * Lock object handed to the PadSurface painter; this class only creates it.
     */
    @Override public Object paintLock() { return paintLock; }
    /**
     * Remembers the Frame it reports so the next paint draws that same one; Long.MIN_VALUE stands
     * for "no frame yet".
     */
    @Override public long paintSignature() {
        Frame f = frame.get();
        painting = f; // the frame this paint will draw
        return f == null ? Long.MIN_VALUE : f.ver;
    }
    /**
     * Draws nothing until a Frame exists.
     */
    @Override public void paint(Canvas c) {
        Frame f = painting;
        if (f != null) c.drawPicture(f.pic);
    }

    /**
     * MENU_LONG_MS is how long a menu press must stay still before A is held; MENU_STICK_DP is the
     * swipe length that gives full stick deflection.
     */
    static final long MENU_LONG_MS = 450;
    static final float MENU_STICK_DP = 70;

    /**
     * fx/fy anchor the group as fractions of the view, gx/gy shift the group in scaled dp, ox/oy
     * shift this button from the group centre, r is the radius in scaled dp, and menu keeps the
     * button visible in menu mode.
     */
    private void addBtn(String label, int key, String group, float fx, float fy, float gx, float gy,
                        float ox, float oy, float r, boolean menu) {
        btns.add(new Btn(label, key, group, fx, fy, gx, gy, ox, oy, r, menu));
    }
    /**
     * Four arrow buttons sharing one group and centre, each offset by gap in its own direction.
     */
    private void addDpad(String group, float fx, float fy, float gx, float gy, float gap, float r) {
        addBtn("\u2191", K_UP, group, fx, fy, gx, gy, 0, -gap, r, true);
        addBtn("\u2192", K_RIGHT, group, fx, fy, gx, gy, gap, 0, r, true);
        addBtn("\u2193", K_DOWN, group, fx, fy, gx, gy, 0, gap, r, true);
        addBtn("\u2190", K_LEFT, group, fx, fy, gx, gy, -gap, 0, r, true);
    }

    /**
     * Stick arguments after the click key are: grab radius multiplier, floating zone half-width as
     * a fraction of the width, and zone height above the stick as a fraction of the height.
     */
    private void buildGamepad() {
        // For example, the left stick sits at 12.5% / 52%, is 64 dp across its radius, grabs
        // within 1.6 radii, and spawns floating anywhere within ±29.5% of the width of it and no
        // more than 30% of the height above it.
        left = new Stick("lstick", .125f, .52f, 64, K_L3, 1.6f, .295f, .3f);
        right = new Stick("rstick", .735f, .8f, 50, K_R3, 1.5f, .26f, .4f);
        // X, A, B and Y share one centre and sit 50 dp above, right, below and left of it.
        addBtn("X", K_X, "abxy", .875f, .48f, 0, 0, 0, -50, 27, true);
        addBtn("A", K_A, "abxy", .875f, .48f, 0, 0, 50, 0, 30, true);
        addBtn("B", K_B, "abxy", .875f, .48f, 0, 0, 0, 50, 27, true);
        addBtn("Y", K_Y, "abxy", .875f, .48f, 0, 0, -50, 0, 27, true);
        addBtn("R", K_R, "r", .81f, .09f, 0, 0, 0, 0, 26, true);
        addBtn("ZR", K_ZR, "zr", .935f, .09f, 0, 0, 0, 0, 28, true);
        addBtn("+", K_PLUS, "plus", .62f, .09f, 0, 0, 0, 0, 22, true);
        addDpad("dpad", .265f, .82f, 0, 0, 40, 21);
        addBtn("L", K_L, "l", .19f, .09f, 0, 0, 0, 0, 26, true);
        addBtn("ZL", K_ZL, "zl", .065f, .09f, 0, 0, 0, 0, 28, true);
        addBtn("-", K_MINUS, "minus", .38f, .09f, 0, 0, 0, 0, 22, true);
        addBtn("\u2699", SETTINGS, "gear", .5f, .09f, 0, 0, 0, 0, 20, true);
        if (GAMEPAD_EDITOR) {
            // stick clicks exist only as editor extras, hidden until shown
            addBtn("L3", K_L3, "l3", .3f, .55f, 0, 0, 0, 0, 22, true);
            // Refers to the button just added; defHidden is kept so the editor can tell the
            // default state.
            btns.get(btns.size() - 1).defHidden = true;
            addBtn("R3", K_R3, "r3", .7f, .55f, 0, 0, 0, 0, 22, true);
            btns.get(btns.size() - 1).defHidden = true;
            // Extras start hidden; off() then hides them outside edit mode until the editor shows
            // them.
            for (Btn b : btns) if (b.defHidden) b.hidden = true;
        }
    }

    /**
     * No right stick here, so a press that reaches no stick or button can start the world drag.
     */
    private void buildTouch() {
        left = new Stick("lstick", .12f, .68f, 64, K_L3, 1.4f, .18f, .3f);
        right = null;
        addBtn("A", K_A, "a", 1, 1, ARC_A_GX, ARC_A_GY, 0, 0, ARC_A_R, false);
        // the skill arc around A
        String[] l = {"B", "Y", "X", "R", "ZR"};
        int[] k = {K_B, K_Y, K_X, K_R, K_ZR};
        boolean[] menu = {true, false, false, true, true};
        for (int i = 0; i < l.length; i++) {
            // Angles step down from 190°: for i = 0, cos ≈ -0.985 and sin ≈ -0.174, so B lands at
            // gx ≈ -223, gy ≈ -61.5; sin is subtracted because screen y grows downward.
            double t = Math.toRadians(ARC_FROM_DEG - i * ARC_STEP_DEG);
            // The group is the lowercased label, so each skill moves on its own.
            addBtn(l[i], k[i], l[i].toLowerCase(Locale.ROOT), 1, 1, (float) Math.cos(t) * ARC_R + ARC_A_GX,
                ARC_A_GY - (float) Math.sin(t) * ARC_R, 0, 0, ARC_SKILL_R, menu[i]);
        }
        // L keeps a fixed offset from the bottom-right corner, left of the arc.
        addBtn("L", K_L, "l", 1, 1, -300, -52, 0, 0, 30, true);
        addBtn("ZL", K_ZL, "zl", .065f, .09f, 0, 0, 0, 0, 26, true);
        // The D-pad is anchored to the top-left corner and pushed 165 dp right and 75 dp down.
        addDpad("dpad", 0, 0, 165, 75, 30, 17);
        addBtn("-", K_MINUS, "minus", .38f, .09f, 0, 0, 0, 0, 22, true);
        addBtn("\u2699", SETTINGS, "gear", .5f, .09f, 0, 0, 0, 0, 20, true);
        addBtn("+", K_PLUS, "plus", .62f, .09f, 0, 0, 0, 0, 22, true);
        addBtn(menuLabel, MENU_TOGGLE, "menu", .75f, .09f, 0, 0, 0, 0, 24, true);
        addBtn("R3", K_R3, "r3", .87f, .09f, 0, 0, 0, 0, 20, false);
    }

    private boolean touch() { return LAYOUT_TOUCH.equals(layout); }

    /**
     * The Tl2Touch handles this layout's buttons; it is created once and reused across layout
     * switches.
     */
    private void buildTl2() {
        left = new Stick("lstick", .12f, .68f, 64, K_L3, 1.4f, .18f, .3f);
        right = null;
        if (tl2 == null) tl2 = new Tl2Touch(this, this::openSettings);
    }

    /**
     * Buttons first, then left and right sticks; a new list on each call, so callers may add to it
     * freely.
     */
    private List<Ctl> all() {
        List<Ctl> a = new ArrayList<>(btns);
        a.add(left);
        if (right != null) a.add(right);
        return a;
    }

    /**
     * The layout is part of the key, so every layout keeps its own saved positions.
     */
    private String posKey(String group) { return "d3_pos_" + layout + "_" + group; }

    /**
     * The name comes from nameOf(key), so it stays the same when the label changes; the gear is
     * fixed, and the gear and menu toggle cannot be renamed.
     */
    private static final class Btn extends Ctl {
        final String label; final int key;
        Btn(String label, int key, String group, float fx, float fy,
            float gx, float gy, float ox, float oy, float r, boolean menu) {
            super(nameOf(key, label), group, fx, fy, gx, gy, ox, oy, r, menu);
            this.label = label; this.key = key;
            fixed = (key == SETTINGS);
            defLabel = label;
            canRename = key != SETTINGS && key != MENU_TOGGLE; }
    }

    /**
     * kx/ky is the knob offset in px from the stick base, travel the largest finger distance
     * reached, down the press time, onKnob whether the press began on the knob, spawned whether it
     * began as a floating stick.
     */
    private static final class Stick extends Ctl {
        final int clickKey;
        final float grab, zoneW, zoneUp;
        float kx, ky, travel; long down; boolean onKnob, spawned;
        float baseX = Float.NaN, baseY;  // floating origin; NaN = at home
        Stick(String group, float fx, float fy, float r, int clickKey,
              float grab, float zoneW, float zoneUp) {
            super(group, group, fx, fy, 0, 0, 0, 0, r, false);
            this.clickKey = clickKey; this.grab = grab; this.zoneW = zoneW; this.zoneUp = zoneUp;
        }
    }

    /**
     * pointer holds the id of the finger pressing the control, -1 when free; the remaining fields
     * are the build-time geometry passed by addBtn or Stick.
     */
    private static class Ctl extends PadEditor.Item {
        int pointer = -1;
        final float fx, fy, gx, gy, ox, oy, size;
        final boolean menu;
        Ctl(String name, String group, float fx, float fy, float gx, float gy,
            float ox, float oy, float size, boolean menu) {
            super(name, group);
            this.fx = fx; this.fy = fy; this.gx = gx; this.gy = gy;
            this.ox = ox; this.oy = oy; this.size = size; this.menu = menu;
        }
    }

    /**
     * Pixels per scaled dp: with dp 2.75 and scale 1.2 it is 3.3, so a 30 dp radius draws 99 px.
     */
    private float u() { return dp * scale; }

    /**
     * In the editor layout a hidden control disappears outside edit mode; in DOS2 with a non-zero
     * UI mode, global flags can switch off either stick.
     */
    private boolean off(Ctl c) {
        return ed() && c.hidden && !editMode
            || DmActivity.DOS2 && !editMode
                && DmActivity.dos2UiMode != 0
                && (DmActivity.dos2LStickOff && c == left
                || DmActivity.dos2RStickOff && c == right);
    }
    /**
     * Group anchor x: the editor's group centre in the editor layout, else a saved fraction, else
     * fx * width + gx * u(); with width 2400, fx 0.875 and gx 0 that is 2100 px.
     */
    private float ax(Ctl c) {
        if (ed()) { place(); float[] g = editor.centre(c.group); return g != null ? g[0] : c.x; }
        float[] o = pos.get(c.group);
        return o != null ? o[0] * getWidth() : c.fx * getWidth() + c.gx * u();
    }
    private float ay(Ctl c) {
        if (ed()) { place(); float[] g = editor.centre(c.group); return g != null ? g[1] : c.y; }
        float[] o = pos.get(c.group);
        return o != null ? o[1] * getHeight() : c.fy * getHeight() + c.gy * u();
    }
    /**
     * While held, a stick centres on its floating base; baseX alone marks "at home" because
     * grabFloating and release set both coordinates together.
     */
    private float sx(Stick s) { return Float.isNaN(s.baseX) ? cx(s) : s.baseX; }
    private float sy(Stick s) { return Float.isNaN(s.baseX) ? cy(s) : s.baseY; }
    /**
     * In editor mode place() runs first, so c.x holds geometry for the current view size.
     */
    private float cx(Ctl c) { if (ed()) { place(); return c.x; } return ax(c) + c.ox * u(); }
    private float cy(Ctl c) { if (ed()) { place(); return c.y; } return ay(c) + c.oy * u(); }
    private float rad(Ctl c) { if (ed()) { place(); return c.r; } return c.size * u(); }

    /** Menu mode keeps only the buttons flagged for it; controllerMode
        and a hidden pad keep only the settings button. */
    private boolean menuMode;
    /**
     * Checks go in order: edit mode shows all buttons, then hidden-pad states keep only the gear,
     * then off() hides, then menu mode filters by the menu flag.
     */
    private boolean shown(Btn b) {
        if (editMode) return true; // edit mode shows everything
        if (controllerMode || dos2TouchUi() || userHidden) return b.key == SETTINGS;
        if (off(b)) return false;
        if (!menuMode) return true;
        return b.menu;
    }

    /**
     * Picks the shown button whose centre is closest, counting hits up to 1.25 radii: a 30 px
     * button answers within 37.5 px, and overlapping buttons go to the nearer centre.
     */
    private Btn hit(float x, float y) {
        Btn best = null; float bestD = Float.MAX_VALUE;
        for (Btn b : btns) { if (!shown(b)) continue;
            float dx = x - cx(b), dy = y - cy(b), r = rad(b) * 1.25f, d = dx * dx + dy * dy;
            if (d <= r * r && d < bestD) { bestD = d; best = b; } }
        return best;
    }
    /**
     * True when the point lies within k stick radii of the stick's current centre.
     */
    private boolean near(Stick s, float x, float y, float k) {
        float dx = x - sx(s), dy = y - sy(s), r = rad(s) * k;
        return dx * dx + dy * dy <= r * r;
    }
    /** Where a press spawns a floating stick. In mouse mode the right
        stick owns the band at the right edge, the left one a circle
        around its home. */
    static final float MOUSE_ZONE_K = 2.2f;
    /**
     * A zoneW of zero or less disables floating. Outside mouse mode the zone is a band: with width
     * 2400, height 1080 and the left stick at 300, 561.6, it spans |x - 300| < 708 and y > 561.6 -
     * 324.
     */
    private boolean floatZone(Stick s, float x, float y) {
        if (s.zoneW <= 0) return false;
        if (dos2Mouse()) {
            if (s == right) return x >= getWidth() * ZONE_R_X0;
            float dx = x - cx(s), dy = y - cy(s);
            // Both sticks use the left stick's radius for this circle when a left stick exists.
            float r = rad(left != null ? left : s) * MOUSE_ZONE_K;
            return dx * dx + dy * dy <= r * r;
        }
        return Math.abs(x - cx(s)) < s.zoneW * getWidth()
            && y > cy(s) - s.zoneUp * getHeight();
    }

    /**
     * Runs only when the size has changed; it stores each control's default centre and radius for
     * the editor, then lets the editor place its items for this size.
     */
    private void place() {
        int w = getWidth(), h = getHeight();
        if (w == lw && h == lh) return;
        lw = w; lh = h;
        for (Ctl c : all()) {
            c.x0 = c.fx * w + (c.gx + c.ox) * u();
            c.y0 = c.fy * h + (c.gy + c.oy) * u();
            c.r0 = c.size * u(); }
        editor.place(w, h);
    }

    @Override public void reloadSettings() {
        Context c = getContext();
        SharedPreferences p = c.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
        Context ui = c instanceof DmActivity ? ((DmActivity) c).d3Ui() : c;
        menuLabel = ui.getString(R.string.d3_pad_menu);
        editHint = ui.getString(R.string.d3_pad_edit_hint);
        resetLabel = ui.getString(R.string.d3_pad_reset);
        doneLabel = ui.getString(R.string.d3_pad_done);
        // The move dead zone fed to shape(); 0 leaves magnitudes unchanged.
        deadzone = p.getFloat("move_dz", 0f);
        boolean hide = !p.getBoolean("shown", true);
        // Acts only on a change, so hiding releases held input once and not on every reload.
        if (hide != userHidden) {
            userHidden = hide;
            if (hide) releaseAll();
            iconGate();
        }
        boolean fps = p.getBoolean("fps", true);
        // Posting only on the off-to-on transition keeps a single fpsTick loop running.
        if (fps && !showFps) postDelayed(fpsTick, 500);
        showFps = fps;
        // Any stored value other than GEAR_NORMAL becomes GEAR_FADED.
        gearMode = p.getInt("gear_mode", GEAR_NORMAL) == GEAR_NORMAL ? GEAR_NORMAL : GEAR_FADED;
        gearAlpha = clamp(p.getInt("gear_alpha", 10), 1, 100);
        // For example, a stored opacity of 5 clamps to 10 and becomes 0.1.
        op = clamp(p.getInt("d3_opacity", OPACITY_DEFAULT), OPACITY_MIN, OPACITY_MAX) / 100f;
        scale = clamp(p.getInt("d3_scale", SCALE_DEFAULT), SCALE_MIN, SCALE_MAX) / 100f;
        heroFy = clamp(p.getInt("d3_hero_y", HERO_Y_DEFAULT), HERO_Y_MIN, HERO_Y_MAX) / 100f;
        depth = clamp(p.getInt("d3_depth", DEPTH_DEFAULT), DEPTH_MIN, DEPTH_MAX) / 100f;
        menuSwipe = p.getInt("d3_menu_swipe", MENU_SWIPE_STICK) == MENU_SWIPE_DPAD ? MENU_SWIPE_DPAD : MENU_SWIPE_STICK;
        // Comes from the graphics preferences; ground() skips the 16:9 letterbox when it is set.
        stretched = c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE)
            .getInt("aspect", 0) == 1;
        iconsOn = p.getBoolean("d3_icons", true);
        hideSticks = p.getBoolean("d3_hide_sticks", true);
        if (DmActivity.DOS2) loadHudRects(p.getString("dos2_hud_rects", ""));
        skinPack = p.getString("skin", "classic");
        // each build accepts only its own layouts
        String saved = p.getString("d3_layout", LAYOUT_DEFAULT);
        // DOS2 allows tl2 and tl2_side and falls back to gamepad; TL2 allows gamepad and tl2_side
        // and falls back to tl2; any other build allows touch and falls back to gamepad.
        String want = DmActivity.DOS2
            ? (LAYOUT_TL2.equals(saved) || LAYOUT_TL2_SIDE.equals(saved) ? saved : LAYOUT_GAMEPAD)
            : (DmActivity.TL2 ? (LAYOUT_GAMEPAD.equals(saved) || LAYOUT_TL2_SIDE.equals(saved) ? saved : LAYOUT_TL2)
                : (LAYOUT_TOUCH.equals(saved) ? LAYOUT_TOUCH : LAYOUT_GAMEPAD));
        // The layout is rebuilt only when it changes; releaseAll runs first, so no key stays down
        // from a button that is about to be discarded.
        if (!want.equals(layout)) {
            releaseAll(); menuMode = false;
            layout = want; btns.clear();
            if (LAYOUT_TL2.equals(layout) || LAYOUT_TL2_SIDE.equals(layout)) buildTl2();
            else if (touch()) buildTouch(); else buildGamepad();
        }
        // Tl2Touch gets fresh strings, opacity and scale on every reload, not only on a layout
        // change.
        if (tl2()) tl2.reload(ui, p, op, scale, LAYOUT_TL2_SIDE.equals(layout));
        pos.clear();
        // Each saved position is "fx,fy"; entries without exactly two fields or with a bad number
        // are skipped, and values are clamped to 0..1.
        for (Ctl k : all()) {
            String v = p.getString(posKey(k.group), null);
            if (v == null) continue;
            String[] f = v.split(",");
            try { if (f.length == 2) pos.put(k.group, new float[]{
                clampF(Float.parseFloat(f[0])), clampF(Float.parseFloat(f[1]))}); }
            catch (NumberFormatException ignored) {}
        }
        // Skipped while the editor is open, so a reload during editing does not swap its items
        // mid-edit.
        if (ed() && !editor.open) {
            left.title = ui.getString(R.string.pad_lstick_title);
            if (right != null) right.title = ui.getString(R.string.pad_rstick_title);
            for (Btn b : btns) if (b.key == K_L3 || b.key == K_R3)
                b.title = ui.getString(b.key == K_L3
                    ? R.string.pad_l3_title : R.string.pad_r3_title);
            editor.setItems(all());
            editor.configure(ui,
                "d3_off_" + layout + "_", "d3_btn_" + layout + "_", "d3_split_" + layout,
                R.string.pad_ed_hint_pad_groups, R.string.pad_ed_hint_pad_split);
            editor.load(p);
            // old absolute placements become editor offsets when the editor has none
            for (Ctl k : all()) {
                float[] o = pos.get(k.group);
                if (o != null && editor.off(k.group) == null)
                    editor.off.put(k.group, new float[]{o[0] - k.fx, o[1] - k.fy, 1f});
            }
        }
        // Cleared after the migration above has read it, so ax/ay never mix both sources.
        if (ed()) pos.clear(); // the editor owns the geometry
        // Forces place() to recompute, since scale, and with it u(), may have changed.
        lw = -1;
        iconGate();
        invalidate();
    }

    /**
     * Icons run only while every visibility condition holds, and never under a Tl2 layout.
     */
    private void iconGate() {
        if (icons != null && !tl2())
            icons.setGate(iconsOn && padVisible && hostResumed && !menuMode && !controllerMode
                && !userHidden && !editMode);
    }

    void setHostResumed(boolean on) {
        hostResumed = on;
        iconGate();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        padVisible = visible;
        iconGate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (icons != null) { icons.start(); iconGate(); }
    }

    @Override protected void onDetachedFromWindow() {
        if (icons != null) icons.stop();
        super.onDetachedFromWindow();
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static float clampF(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Entering controller mode releases all touch input so the controller's axes are not
     * overwritten by a stale stick.
     */
    void setControllerMode(boolean on) {
        if (on == controllerMode) return;
        controllerMode = on;
        if (tl2 != null) tl2.setControllerMode(on);
        if (on) releaseAll();
        iconGate();
        invalidate();
    }

    /* ---- SIGNALS: key presses, stick axes, taps ---- */

    private static void key(int k, boolean down) { DmActivity.nativePadKey(PAD_DEVICE, k, down); }
    /**
     * Presses now and releases after PULSE_MS on the UI thread; the lambda keeps its own key, so
     * overlapping pulses of different keys do not interfere.
     */
    private void pulse(int k) { key(k, true); postDelayed(() -> key(k, false), PULSE_MS); }

    /**
     * The knob is clamped to the radius: with r = 100 and a finger at (120, 160) from the base, d
     * = 200 and the knob lands at (60, 80). travel keeps the unclamped maximum for the tap tests
     * in release().
     */
    private void moveStick(Stick s, float x, float y) {
        float dx = x - sx(s), dy = y - sy(s), d = (float) Math.sqrt(dx * dx + dy * dy);
        float r = rad(s);
        if (d > r) { dx *= r / d; dy *= r / d; }
        s.kx = dx; s.ky = dy; s.travel = Math.max(s.travel, d);
    }
    /**
     * onKnob is measured before grabFloating moves the base onto the finger, since near() measures
     * from the current base; afterwards the press counts as a home grab, not a spawned one.
     */
    private void grab(Stick s, int id, float x, float y) {
        boolean knob = near(s, x, y, 1f);
        grabFloating(s, id, x, y);
        s.onKnob = knob; s.spawned = false;
    }
    private void grabFloating(Stick s, int id, float x, float y) {
        s.baseX = x; s.baseY = y; s.onKnob = false; s.pointer = id;
        s.down = SystemClock.uptimeMillis(); s.ky = 0; s.kx = 0; s.travel = 0; s.spawned = true;
    }
    /**
     * A knob tap needs travel under half a radius within 300 ms; a mouse-mode floating tap needs
     * under a quarter radius within FLOAT_TAP_MS, and it is decided before the reset below clears
     * spawned.
     */
    private void release(Stick s, boolean click) {
        // a short tap on the knob clicks the stick
        if (click && s.onKnob && s.travel < rad(s) * .5f
                && SystemClock.uptimeMillis() - s.down < 300)
            pulse(s.clickKey);
        // mouse mode: a quick tap on a floating stick clicks too
        boolean tap = click && s.spawned && dos2Mouse() && s.travel < rad(s) * .25f
            && SystemClock.uptimeMillis() - s.down < FLOAT_TAP_MS;
        s.pointer = -1; s.ky = 0; s.kx = 0;
        s.baseX = Float.NaN; s.spawned = false;
        if (tap) pulse(s.clickKey);
    }
    /** Applies the move dead zone: a tiny deflection is zero, otherwise
        the magnitude is lifted to at least the dead-zone value. */
    private float[] shape(float x, float y) {
        // Example with deadzone 0.2 and m = 0.5: o = 0.2 + 0.8 * 0.5 = 0.6 along the same
        // direction; m below 0.04 gives zero and m above 1 is capped at 1.
        float m = (float) Math.sqrt(x * x + y * y);
        if (m < .04f) return new float[]{0, 0};
        float o = Math.min(1f, deadzone + (1f - deadzone) * Math.min(1f, m));
        return new float[]{x / m * o, y / m * o};
    }

    /* ---- TOUCHES: world drag, evade, menu swipe ---- */

    /** Offset of a point from the hero, corrected for the 16:9 picture
        and the ground depth; [2] is the distance in dp. */
    private float[] ground(float x, float y) {
        // Unless stretched, the picture is the largest 16:9 box: at 2400 × 1080, 21600 > 17280, so
        // pw = 1920 and ph = 1080, and the hero sits at x 1200, y 0.53 * 1080 = 572.4.
        float w = getWidth(), h = getHeight();
        float pw = w, ph = h;
        if (!stretched) {
            if (w * 9 > h * 16) pw = h * 16 / 9; else ph = w * 9 / 16; }
        float hx = w * .5f + 0f * pw, hy = (h - ph) * .5f + heroFy * ph;
        // xs is 1 for a true 16:9 picture; a stretched 2400 × 1080 view gives 2.222 / 1.778 =
        // 1.25, narrowing x offsets. Dividing dy by depth (0.72 by default) makes vertical offsets
        // count for more.
        float xs = ph > 0 ? pw / ph / (16f / 9f) : 1;
        float dx = (x - hx) / xs, dy = (y - hy) / depth;
        return new float[]{dx, dy, (float) Math.sqrt(dx * dx + dy * dy) / dp};
    }

    /** World drag: no tilt inside WORLD_DEAD_DP of the hero, then from
        WORLD_MIN_TILT up to full by WORLD_FULL_DP. */
    static final float WORLD_DEAD_DP = 36, WORLD_MIN_TILT = 0.35f, WORLD_FULL_DP = 160;
    /**
     * Example: 98 dp from the hero gives (98 - 36) / 124 = 0.5, so m = 0.5 * 0.65 + 0.35 = 0.675;
     * d is the same distance in px, so g[0] / d and g[1] / d form a unit direction.
     */
    private float[] worldTilt(float x, float y) {
        float[] g = ground(x, y);
        if (g[2] < WORLD_DEAD_DP) return new float[]{0, 0};
        float m = Math.min(1f, (g[2] - WORLD_DEAD_DP) / (WORLD_FULL_DP - WORLD_DEAD_DP))
            * (1f - WORLD_MIN_TILT) + WORLD_MIN_TILT;
        float d = g[2] * dp;
        return new float[]{g[0] / d * m, g[1] / d * m};
    }
    static final long EVADE_MS = 120;
    private float evadeX, evadeY; private long evadeUntil;
    /**
     * Sets a unit right-stick vector for EVADE_MS; the axes() call 4 ms after it expires sends the
     * right stick back to centre. Presses within 18 dp of the hero do nothing.
     */
    private void evade(float x, float y) {
        float[] g = ground(x, y);
        if (g[2] < 18) return;                 // dead zone around the hero
        float d = g[2] * dp;
        evadeX = g[0] / d; evadeY = g[1] / d;
        evadeUntil = SystemClock.uptimeMillis() + EVADE_MS;
        postDelayed(this::axes, EVADE_MS + 4);
    }

    /**
     * The left vector comes from one source, in order: the held left stick, the menu swipe, then
     * the world drag. An active evade replaces the right vector. The last four axis values are
     * always zero.
     */
    private void axes() {
        if (controllerMode || editMode) return;   // nothing of ours goes out then
        float[] lv = {0, 0};
        float[] rv = {0, 0};
        if (left.pointer >= 0) {
            lv = shape(left.kx / rad(left), left.ky / rad(left));
        } else if (menuMode) {
            lv = shape(menuSx, menuSy);
        } else if (worldPtr >= 0) {
            float[] w = worldTilt(worldX, worldY);
            lv = shape(w[0], w[1]);
        }
        if (right != null && right.pointer >= 0) {
            rv = shape(right.kx / rad(right), right.ky / rad(right));
        }
        if (SystemClock.uptimeMillis() < evadeUntil) { rv[0] = evadeX; rv[1] = evadeY; }  // evade wins
        DmActivity.nativePadAxes(PAD_DEVICE, lv[0], lv[1], rv[0], rv[1], 0, 0, 0, 0);
    }

    private float worldX0, worldY0, worldX, worldY; private int worldPtr = -1;
    private long worldT0; private boolean worldMoved;
    static final float TAP_SLOP_DP = 14;
    static final long TAP_MS = 220;

    private long lastTapT; private float lastTapX, lastTapY;
    private boolean worldEvaded;
    /**
     * A press within DOUBLE_TAP_MS and DOUBLE_TAP_DIST_DP of the last armed tap evades toward it;
     * clearing lastTapT stops a third tap from counting as another double tap.
     */
    private void worldStart(int id, float x, float y) {
        long t = SystemClock.uptimeMillis();
        worldEvaded = t - lastTapT < DOUBLE_TAP_MS
            && Math.hypot(x - lastTapX, y - lastTapY) < dp * DOUBLE_TAP_DIST_DP;
        if (worldEvaded) { evade(x, y); lastTapT = 0; }   // a third tap is a fresh one
        worldPtr = id; worldX0 = worldX = x; worldY0 = worldY = y;
        worldT0 = t; worldMoved = false;
    }
    /**
     * Moving more than TAP_SLOP_DP from the start makes the press a drag, which then cannot arm a
     * double tap.
     */
    private void worldMove(float x, float y) {
        worldX = x; worldY = y;
        if (Math.hypot(x - worldX0, y - worldY0) > dp * TAP_SLOP_DP) worldMoved = true;
    }
    private void worldEnd(boolean cancel) {
        long t = SystemClock.uptimeMillis();
        // a plain short tap arms the double-tap; the evading tap does not
        if (!cancel && !worldMoved && !worldEvaded && t - worldT0 < TAP_MS) {
            lastTapT = t; lastTapX = worldX0; lastTapY = worldY0;
        }
        worldPtr = -1;
    }
    static final long MENU_MIN_SWIPE_MS = 90; // shortest swipe
    private float menuX0, menuY0, menuSx, menuSy; private int menuPtr = -1, swipeKey;
    private int menuDpad; private boolean menuSwiping, menuHoldA, swipeStick;
    private long swipeT0;
    /**
     * After the swipe ends, the recentred menu stick is sent to the game.
     */
    private final Runnable swipeEnd = () -> { finishSwipe(); axes(); };
    /**
     * Runs MENU_LONG_MS after a menu press; only a press that never became a swipe holds A.
     */
    private final Runnable menuLong = () -> {    // held in place: A is held
        if (menuPtr >= 0 && !menuSwiping && !menuHoldA) {
            menuHoldA = true; key(K_A, true); invalidate(); }
    };
    /**
     * A previous swipe still held for its minimum time ends here before the new press starts.
     */
    private void menuStart(int id, float x, float y) {
        finishSwipe();
        menuPtr = id; menuX0 = x; menuY0 = y;
        menuHoldA = menuSwiping = false;
        menuSy = menuSx = 0;
        menuDpad = 0;
        postDelayed(menuLong, MENU_LONG_MS);
    }
    private void menuMove(float x, float y) {
        float dx = x - menuX0, dy = y - menuY0, d = (float) Math.sqrt(dx * dx + dy * dy);
        // A swipe begins past MENU_SWIPE_DP, and once it has started the long-press A can no
        // longer fire.
        if (!menuSwiping && !menuHoldA && d > dp * MENU_SWIPE_DP) {
            menuSwiping = true; swipeT0 = SystemClock.uptimeMillis();
            removeCallbacks(menuLong); }
        if (!menuSwiping || d <= 0) return;
        if (menuSwipe == MENU_SWIPE_STICK) {
            // Stick mode: 35 dp of travel against MENU_STICK_DP 70 gives half deflection along the
            // swipe direction.
            float m = Math.min(1, d / (dp * MENU_STICK_DP));
            menuSx = dx / d * m; menuSy = dy / d * m;
        } else {
            // D-pad mode presses the dominant direction; equal |dx| and |dy| count as vertical.
            // Changing direction releases the old key before pressing the new one.
            int k = Math.abs(dx) > Math.abs(dy)
                ? (dx > 0 ? K_RIGHT : K_LEFT) : (dy > 0 ? K_DOWN : K_UP);
            if (k != menuDpad) {
                if (menuDpad != 0) key(menuDpad, false);
                key(k, true); menuDpad = k; }
        }
    }
    /** Ends a swipe: releases its D-pad key and recentres the menu stick. */
    private void finishSwipe() {
        removeCallbacks(swipeEnd);
        if (swipeKey != 0) { key(swipeKey, false); swipeKey = 0; }
        if (swipeStick) { menuSx = menuSy = 0; swipeStick = false; }
    }
    /** Ends a menu press: a held A is released, a swipe lasts at least
        MENU_MIN_SWIPE_MS, and a plain tap pulses A. `cancel` = no tap. */
    private void menuEnd(boolean cancel) {
        if (menuPtr < 0) return;
        removeCallbacks(menuLong);
        menuPtr = -1;
        if (menuHoldA) { key(K_A, false); menuHoldA = false; }
        else if (menuSwiping) {
            swipeKey = menuDpad; swipeStick = true; menuDpad = 0; menuSwiping = false;
            long wait = cancel ? 0 : (MENU_MIN_SWIPE_MS - (SystemClock.uptimeMillis() - swipeT0));
            if (wait > 0) postDelayed(swipeEnd, wait); else finishSwipe();
        } else if (!cancel) pulse(K_A);            // the tap = A
    }

    /**
     * Does nothing under Tl2 layouts; otherwise every input is released before the switch and the
     * now-zero axes are sent.
     */
    void setMenuMode(boolean on) {
        if (tl2()) return;
        releaseAll();
        menuMode = on;
        axes();
        iconGate();
        invalidate();
    }

    /**
     * Zero axes are sent only if something was actually held, and never in controller or edit
     * mode, where this pad sends no axes.
     */
    @Override public void releaseAll() {
        if (tl2 != null) tl2.releaseAll();
        boolean any = false;
        for (Btn b : btns) if (b.pointer >= 0) {
            if (b.key >= 0) key(b.key, false);     // SETTINGS has no key
            b.pointer = -1; any = true; }
        if (left != null && left.pointer >= 0) { release(left, false); any = true; }
        if (right != null && right.pointer >= 0) { release(right, false); any = true; }
        if (worldPtr >= 0) { worldPtr = -1; any = true; }
        // Passing cancel means the menu press ends without pulsing A.
        if (menuPtr >= 0) { menuEnd(true); any = true; }   // cancel: no tap to fire
        if (swipeKey != 0 || swipeStick) { finishSwipe(); any = true; }
        if (evadeUntil > SystemClock.uptimeMillis()) any = true;
        evadeUntil = 0; lastTapT = 0;
        editPtr = -1;
        if (any && !controllerMode && !editMode) DmActivity.nativePadAxes(PAD_DEVICE, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Opens the front menu when the host offers one, otherwise the activity's settings screen.
     */
    private void openSettings() {
        if (getContext() instanceof FrontMenu.Owner
                && ((FrontMenu.Owner) getContext()).frontMenu() != null)
            ((FrontMenu.Owner) getContext()).frontMenu().open();
        else if (getContext() instanceof DmActivity)
            ((DmActivity) getContext()).showDoomSettings();
    }

    /**
     * Cleared before it runs in endEdit, so it fires only once.
     */
    private Runnable editDone;       // fired once when edit mode closes

    @Override public View view() { return this; }
    @Override public String prefsName() { return "doom_controls"; }
    /**
     * sliderKeys and sliderDefaults pair by index.
     */
    @Override public String[] sliderKeys() { return new String[]{"d3_opacity", "d3_scale"}; }
    @Override public int[] sliderDefaults() { return new int[]{OPACITY_DEFAULT, SCALE_DEFAULT}; }
    @Override public String[] presets() { return null; }

    /** The skin, created once and reselected for the current pack and view size. */
    private PadSkin skin() {
        if (skin == null)
            skin = new PadSkin(getContext());
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        return skin;
    }

    /**
     * Maps a button's built-in label to its skin art name; any label not listed, such as the menu
     * toggle's, gives null and the button is drawn plain.
     */
    private static String skinName(Btn b) {
        switch (b.label) {
            case "A": return "a"; case "B": return "b";
            case "X": return "x"; case "Y": return "y";
            case "L": return "l"; case "R": return "r";
            case "ZL": return "zl"; case "ZR": return "zr";
            case "+": return "plus"; case "-": return "minus";
            case "⚙": return "menu";
            case "R3": return "rs";
            case "L3": return "ls";
        }
        return null;
    }

    @Override public void startEdit(Runnable onDone) {
        if (tl2()) { tl2.startEdit(onDone); return; }
        this.editDone = onDone;
        startEdit();
    }
    @Override public boolean editing() { return tl2() ? tl2.editing() : editMode; }

    /**
     * In the editor layout, closing goes through editor.close, which reports back through
     * editClosed and endEdit(); when the editor is not open this does nothing.
     */
    @Override public void endEdit(boolean save) {
        if (tl2()) { tl2.endEdit(save); return; }
        if (ed()) {
            if (editMode) editor.close(save);
            return;
        }
        endEdit();
    }

    /**
     * Under the editor, saved offsets are cleared and saved and old anchors dropped; otherwise
     * only the saved anchors are removed.
     */
    @Override public void resetLayout() {
        if (tl2()) tl2.resetLayout();
        else if (ed()) {
            editor.clear();
            editor.save();
            dropOldPlaces();
            lw = -1;
            invalidate();
        } else resetPlaces();
    }

    /**
     * Held input is released first, so nothing stays pressed while touches go to the editor.
     */
    void startEdit() {
        if (tl2()) { tl2.startEdit(null); return; }
        releaseAll();
        editMode = true;
        if (ed()) {
            editor.start();
            Log.i("dm", "[java] gamepad layout editor open");
        }
        iconGate();
        invalidate();
    }

    /**
     * Re-enables icons through iconGate and forces a re-place, since editing may have moved
     * controls.
     */
    private void endEdit() {
        editPtr = -1;
        editMode = false;
        lw = -1;
        iconGate();
        invalidate();
        Runnable d = editDone;
        editDone = null;
        if (d != null) d.run();
    }

    /**
     * The host lets the editor hit-test any control and tells this view when geometry changes or
     * editing ends.
     */
    private final PadEditor editor = new PadEditor(this, new PadEditor.Host() {
        @Override public PadEditor.Item editHit(float x, float y) { return hitAny(x, y); }
        @Override public void editChanged() {
            lw = -1; // re-place from the new offsets
            // one hint when the left stick gets hidden
            if (DmActivity.DOS2 && left != null && left.hidden && !lstickHintShown) {
                lstickHintShown = true;
                // Showing the toast may fail; such a failure is ignored so editing carries on.
                try { Toast.makeText(getContext(), R.string.dos2_lstick_hint,
                    Toast.LENGTH_LONG).show(); } catch (RuntimeException ignored) {}
            }
            // re-arm the hint once the stick is shown again
            if (left != null && !left.hidden) lstickHintShown = false;
        }
        @Override public void editClosed(boolean saved) {
            if (saved) dropOldPlaces();
            endEdit();
        }
    }, LAYOUT_GAMEPAD);

    /** Drops the old absolute placements (d3_pos_*). */
    private void dropOldPlaces() {
        SharedPreferences.Editor e = getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit();
        for (Ctl k : all()) e.remove(posKey(k.group));
        e.apply();
        pos.clear();
    }

    private void resetPlaces() {
        SharedPreferences.Editor e = getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit();
        for (Ctl k : all()) e.remove(posKey(k.group));
        e.apply();
        pos.clear();
        invalidate();
    }

    /**
     * Hit test over buttons and sticks, ignoring shown(), so hidden controls can still be picked
     * while editing; sticks count only within their exact radius.
     */
    private Ctl hitAny(float x, float y) {
        Ctl best = null; float bestD = Float.MAX_VALUE;
        for (Ctl c : all()) {
            float dx = x - cx(c), dy = y - cy(c), r = rad(c) * (c instanceof Stick ? 1f : 1.25f), d = dx * dx + dy * dy;
            if (d <= r * r && d < bestD) { bestD = d; best = c; } }
        return best;
    }

    /** Simple edit mode (no PadEditor): drag a control group, Reset, Done. */
    private void editTouch(MotionEvent e, int a, int id, float x, float y) {
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (resetRect.contains(x, y)) { resetPlaces(); break; }
                if (doneRect.contains(x, y)) { endEdit(); break; }
                if (editPtr < 0) {
                    Ctl c = hitAny(x, y);
                    if (c != null) {
                        editPtr = id; editCtl = c;
                        editAx = ax(c); editAy = ay(c);
                        editX0 = x; editY0 = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // UP and CANCEL end the drag whatever the finger id; POINTER_UP ends it only for
                // the dragging finger. The position is saved with four decimals.
                if (editPtr >= 0 && (id == editPtr || a != MotionEvent.ACTION_POINTER_UP)) {
                    float[] o = pos.get(editCtl.group);
                    if (o != null)
                        getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit()
                            .putString(posKey(editCtl.group), String.format(Locale.ROOT, "%.4f,%.4f", o[0], o[1]))
                            .apply();
                    editPtr = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int k = 0; k < e.getPointerCount(); k++)
                    if (e.getPointerId(k) == editPtr && getWidth() > 0 && getHeight() > 0)
                        pos.put(editCtl.group, new float[]{
                            clampF((editAx + e.getX(k) - editX0) / getWidth()),
                            clampF((editAy + e.getY(k) - editY0) / getHeight())});
                break;
            default:
                break;
        }
        invalidate();
    }

    private boolean dos2Mouse() {
        return DmActivity.DOS2 && DmActivity.dos2Touch && !menuMode && DmActivity.dos2UiMode != 0;
    }
    private boolean dos2TouchUi() {
        return DmActivity.DOS2 && DmActivity.dos2UiMode == 2 && !editMode;
    }

    /**
     * Posted, so the release and re-place run on the UI thread after the current event.
     */
    void dos2UiModeChanged() {
        post(() -> {
            releaseAll();
            if (menuMode && dos2TouchUi()) setMenuMode(false);
            lw = -1;
            invalidate();
        });
    }

    /** Forwards a touch to the game as a mouse/touch in game-surface fractions. */
    private void mouse(int phase, int id, float x, float y) {
        float[] g = gameRect();
        if (g == null) return;
        float nx = Math.max(0f, Math.min(1f, (x - g[0]) / g[2]));
        float ny = Math.max(0f, Math.min(1f, (y - g[1]) / g[3]));
        boolean taken = DmActivity.nativeDos2Touch(phase, id, nx, ny);
        if (phase == 0 && taken) mousePtr.put(id, true);
        else if (phase >= 2) mousePtr.delete(id);
    }

    /**
     * On a UI-first press a stick is grabbed only if it is drawn at rest and the press lands on
     * it; otherwise the wider grab multiplier applies.
     */
    private boolean homeGrab(Stick s, float x, float y, boolean uiFirst) {
        if (off(s) || s.pointer >= 0 || !padVisible) return false;
        if (!uiFirst) return near(s, x, y, s.grab);
        return !hideSticks && near(s, x, y, 1f);
    }
    /**
     * A UI-first press never spawns a floating stick, so it reaches the game as a mouse touch.
     */
    private boolean floatSpawn(Stick s, float x, float y, boolean uiFirst) {
        return !uiFirst && padVisible && !off(s) && s.pointer < 0 && floatZone(s, x, y);
    }

    /** Ends the game touches of the lifted pointer (or of all of them). */
    private void mouseUp(MotionEvent e, int id, float x, float y, boolean all, boolean cancel) {
        for (int k = mousePtr.size() - 1; k >= 0; k--) {
            int pid = mousePtr.keyAt(k);
            if (pid == id || all) {
                int pi = e.findPointerIndex(pid);
                mouse(cancel ? 3 : 2, pid, pi >= 0 ? e.getX(pi) : x, pi >= 0 ? e.getY(pi) : y);
            }
        }
    }

    /**
     * Order matters: the Tl2 layout, then the editor, then game-touch modes, then hidden-pad
     * modes, where only the gear answers, and finally normal play.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (tl2()) return tl2.onTouch(e);
        // x and y belong to the action pointer and only matter for DOWN and UP actions; MOVE reads
        // every pointer itself.
        int a = e.getActionMasked(), i = e.getActionIndex(), id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        if (editMode && ed()) { editor.touch(e); return true; }
        if (editMode) { editTouch(e, a, id, x, y); return true; }
        if (dos2TouchUi() || userHidden && dos2Mouse()) {
            // touches go to the game; only the settings button stays ours
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
                Btn b = hit(x, y);
                if (b != null && b.key == SETTINGS) openSettings(); else mouse(0, id, x, y);
            } else if (a == MotionEvent.ACTION_MOVE) {
                for (int k = 0; k < e.getPointerCount(); k++) {
                    int pid = e.getPointerId(k);
                    if (mousePtr.get(pid)) mouse(1, pid, e.getX(k), e.getY(k));
                }
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP
                    || a == MotionEvent.ACTION_CANCEL) {
                mouseUp(e, id, x, y, a != MotionEvent.ACTION_POINTER_UP, a == MotionEvent.ACTION_CANCEL);
            }
            return true;
        }
        if (controllerMode || userHidden) {
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
                Btn b = hit(x, y);
                if (b != null && b.key == SETTINGS) openSettings();
            }
            return true;
        }
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Btn b = hit(x, y);
                // UI state is read from native code once per press and used by uiFirst for this
                // press.
                if (dos2Mouse()) uiState = dos2UiState();
                boolean ui = dos2Mouse() && uiFirst(x, y);
                if (b != null && b.key == SETTINGS) { openSettings(); break; }
                if (b != null && b.key == MENU_TOGGLE) { setMenuMode(!menuMode); break; }
                if (b != null) {
                    // A button already held by one finger ignores a second finger.
                    if (b.pointer < 0) { b.pointer = id; key(b.key, true); }
                    break;
                }
                // Menu mode takes one swipe pointer and ignores extra fingers.
                if (menuMode) { if (menuPtr < 0) menuStart(id, x, y); break; }
                // Priority: left home grab, left float, right home grab, right float, a game mouse
                // touch in mouse mode, then the world drag.
                if (homeGrab(left, x, y, ui)) grab(left, id, x, y);
                else if (floatSpawn(left, x, y, ui)) grabFloating(left, id, x, y);
                else if (right != null && homeGrab(right, x, y, ui)) grab(right, id, x, y);
                else if (right != null && floatSpawn(right, x, y, ui)) grabFloating(right, id, x, y);
                else if (dos2Mouse()) mouse(0, id, x, y);
                else if (right == null && worldPtr < 0 && y > getHeight() * TOP_STRIP_F) worldStart(id, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                // UP and CANCEL release every pointer; POINTER_UP releases only the lifted one. A
                // cancel suppresses stick clicks, taps and the menu A pulse.
                boolean all = a != MotionEvent.ACTION_POINTER_UP, cancel = a == MotionEvent.ACTION_CANCEL;
                for (Btn b : btns) if (b.pointer >= 0 && (b.pointer == id || all)) {
                    key(b.key, false); b.pointer = -1; }
                if (left.pointer >= 0 && (id == left.pointer || all)) release(left, !cancel);
                if (right != null && right.pointer >= 0 && (id == right.pointer || all)) release(right, !cancel);
                if (worldPtr >= 0 && (id == worldPtr || all)) worldEnd(cancel);
                if (menuPtr >= 0 && (id == menuPtr || all)) menuEnd(cancel);
                mouseUp(e, id, x, y, all, cancel);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int k = 0; k < e.getPointerCount(); k++) {
                    int pid = e.getPointerId(k);
                    float px = e.getX(k), py = e.getY(k);
                    if (pid == left.pointer) moveStick(left, px, py);
                    if (right != null && pid == right.pointer) moveStick(right, px, py);
                    if (pid == worldPtr) worldMove(px, py);
                    if (pid == menuPtr) menuMove(px, py);
                    if (mousePtr.get(pid)) mouse(1, pid, px, py);
                }
                break;
            default:
                break;
        }
        // Axes are resent after every handled event, so any change in stick state reaches the
        // game.
        axes();
        invalidate();
        return true;
    }

    /* ---- LOOKING: drawing the pad ---- */

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Surface mode: the Picture already holds the whole pad.
        if (surface != null) return;   // surface mode: the Picture has the whole pad
        drawPad(c);
    }

    private void drawFps(Canvas c) {
        // Drawn only after native stats report a positive fps.
        if (!showFps || fstats[0] <= 0) return;
        String t = String.format(Locale.ROOT, "%.0f fps  %.1f ms (max %.0f)%s", fstats[0], fstats[1], fstats[2],
            fstats[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", fstats[3]) : "");
        text.setTextSize(15 * dp);
        text.setColor(0xD0FFFFFF);
        // The text is centred 18 dp plus half its width from the left, so the backdrop runs from 0
        // to 6 dp past its right end.
        float w = text.measureText(t), x = 18 * dp + w / 2, y = text.getTextSize();
        fill.setColor(0x80000000);
        c.drawRect(0, 0, x + w / 2 + 6 * dp, y + 5 * dp, fill);
        c.drawText(t, x, y, text);
    }

    private void drawPad(Canvas c) {
        drawFps(c);
        if (tl2()) { tl2.draw(c); return; }
        if (editMode) {
            c.drawColor(0x50000000);
            drawStick(c, left);
            if (right != null) drawStick(c, right);
            for (Btn b : btns) drawBtn(c, b);
            if (ed()) {
                // hidden controls get struck through
                for (Ctl k : all()) if (k.hidden)
                    editor.strike(c, cx(k), cy(k), rad(k));
                editor.draw(c);
            } else drawEditPanel(c);
            return;
        }
        // Sticks and the drag ring are drawn only in normal play; the buttons follow their own
        // shown() rules.
        if (!controllerMode && !menuMode && !dos2TouchUi() && !userHidden) {
            drawStick(c, left);
            if (right != null) drawStick(c, right);
            if (worldPtr >= 0) {
                // a ring under the finger during the world drag
                line.setColor(0xFFFFFFFF); line.setAlpha(Math.round(op * 144f));
                c.drawCircle(worldX, worldY, 22 * dp, line);
            }
        }
        for (Btn b : btns) if (shown(b)) drawBtn(c, b);
    }
    /** Control opacity; edit mode keeps it at least half. */
    private float opacity() { return editMode ? Math.max(op, .5f) : op; }
    /**
     * The editor may give each control its own alpha while editing.
     */
    private float opacity(Ctl c) { return editMode && ed() ? editor.alpha(c, op) : opacity(); }

    private void drawStick(Canvas c, Stick s) {
        // with hidden sticks only a held stick is drawn
        if (hideSticks && !editMode && s.pointer < 0) return;
        if (off(s)) return;
        float x = sx(s), y = sy(s), r = rad(s), k = hideSticks && !editMode ? opacity() * .5f : opacity(s);
        // The skin returns true when it drew the stick; otherwise the plain circles below are
        // drawn.
        if (skin().draw(c, s == right ? "stick_r" : "stick_l", x, y,
                r, r, s.pointer >= 0, 0, s.kx / r, s.ky / r, k * skin.packAlpha(), getHeight()))
            return;
        fill.setColor(0xFFFFFFFF); fill.setAlpha(Math.round(32 * k));
        c.drawCircle(x, y, r, fill);
        line.setColor(editMode ? 0xFFFFD040 : 0xFFFFFFFF);
        line.setAlpha(editMode ? 0xE0 : Math.round(144 * k));
        c.drawCircle(x, y, r, line);
        fill.setAlpha(Math.round((s.pointer >= 0 ? 128 : 64) * k));
        c.drawCircle(s.kx + x, s.ky + y, r * .42f, fill);
    }

    private String lab(Btn b) {
        return ed() && b.custom != null ? b.custom : b.label; }

    /**
     * Drawing order is skill icon, then skin, then plain circle with a label; only keys of zero or
     * more can carry an icon.
     */
    private void drawBtn(Canvas c, Btn b) {
        boolean gear = b.key == SETTINGS;
        boolean on = b.pointer >= 0 || b.key == MENU_TOGGLE && menuMode;
        // A faded gear uses gear_alpha outside edit mode and ignores the pad opacity.
        float k = gear ? (gearMode == GEAR_FADED && !editMode ? gearAlpha / 100f : 1f) : opacity(b);
        float x = cx(b), y = cy(b), r = rad(b);
        fill.setColor(b.key == MENU_TOGGLE && menuMode ? 0xFFFFB030 : 0xFFFFFFFF);
        fill.setAlpha(Math.round((on ? 128 : 48) * k));
        line.setColor(editMode ? 0xFFFFD040 : 0xFFFFFFFF);
        line.setAlpha(editMode ? 0xE0 : Math.round(144 * k));
        Bitmap ic = (iconsOn && icons != null && b.key >= 0) ? icons.icon(b.key) : null;
        if (ic != null) { drawIconBtn(c, b, ic, x, y, r, k, on); return; }
        if (drawSkinned(c, b, x, y, r, k, on)) return;
        c.drawCircle(x, y, r, fill);
        c.drawCircle(x, y, r, line);
        // Labels that exceed 1.7 radii shrink: with r = 40 and a text width of 100, the size is
        // multiplied by 68 / 100 = 0.68.
        float ts = touch() ? Math.max(12 * u(), .55f * r) : 15 * u();
        String lab = lab(b); text.setTextSize(ts);
        float w = text.measureText(lab);
        if (w > r * 1.7f) { ts *= r * 1.7f / w; text.setTextSize(ts); }
        text.setColor(0xFFFFFFFF); text.setAlpha(Math.round(208 * k));
        c.drawText(lab, x, y + ts * .35f, text);
    }

    /** Skill art clipped to the button circle, with the key label on a
        small dark badge at the lower right. */
    private void drawIconBtn(Canvas c, Btn b, Bitmap ic, float x, float y,
                             float r, float k, boolean on) {
        c.save();
        clip.reset();
        clip.addCircle(x, y, r, Path.Direction.CW);
        // The clip is saved and restored, so the outline and badge after it draw unclipped.
        c.clipPath(clip);
        iconPaint.setAlpha(Math.round(224 * k));
        iconDst.set(x - r, y - r, x + r, y + r);   // centre = button centre
        c.drawBitmap(ic, null, iconDst, iconPaint);
        if (on) {
            fill.setColor(0xFFFFFFFF); fill.setAlpha(Math.round(112 * k));
            c.drawCircle(x, y, r, fill);           // press flash over the art
        }
        c.restore();
        c.drawCircle(x, y, r, line);
        float ts = Math.max(10 * dp, .34f * r);
        text.setTextSize(ts);
        String lab = lab(b);
        PadEdit.fit(text, lab, 1.2f * r);
        ts = text.getTextSize();                    // may have fit()-shrunk
        float bx = x + .7f * r;
        float by = y + .7f * r;
        // The badge is big enough for either the text height or the label width, whichever needs
        // more.
        float br = Math.max(0.72f * ts, text.measureText(lab) * .62f);
        fill.setColor(0xFF000000);
        fill.setAlpha(Math.round(176 * k));
        c.drawCircle(bx, by, br, fill);
        text.setColor(0xFFFFFFFF);
        text.setAlpha(Math.round(224 * k));
        c.drawText(lab, bx, by + ts * .35f, text);
    }

    /**
     * Returns false whenever the plain look must be used: skins off, a renamed button, no D-pad
     * art, or an edited D-pad arrow.
     */
    private boolean drawSkinned(Canvas c, Btn b, float x, float y, float r, float k, boolean on) {
        PadSkin s = skin();
        if (!s.on())
            return false;
        // a renamed button keeps the plain look so its label shows
        if (ed() && b.custom != null)
            return false;
        float sa = (b.key == SETTINGS ? 1f : s.packAlpha()) * k;
        if (b.key == K_UP || b.key == K_DOWN || b.key == K_LEFT || b.key == K_RIGHT) {  // the D-pad is skinned as one unit
            if (!s.has("dpad"))
                return false;
            if (ed()) for (Btn d : btns)
                if (d.group.equals(b.group) && (d.dx != 0 || d.dy != 0
                        || d.ps != 1f || d.hidden || d.custom != null))
                    return false;                 // any edited arrow: all four drawn plain
            // The other three arrows report success so they are not also drawn plain.
            if (b.key != K_UP)
                return true;                   // drawn with the up arrow
            int bits = 0;
            float gap = 0;
            for (Btn d : btns) if (d.group.equals(b.group)) {
                // gap is the largest arrow offset from the group centre, so the D-pad art spans
                // gap + r around the centre.
                gap = Math.max(gap, (float) Math.hypot(cx(d) - ax(d), cy(d) - ay(d)));
                if (d.pointer >= 0)
                    // pressed-direction bits: up, down, left, right
                    bits |= d.key == K_UP ? 8192 : d.key == K_DOWN ? 32768
                        : d.key == K_LEFT ? 4096 : 16384;
            }
            return s.draw(c, "dpad", ax(b), ay(b), gap + r, gap + r, false, bits, 0, 0, sa, getHeight());
        }
        String n = skinName(b);
        if (n == null)
            return false;
        // Shoulder buttons and the gear are drawn 1.6 times as wide as they are tall.
        float w = n.equals("l") || n.equals("r") || n.equals("zl") || n.equals("zr") || n.equals("menu") ? 1.6f * r : r;
        return s.draw(c, n, x, y, w, r, on, 0, 0, 0, sa, getHeight());
    }

    /**
     * The Reset and Done rects are set here and read by editTouch, so they only become tappable
     * once the panel has been drawn. The panel is min(0.8 × width, 440 dp) wide.
     */
    private void drawEditPanel(Canvas c) {
        float w = getWidth(), h = getHeight(), pw = Math.min(.8f * w, 440 * dp), bh = 44 * dp;
        float bw = (pw - 36 * dp) / 2;
        float top = .3f * h;
        text.setTextSize(16 * dp);
        panelRect.set((w - pw) / 2f, top, (w + pw) / 2f, top + 28 * dp + bh + 24 * dp);
        fill.setColor(0xC0202020);
        c.drawRoundRect(panelRect, 12 * dp, 12 * dp, fill);
        text.setColor(0xFFFFFFFF);
        c.drawText(editHint, w / 2f, top + 26 * dp, text);
        float by = top + 40 * dp;
        resetRect.set(panelRect.left + 12 * dp, by, panelRect.left + 12 * dp + bw, by + bh);
        doneRect.set(panelRect.right - 12 * dp - bw, by, panelRect.right - 12 * dp, by + bh);
        fill.setColor(0xFF505050);
        c.drawRoundRect(resetRect, 8 * dp, 8 * dp, fill);
        fill.setColor(0xFF2F7D32);
        c.drawRoundRect(doneRect, 8 * dp, 8 * dp, fill);
        c.drawText(resetLabel, resetRect.centerX(), resetRect.centerY() + 6 * dp, text);
        c.drawText(doneLabel, doneRect.centerX(), doneRect.centerY() + 6 * dp, text);
    }

    /**
     * Stable control names for editor storage; an unknown key falls back to the lowercased label.
     */
    private static String nameOf(int key, String label) {
        switch (key) {
            case K_R: return "r"; case K_Y: return "y"; case K_X: return "x";
            case K_A: return "a"; case K_B: return "b";
            case K_PLUS: return "plus"; case K_MINUS: return "minus"; case K_L: return "l";
            case K_ZL: return "zl"; case K_ZR: return "zr"; case K_L3: return "l3"; case K_R3: return "r3";
            case K_UP: return "up"; case K_DOWN: return "down"; case K_LEFT: return "left"; case K_RIGHT: return "right";
            case SETTINGS: return "gear";
            case MENU_TOGGLE: return "menu";
        }
        return label.toLowerCase(Locale.ROOT);
    }

    /**
     * Built-in HUD rects in the format parsed by loadHudRects.
     */
    static final String HUD_RECTS_DEFAULT = "hotbar=C,-0.62,0.70,0.76,1;column=C,0.72,0.91,0.35,0.94;menu=C,0.46,0.58,0,0.11;minimap=R,-0.40,0,0,0.43;portraits=L,0,0.18,0,0.56";
    /**
     * All rects by name, and the user-supplied subset that hudHit still uses when live rects
     * exist.
     */
    private final LinkedHashMap<String, float[]> hudRects = new LinkedHashMap<>();
    private final LinkedHashMap<String, float[]> hudRectsUser = new LinkedHashMap<>();

    /** HUD element rects as "name=A,x0,x1,y0,y1;...": A is the L/C/R anchor
        across the width, x offsets and y are fractions of the game height.
        The user string overrides the defaults; an empty value drops a name. */
    private void loadHudRects(String over) {
        // Defaults are parsed first and the user string second, so a user entry with the same name
        // replaces the default.
        hudRects.clear(); hudRectsUser.clear();
        for (String src : new String[]{HUD_RECTS_DEFAULT, over == null ? "" : over})
            for (String e : src.split(";")) {
            int eq = e.indexOf('='); if (eq <= 0) continue;
            String name = e.substring(0, eq).trim(), v = e.substring(eq + 1).trim();
            if (v.isEmpty()) {
                hudRects.remove(name); hudRectsUser.remove(name); continue;
            }
            String[] f = v.split(",");
            if (f.length != 5) continue;
            // A missing or unknown anchor letter counts as left (0). Example: "bar=R,-0.5,0,0.8,1"
            // covers x from width - 0.5h to width and y from 0.8h to h.
            char a = Character.toUpperCase(f[0].trim().isEmpty() ? 'L' : f[0].trim().charAt(0));
            float anchor = a == 'R' ? 1f : a == 'C' ? .5f : 0f;
            try { float[] r = new float[]{anchor, Float.parseFloat(f[1]), Float.parseFloat(f[2]),
                    Float.parseFloat(f[3]), Float.parseFloat(f[4])};
                hudRects.put(name, r);
                // An identity check works here because src is the constant reference itself on the
                // defaults pass.
                if (src != HUD_RECTS_DEFAULT) hudRectsUser.put(name, r); // user entries only
            } catch (NumberFormatException ignored) {}
        }
    }

    /** The game's own HUD rects, refreshed at most every HUD_LIVE_MS;
        null when the native side has none. */
    private float[] hudLive() {
        long now = SystemClock.uptimeMillis();
        if (now - hudLiveAt >= HUD_LIVE_MS || hudLive == null) {
            hudLiveAt = now;
            try { hudLive = DmActivity.nativeDos2HudRects(); }
            catch (UnsatisfiedLinkError e) { hudLive = null; }
        }
        return hudLive;
    }

    /** The game surface's rect relative to this view (x, y, w, h). */
    private float[] gameRect() {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return null;
        View sv = getContext() instanceof DmActivity
            ? ((DmActivity) getContext()).gameSurfaceView() : null;
        if (sv == null || sv.getWidth() <= 0 || sv.getHeight() <= 0) return new float[]{0, 0, w, h};
        int[] a = new int[2], b = new int[2];
        sv.getLocationInWindow(a); getLocationInWindow(b);
        return new float[]{a[0] - b[0], a[1] - b[1], sv.getWidth(), sv.getHeight()};
    }

    static final float HUD_MARGIN = .015f;

    /** Whether a point lies on a HUD element: the live rects (with a small
        margin) plus the user rects, or the stored rects when there are no live ones. */
    private boolean hudHit(float x, float y) {
        float[] gr = gameRect(); if (gr == null) return false;
        float gx = x - gr[0], gy = y - gr[1], w = gr[2], h = gr[3];
        float[] live = hudLive();
        if (live != null && live.length >= 4) {
            float m = HUD_MARGIN * h;
            for (int i = 0; i + 3 < live.length; i += 4)
                if (gx >= live[i] * w - m && gx <= live[i + 2] * w + m
                    && gy >= live[i + 1] * h - m && gy <= live[i + 3] * h + m) return true;
        }
        for (Map.Entry<String, float[]> en :
                (live != null && live.length >= 4 ? hudRectsUser : hudRects).entrySet()) {
            // The column rect is skipped while the native column state is 2.
            if ("column".equals(en.getKey()) && DmActivity.dos2ColumnState() == 2) continue;
            float[] r = en.getValue();
            float ax = r[0] * w;
            if (gx >= ax + r[1] * h && gx <= ax + r[2] * h && gy >= r[3] * h && gy <= r[4] * h) return true;
        }
        return false;
    }

    /**
     * Returns 0 when the native method is missing, which makes uiFirst always false.
     */
    private static int dos2UiState() {
        try { return DmActivity.nativeDos2UiState(); }
        catch (UnsatisfiedLinkError e) { return 0; } // native absent → no UI state
    }

    /* UI-first decision from the native state bits, read on each press. */
    private int uiState;
    /**
     * Bit 4 gates the feature; with it set, bit 1, or a clear bit 2, makes every press UI-first,
     * and otherwise only presses on a HUD rect are.
     */
    private boolean uiFirst(float x, float y) {
        if ((uiState & 4) == 0) return false;
        return (uiState & 1) != 0
            || (uiState & 2) == 0
            || hudHit(x, y);
    }
}
