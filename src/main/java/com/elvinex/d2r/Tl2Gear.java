/*
 * Assembles the ordered list of settings sections for the in-game gear menu. sections() hands DOS2
 * to dos2Sections and otherwise builds the shared TL2/D3 list. Each section builds its widgets
 * from stored preferences, writes the widgets back in save, and turns the stored values into
 * process environment variables in env through Os.setenv. save reads widgets that build created,
 * so build must run first; env reads only preferences. Sections share state through static fields
 * here and in DmActivity, and Mode and Res3d are linked so the resolution page follows the
 * docked/handheld pick and the aspect. Several helpers carry older preference keys over to the
 * per-mode keys.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

// The gear-menu sections for TL2, D3 and DOS2.
final class Tl2Gear {
    static final int DOS2_DRS_FLOOR = 75;
    /**
     * Index of the first hack value the custom page edits; SCALE (0) and FSR (1) are left out
     * here, since scale comes from Res3d.env as DM_HACK_SCALE and FSR has its own checkbox in
     * dos2Fsr.
     */
    static final int HACK_FIRST = 2;
    /**
     * Copied from DmActivity.TL2 when the class loads; in the shared list it picks the TL2
     * variants over the D3 ones (touch page, layout ids, env names).
     */
    static final boolean TL2 = DmActivity.TL2;
    /**
     * Frame limits for the TL2/D3 fps page, where 60 is passed as the default.
     */
    static final int[] FPS_LIMITS = {30, 60};
    // 0 means uncapped
    static final int[] DOS2_FPS = {30, 60, 90, 120, 0};
    /**
     * Percentages of the window for the DOS2 3D resolution radios, in radio order; the value 0 at
     * index 0 stands for dynamic resolution, and index 1 (100) is the fallback for unknown stored
     * values.
     */
    static final int[] RES3D = {0, 100, 83, 75, 67, 50};
    /**
     * Fps targets offered for dynamic resolution; a frame limit found here is also the default
     * target (dos2DrsDefaultFps), and any other limit falls back to 60.
     */
    static final int[] DOS2_DRS_FPS = {30, 45, 60, 75, 90, 120};
    /**
     * Floors in percent for dynamic resolution, all inside the 50 to 99 range that dos2DrsMin
     * accepts; show() falls back to index 1 (75) for a value not listed.
     */
    static final int[] DOS2_DRS_MINS = {85, 75, 60, 50};
    /**
     * -1 until Res3d.env stores the fps preference the game was launched with; dos2DrsLive then
     * uses that value rather than the current preference, so a limit changed in the menu later
     * does not move the live target.
     */
    static int dos2RunFps = -1;
    /**
     * Order matches the columns of HACK_TIERS; the lower-cased names form the "hack_" preference
     * keys and the upper-case names the "DM_HACK_" environment names.
     */
    static final String[] HACK_NAMES = {"SCALE",
            "FSR", "NOBLOOM", "NOAA", "SHADOWS", "SHPCF", "SHFAR", "TEXBIAS",
            "ANISO", "LOD", "LIGHTS"};
    /**
     * Rows are indexed by the stored hack_tier 0 to 3; tier 4 is custom and reads its values from
     * preferences with the medium row as defaults. TEXBIAS is kept in hundredths, so 50 is
     * exported as "0.50".
     */
    static final int[][] HACK_TIERS = {       // SCALE FSR NOB NOAA SH SHP SHF TEX AN LOD LI
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},            // 0 off
            {85, 1, 0, 0, 0, 2, 0, 0, 0, 90, 0},          // 1 light
            {85, 1, 0, 0, 1, 2, 0, 50, 4, 80, 4},         // 2 medium
            {75, 1, 1, 0, 1, 2, 1, 100, 2, 70, 2}};       // 3 max
    // value tables behind the radio indices of the custom hack page
    static final int[] HACK_PCF = {0, 2, 3};
    /**
     * Each table holds 0 at index 0, which is the game's own setting; show() maps a stored value
     * missing from its table to index 0.
     */
    static final int[] HACK_BIAS = {0, 50, 100};
    static final int[] HACK_ANISO = {0, 4, 2, 1};
    static final int[] HACK_LOD = {0, 90, 80, 70};
    static final int[] HACK_LIGHTS = {0, 4, 2};

    private Tl2Gear() {}

    /**
     * Builds the TL2/D3 list in menu order, or the DOS2 list. The one Mode instance is both added
     * as a page and handed to the picture shape page, so an aspect change relabels the render
     * sizes of the docked and handheld options. startEnv has no widgets and takes part only
     * through its env step.
     */
    static List<GearSettings.Section> sections(DmActivity a, GearSettings gs) {
        if (DmActivity.DOS2) return dos2Sections(a, gs);
        final Mode mode = new Mode(a);
        List<GearSettings.Section> s = new ArrayList<>();
        s.add(startEnv(a));
        s.add(GearPages.menuLanguage());
        s.add(GearPages.gameLanguage(DmActivity.D3_LANG_CODES,
                DmActivity.D3_LANG_LABELS, true));
        s.add(note(R.string.d3_game_lang_note));
        s.add(mode);
        // Labels in pick order: 0 bars, 1 stretch, 2 wide; aspectEnv treats pick 2 as widescreen.
        s.add(GearPages.pictureShape(new String[]{
                        gs.str(R.string.d3_aspect_bars),
                        gs.str(R.string.d3_aspect_stretch),
                        gs.str(R.string.d3_aspect_wide)},
                DmActivity.D3_ASPECT_DEFAULT,
                gs.str(R.string.d3_aspect_wide_note),
                a::applyAspectLayout, (x, aspect) -> {
                    aspectEnv(a, aspect);
                }, mode::relabel));
        s.add(stretchLoading());
        s.add(GearPages.sharpen());
        s.add(GearPages.fpsLimit(FPS_LIMITS, 60));
        s.add(note(R.string.d3_fps_note));
        // The driver page and its note appear only when the activity reports a driver list.
        if (a.drivers() != null) {
            s.add(GearPages.driver(a.drivers()));
            s.add(note(R.string.d3_driver_note));
        }
        s.add(GearPages.rumble());
        s.add(localPlay());
        s.add(GearPages.fpsCounter());
        s.add(new Layout());
        s.add(GearPages.padControls());
        s.add(GearPages.deadzone());
        // TL2 gets the touch rows page, D3 the touch-walk sliders page.
        s.add(TL2 ? new TouchRows() : new D3Touch());
        s.add(GearPages.gearButton());
        if (a.updateNotice() != null)
            s.add(GearPages.updates(a.updateNotice()));
        return s;
    }

    /**
     * Same scheme as sections() but grouped under headings, with DOS2-only pages. Mode and Res3d
     * are created together: Res3d.build installs itself as mode.onMode so the resolution radios
     * switch with the docked/handheld pick, and the aspect callback relabels both so the shown
     * render sizes and 3D heights follow the shape picked.
     */
    static List<GearSettings.Section> dos2Sections(final DmActivity a, final GearSettings gs) {
        final Mode mode = new Mode(a);
        final Res3d res3d = new Res3d(a, mode);
        List<GearSettings.Section> s = new ArrayList<>();
        s.add(startEnv(a));
        s.add(group(R.string.dos2_group_lang));
        s.add(GearPages.menuLanguage());
        s.add(GearPages.gameLanguage(DmActivity.D3_LANG_CODES,
                DmActivity.D3_LANG_LABELS, true));
        s.add(note(R.string.d3_game_lang_note));
        s.add(group(R.string.dos2_group_screen));
        s.add(dos2Window());
        s.add(mode);
        s.add(GearPages.pictureShape(new String[]{
                        gs.str(R.string.d3_aspect_bars),
                        gs.str(R.string.d3_aspect_stretch),
                        gs.str(R.string.d3_aspect_wide)},
                DmActivity.D3_ASPECT_DEFAULT,
                gs.str(R.string.d3_aspect_wide_note),
                a::applyAspectLayout, (x, aspect) -> {
                    aspectEnv(a, aspect);
                }, value -> {
                    mode.relabel(value);
                    res3d.relabel(value);
                }));
        s.add(res3d);
        s.add(GearPages.sharpen());
        s.add(dos2Fsr());
        s.add(group(R.string.dos2_group_fps));
        s.add(dos2Fps());
        s.add(note(R.string.dos2_fps_note));
        s.add(dos2Thermal());
        s.add(group(R.string.dos2_group_quality));
        // The hack options live on a sub-page with its own title rather than inline.
        s.add(GearSettings.page(gs.str(R.string.dos2_hacks), dos2Hacks()));
        SafeMode sm = a.safeMode();
        // The driver heading appears when either a driver list exists or safe mode is eligible;
        // the safe mode page itself is added in every case.
        if (a.drivers() != null || (sm != null && sm.eligible()))
            s.add(group(R.string.dos2_group_driver));
        if (a.drivers() != null) {
            s.add(GearPages.driver(a.drivers()));
            s.add(note(R.string.d3_driver_note));
        }
        s.add(GearPages.safeMode(a));
        s.add(group(R.string.dos2_group_controls));
        s.add(new Layout());
        s.add(dos2Touch());
        s.add(dos2UiMode(a));
        s.add(dos2Column());
        s.add(dos2LStick());
        s.add(dos2RStick());
        s.add(GearPages.padControls());
        s.add(GearPages.deadzone());
        s.add(GearPages.rumble());
        s.add(GearPages.gearButton());
        s.add(group(R.string.dos2_group_other));
        s.add(GearPages.fpsCounter());
        if (a.updateNotice() != null)
            s.add(GearPages.updates(a.updateNotice()));
        return s;
    }

    // a hair line, then a bold group heading
    static GearSettings.Section group(final int res) {
        // Draws a 2 px full-width divider with a 40 px top margin, then a bold 18 sp heading; the
        // section has no save or env step.
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                View line = new View(gs.a);
                line.setBackgroundColor(0x40808080);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2);
                lp.topMargin = 40;
                root.addView(line, lp);
                TextView t = gs.heading(root, gs.str(res));
                t.setPadding(0, 16, 0, 4);
                t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        };
    }

    /**
     * Local-play switch. build and env both treat a missing "mp_lan" as true, so a launch before
     * any save exports DM_LDN=1.
     */
    static GearSettings.Section localPlay() {
        return new GearSettings.Section() {
            CheckBox lan;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                lan = gs.check(root, gs.when(
                                gs.str(R.string.d3_mp_lan), false),
                        gs.gamePrefs().getBoolean("mp_lan", true));
                gs.note(root, gs.str(R.string.tl2_mp_lan_note));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean("mp_lan", lan.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                Os.setenv("DM_LDN", gs.gamePrefs().getBoolean("mp_lan", true)
                        ? "1" : "0", true);
            }
        };
    }

    /**
     * A text-only section: nothing to save and nothing for the environment.
     */
    static GearSettings.Section note(final int res) {
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.note(root, gs.str(res));
            }
        };
    }

    // the launch environment: clear what a previous run may have left, then
    // switch diagnostics on where the GPU is not an Adreno
    static GearSettings.Section startEnv(DmActivity a) {
        // No widgets; only the env step matters.
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Cleared so values left in the process environment by an earlier run do not reach
                // this launch.
                Os.unsetenv("DM_DOOM_DRS");
                Os.unsetenv("DM_DOOM_RES");
                if (TL2) Os.setenv("DM_TL2_POINTER", "1", true);
                if (!VkDrivers.kgsl()) {
                    // These two use overwrite=false, so values already present in the environment
                    // take precedence over the defaults set here.
                    Os.setenv("DM_NVN_FRAMES", "120", false);
                    Os.setenv("DM_GFX_PASS_PROF", "60 600 7200", false);
                    a.crumb("diagnostics on (not an Adreno GPU: "
                            + VkDrivers.hardwareSummary()
                            + "): NVN calls of 120 frames, pass profile for ~2 min");
                }
            }
        };
    }

    // the env lines for a picture shape; 2 is the widescreen pick
    static void aspectEnv(DmActivity a, int pick) throws ErrnoException {
        // Records the pick on the activity, then exports it per game. For DOS2 a widescreen pick
        // sends dos2WideSize of the screen; otherwise a 900 base sends "0" and any other base
        // sends "1280x720". D3 sets DM_D3_WIDE only for the wide pick and unsets it otherwise.
        a.startedAspect = pick;
        if (DmActivity.DOS2) {
            int[] sc = a.screenSize();
            int[] w = pick == 2 ? DmActivity.dos2WideSize(sc[0], sc[1])
                    : (DmActivity.dos2Base == 900 ? null : new int[]{1280, 720});
            Os.setenv("DM_DOS2_WIDE", w != null
                    ? w[0] + "x" + w[1] : "0", true);
            return;
        }
        if (TL2) {
            // the panel's width at a 1080 height, snapped to 16
            int[] sc = a.screenSize();
            // Example: a 2400×1080 screen gives 2400·1080/1080/16 = 150, so 2400; 2340×1080 gives
            // 146.25, rounded to 146, so 2336. A zero height yields base 0.
            long base = sc[1] > 0
                    ? Math.round(sc[0] * 1080.0 / sc[1] / 16.0) * 16L : 0L;
            // The wide pick exports the computed width only when it exceeds 1920; 1920 or less
            // (including the zero-height case) exports "1", and other picks export "0".
            Os.setenv("DM_TL2_WIDE",
                    pick == 2 ? (base > 1920L ? Long.toString(base) : "1") : "0",
                    true);
            return;
        }
        if (pick == 2) Os.setenv("DM_D3_WIDE", "1", true);
        else Os.unsetenv("DM_D3_WIDE");
    }

    // the DOS2 base: the screen's short side clamped to 1080, 900 or 720
    static int dos2NativeRes(Context c) {
        // Uses the real display metrics, so system bars are included. Examples: 2400×1080 gives
        // 1080, 1920×1200 gives 1080 (1200 ≥ 1080), 1600×960 gives 900, 1600×720 gives 720. Any
        // RuntimeException while querying the display also gives 720.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm);
            int min = Math.min(dm.widthPixels, dm.heightPixels);
            return min >= 1080 ? 1080 : min >= 900 ? 900 : 720;
        } catch (RuntimeException e) {
            return 720;
        }
    }

    // the base a run used before: its own res value (900 or 1080), else
    // the older 900 switch, else the native base
    static int dos2OldRes(Context c, SharedPreferences pg) {
        // Example: no "dos2_res" and "dos2_res_900" true gives 900; neither key gives the native
        // base. Any result other than 900 or 1080, including a native 720, becomes 720.
        int r = pg.getInt("dos2_res", pg.getBoolean("dos2_res_900", false)
                ? 900 : dos2NativeRes(c));
        return r == 900 || r == 1080 ? r : 720;
    }

    static GearSettings.Section dos2Window() {
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                // No widgets; build refreshes the shared base so code run while the menu is open,
                // such as aspectEnv, sees the current screen.
                DmActivity.dos2Base = dos2NativeRes(gs.a);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Recomputed at launch because the screen size may differ from when the menu was
                // built.
                DmActivity.dos2Base = dos2NativeRes(gs.a);
                Os.setenv("DM_DOS2_RES", Integer.toString(DmActivity.dos2Base), true);
            }
        };
    }

    /**
     * Uncapped (0) is offered on every display; each other rate is asked of GearDisplay.
     */
    static boolean dos2FpsOffered(Activity a, int f) {
        return f == 0 || GearDisplay.fpsLimitAvailable(a, f);
    }

    // the highest offered value at or below the stored preference
    static int dos2FpsPref(Activity a, SharedPreferences pg) {
        // Example: stored 45 gives 60, stored 30 gives 30. Stored 120 on a display offering 90 but
        // not 120 gives 90; stored 100 gives 90 if offered, else 60.
        int want = pg.getInt("fps_limit", 60);
        if (want == 0) return 0;
        if (want <= 60) return want == 30 ? 30 : 60;
        int best = 60;
        for (int f : DOS2_FPS)
            if (f > best && f <= want && dos2FpsOffered(a, f)) best = f;
        return best;
    }

    // only the values this display serves are offered
    static GearSettings.Section dos2Fps() {
        // The fps list is rebuilt on every build from the rates this display offers, so the stored
        // value is the rate itself and not a radio index.
        return new GearSettings.Section() {
            final ArrayList<Integer> fps = new ArrayList<>();
            RadioGroup fpsGroup;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                fps.clear();
                for (int f : DOS2_FPS)
                    if (dos2FpsOffered(gs.a, f)) fps.add(f);
                String[] labels = new String[fps.size()];
                // Index 1 is the starting pick when the current preference is not in the offered
                // list.
                int cur = dos2FpsPref(gs.a, gs.gamePrefs()), at = 1;
                for (int i = 0; i < labels.length; i++) {
                    int f = fps.get(i);
                    labels[i] = f == 0 ? gs.str(R.string.dos2_fps_uncapped)
                            : String.valueOf(f);
                    if (f == cur) at = i;
                }
                gs.heading(root, gs.whenKey("gear_fps_limit", false));
                fpsGroup = gs.radios(root, labels, at, true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Skipped when nothing was offered, as there is then no radio to read.
                if (!fps.isEmpty())
                    pg.putInt("fps_limit", fps.get(GearSettings.picked(fpsGroup)));
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Exactly one of the two variables stays set: 30 and 60 go to DM_PRESENT_MAX_HZ,
                // while 0 (uncapped), 90 and 120 go to DM_DOS2_FPS. dos2FpsApply reads them back
                // in the same way.
                int p = dos2FpsPref(gs.a, gs.gamePrefs());
                if (p == 30 || p == 60) {
                    Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(p), true);
                    Os.unsetenv("DM_DOS2_FPS");
                } else {
                    Os.unsetenv("DM_PRESENT_MAX_HZ");
                    Os.setenv("DM_DOS2_FPS", String.valueOf(p), true);
                }
            }
        };
    }

    /**
     * Runs only when DM_SUSTAINED is "1" after trimming; the mode is requested from the window
     * when the power service supports it, and the outcome is logged either way.
     */
    static void dos2SustainedApply(DmActivity a) {
        String e = Os.getenv("DM_SUSTAINED");
        if (e == null || !e.trim().equals("1")) return;
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        boolean sup = pm != null && pm.isSustainedPerformanceModeSupported();
        if (sup) a.getWindow().setSustainedPerformanceMode(true);
        a.crumb("sustained performance mode (DM_SUSTAINED=1): "
                + (sup ? "requested" : "not supported by this device"));
    }

    /**
     * Picks a display mode for the fps target and logs the requested mode
     * next to what the panel serves.
     */
    static void dos2FpsApply(final DmActivity a) {
        final String e = Os.getenv("DM_DOS2_FPS"),
                cap = Os.getenv("DM_PRESENT_MAX_HZ");
        // The target comes from DM_DOS2_FPS when it matches a DOS2_FPS entry ("0" included);
        // otherwise it is 30 when DM_PRESENT_MAX_HZ is exactly "30", else 60.
        int target = -1;
        if (e != null) for (int f : DOS2_FPS)
            if (e.trim().equals(String.valueOf(f))) target = f;
        String from = "DM_DOS2_FPS";
        if (target < 0) {
            target = "30".equals(cap) ? 30 : 60;
            from = "DM_PRESENT_MAX_HZ " + (cap != null ? cap : "unset");
        }
        Display display = GearDisplay.display(a);
        StringBuilder found = new StringBuilder();
        Display.Mode cur = display != null ? display.getMode() : null,
                pick = null;
        // Every supported mode is logged as id@rate/width×height; only an uncapped target picks
        // here, taking the fastest rate at the current physical size.
        if (display != null) for (Display.Mode m : display.getSupportedModes()) {
            found.append(' ').append(m.getModeId()).append('@').append(String.format(
                    Locale.ROOT, "%.2f", m.getRefreshRate())).append('/')
                    .append(m.getPhysicalWidth()).append('x').append(m.getPhysicalHeight());
            // uncapped takes the fastest mode at the current size
            if (target == 0 && cur != null
                    && m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()
                    && (pick == null || m.getRefreshRate() > pick.getRefreshRate()))
                pick = m;
        }
        // Targets above 60 use GearDisplay's choice of mode, replacing any pick from the loop.
        if (target > 60) pick = GearDisplay.modeFor(a, target);
        // 30 and 60 take the fastest mode at a whole multiple of the target,
        // unless DM_DOS2_HIGHHZ=0
        String hh = Os.getenv("DM_DOS2_HIGHHZ");
        boolean high = hh == null || !hh.trim().equals("0");
        if (high && target > 0 && target <= 60 && display != null && cur != null)
            for (Display.Mode m : display.getSupportedModes())
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()) {
                    // k is the mode's rate as a multiple of the target. Example for 60: 60 Hz
                    // gives 1 and 120 Hz gives 2, both kept, while 90 Hz gives 1.5 and is skipped;
                    // 59.94 Hz gives 0.999, within 0.02 of 1, so it counts. The fastest kept mode
                    // wins.
                    double k = m.getRefreshRate() / target;
                    if (Math.abs(k - Math.rint(k)) > 0.02) continue;
                    // Rejects a k that rounds to 0, which the 0.02 test alone would let through
                    // for a rate close to zero.
                    if (Math.rint(k) < 1) continue;
                    if (pick == null
                            || m.getRefreshRate() > pick.getRefreshRate()) pick = m;
                }
        // Whether a display mode is requested at all; with DM_DOS2_HIGHHZ=0 a 30 or 60 target
        // requests none and keeps the current mode.
        boolean asks = target > 60 || target == 0 || (high && target > 0 && target <= 60);
        final String req = !asks
                ? "none (30 / 60, DM_DOS2_HIGHHZ=0)"
                : pick == null ? "none (no mode at a multiple: paced as is)"
                : pick.getModeId() + " @ " + pick.getRefreshRate() + " Hz";
        // The preferred mode id goes through the window attributes; if no mode qualified, nothing
        // is written and the current mode stays.
        if (pick != null && asks) {
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            lp.preferredDisplayModeId = pick.getModeId();
            a.getWindow().setAttributes(lp);
        }
        a.crumb("fps target " + (target == 0 ? "uncapped" : String.valueOf(target))
                + " (" + from + "): display modes"
                + (display != null ? found.toString() : " unknown")
                + ", current " + (cur != null ? cur.getModeId() + " @ "
                + cur.getRefreshRate() + " Hz" : "?")
                + ", requested " + req);
    }

    /**
     * Example: 90 gives 90, 45 gives 45, 0 (uncapped) gives 60, and 120 gives 120 since it is
     * listed.
     */
    static int dos2DrsDefaultFps(int lim) {
        for (int f : DOS2_DRS_FPS) if (f == lim) return lim;
        return 60;
    }

    static String dos2DrsMinKey(boolean handheld) {
        return handheld ? "dos2_drs_min_hh" : "dos2_drs_min_dk";
    }

    static int dos2DrsMin(SharedPreferences pg, boolean handheld) {
        // Example: a stored 100 or 40 gives 75; anything from 50 to 99 is kept.
        int v = pg.getInt(dos2DrsMinKey(handheld), 75);
        return v >= 50 && v < 100 ? v : 75;
    }

    static String dos2DrsKey(boolean handheld) {
        return handheld ? "dos2_drs_hh" : "dos2_drs_dk";
    }

    static String dos2DrsFpsKey(boolean handheld) {
        return handheld ? "dos2_drs_fps_hh" : "dos2_drs_fps_dk";
    }

    // the 3D resolution is kept per docked/handheld mode
    static String res3dKey(boolean handheld) {
        return handheld ? "dos2_res3d_hh" : "dos2_res3d_dk";
    }

    /**
     * Returns only the height from dos2Size for the given base, aspect (2 is wide) and mode on the
     * current screen.
     */
    static int dos2WindowH(Activity a, int base, int aspect, boolean handheld) {
        int[] sc = GearDisplay.screenSize(a);
        return DmActivity.dos2Size(base, aspect == 2, handheld,
                sc[0], sc[1])[1];
    }

    // the stored 3D resolution (0 is dynamic), else one taken over from the
    // older dynamic switch or from the older base size
    static int dos2Res3d(Activity a, SharedPreferences pg, boolean handheld) {
        // A stored value is used only if it is one of RES3D; otherwise the older keys decide.
        if (pg.contains(res3dKey(handheld))) {
            int r = pg.getInt(res3dKey(handheld), -1);
            if (GearSettings.indexOf(RES3D, r, -1) >= 0) return r;
        }
        boolean oldOn = pg.getBoolean("dos2_drs", false);
        int drs = -1;
        // The per-mode dynamic switch wins; without it the older global switch, when on, counts as
        // dynamic.
        if (pg.contains(dos2DrsKey(handheld))) drs = pg.getInt(dos2DrsKey(handheld), -1);
        else if (oldOn) drs = 1;
        // When neither older switch exists (drs -1), handheld defaults to dynamic and docked falls
        // through to a fixed step; a stored 1 always means dynamic.
        if (drs < 0 ? handheld : drs == 1) return 0;
        // the fixed step nearest to the window height of the older base
        int aspect = pg.getInt("aspect", DmActivity.D3_ASPECT_DEFAULT);
        double was = dos2WindowH(a, dos2OldRes(a, pg), aspect, handheld);
        double now = dos2WindowH(a, dos2NativeRes(a), aspect, handheld);
        // Picks the step whose share of the current window height is nearest the old height.
        // Example: was 720, now 1080: 67 % gives |72360 − 72000| = 360, 75 % gives 9000, so 67
        // wins. Starts at 100 %, and ties keep the earlier step.
        int best = 1;
        for (int i = 2; i < RES3D.length; i++)
            if (Math.abs(RES3D[i] * now - was * 100.0)
                    < Math.abs(RES3D[best] * now - was * 100.0))
                best = i;
        return RES3D[best];
    }

    /**
     * The dynamic resolution state of a mode: on (1) or off (0), the fps
     * target and the floor in percent.
     */
    static int[] dos2DrsFor(Activity a, SharedPreferences pg,
                            boolean handheld, int lim) {
        // The per-mode target wins; without it a legacy target applies only if the older global
        // switch was on. A 0 target means "follow the frame limit", which dos2DrsDefaultFps
        // resolves below.
        boolean oldOn = pg.getBoolean("dos2_drs", false);
        int tgt;
        if (pg.contains(dos2DrsFpsKey(handheld))) tgt = pg.getInt(dos2DrsFpsKey(handheld), 0);
        else if (oldOn) tgt = pg.getInt("dos2_drs_fps", 60);
        else tgt = 0;
        return new int[]{
                dos2Res3d(a, pg, handheld) == 0 ? 1 : 0,
                tgt > 0 ? tgt : dos2DrsDefaultFps(lim),
                dos2DrsMin(pg, handheld)};
    }

    /**
     * Log text, e.g. "docked: 3D fixed 75 % of the window" or "handheld: 3D dynamic, floor 75 %,
     * target 60 fps".
     */
    static String dos2DrsText(int[] drs, int res, boolean handheld) {
        return (handheld ? "handheld" : "docked") + ": 3D "
                + (drs[0] == 1
                ? "dynamic, floor " + drs[2] + " %, target " + drs[1] + " fps"
                : "fixed " + res + " % of the window");
    }

    static boolean dos2DrsLive(DmActivity a, boolean handheld, String why) {
        SharedPreferences pg = a.gamePrefs();
        // Uses the launch limit once Res3d.env has recorded it, so the target stays tied to the
        // limit the game actually runs with.
        int[] dr = dos2DrsFor(a, pg, handheld, dos2RunFps >= 0
                ? dos2RunFps : dos2FpsPref(a, pg));
        boolean on = false;
        int res = dos2Res3d(a, pg, handheld);
        try {
            // A fixed scale is passed as its percentage; dynamic passes 0 with the target and
            // floor. Any Throwable from the native call leaves on false, and the log then says it
            // applies at the next launch.
            on = DmActivity.nativeSetDos2Res3d(dr[0] != 1 ? res : 0,
                    dr[1], dr[2]);
        } catch (Throwable t) {
        }
        a.crumb("3D resolution " + dos2DrsText(dr, res, handheld)
                + " (" + why + ")" + (on ? ", live" : ", not live: next launch"));
        return on;
    }

    // the stored switch, else taken from the older hack tiers
    static boolean dos2FsrPref(SharedPreferences pg) {
        // Without the new key the switch is taken from the older tiers: tiers 1 to 3 all have FSR
        // on in HACK_TIERS, and custom (4) uses hack_fsr, whose default is the medium row's 1.
        if (pg.contains("dos2_fsr")) return pg.getBoolean("dos2_fsr", false);
        int t = pg.getInt("hack_tier", 0);
        return t >= 1 && t <= 3
                || t == 4 && pg.getInt("hack_fsr", HACK_TIERS[2][1]) == 1;
    }

    static GearSettings.Section dos2Fsr() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                check = gs.check(root, gs.when(gs.str(R.string.dos2_fsr), false),
                        dos2FsrPref(gs.gamePrefs()));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean("dos2_fsr", check.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Always exports the switch, "0" included, from the stored preference rather than
                // the checkbox.
                Os.setenv("DM_HACK_FSR", dos2FsrPref(gs.gamePrefs()) ? "1" : "0", true);
            }
        };
    }

    // compares the values from HACK_FIRST on, the ones the custom page edits
    static boolean dos2HackSame(int[] v, int[] tier) {
        // Example: custom values equal to the light row from index 2 on match tier 1 even though
        // read() leaves indices 0 and 1 at zero.
        for (int i = HACK_FIRST; i < v.length; i++)
            if (v[i] != tier[i]) return false;
        return true;
    }

    /** The values of the stored tier, or the stored custom values (tier 4). */
    static int[] dos2HackValues(SharedPreferences pg) {
        int tier = pg.getInt("hack_tier", 0);
        // A copy is returned so callers cannot alter the shared table. Any stored tier outside 0
        // to 3, negative or above 4 included, reads the custom keys, each missing key taking the
        // medium row's value.
        if (tier >= 0 && tier <= 3) return HACK_TIERS[tier].clone();
        int[] v = new int[HACK_NAMES.length];
        for (int i = 0; i < v.length; i++) v[i] = pg.getInt(
                "hack_" + HACK_NAMES[i].toLowerCase(Locale.ROOT),
                HACK_TIERS[2][i]);
        return v;
    }

    static GearSettings.Section dos2Hacks() {
        // Tier radios plus the individual hack widgets. Setting widgets from code fires their
        // listeners, so the applying flag stops show() from flipping the tier to custom and stops
        // custom() from re-entering the tier listener.
        return new GearSettings.Section() {
            RadioGroup aniso;
            boolean applying;
            RadioGroup bias;
            RadioGroup lights;
            RadioGroup lod;
            CheckBox noaa;
            CheckBox nobloom;
            RadioGroup pcf;
            CheckBox shadows;
            CheckBox shfar;
            RadioGroup tier;

            // the group's tag holds the id of its first button
            void pick(RadioGroup r, int i) {
                // Button i has id tag + i, so this needs the buttons' ids to follow on from the
                // first one.
                r.check((Integer) r.getTag() + i);
            }

            // Fills the widgets from values indexed like HACK_NAMES; indices 0 and 1 (SCALE, FSR)
            // have no widget here.
            void show(int[] v) {
                applying = true;
                nobloom.setChecked(v[2] == 1);
                noaa.setChecked(v[3] == 1);
                shadows.setChecked(v[4] == 1);
                pick(pcf, GearSettings.indexOf(HACK_PCF, v[5], 0));
                shfar.setChecked(v[6] == 1);
                pick(bias, GearSettings.indexOf(HACK_BIAS, v[7], 0));
                pick(aniso, GearSettings.indexOf(HACK_ANISO, v[8], 0));
                pick(lod, GearSettings.indexOf(HACK_LOD, v[9], 0));
                pick(lights, GearSettings.indexOf(HACK_LIGHTS, v[10], 0));
                applying = false;
            }

            // SCALE and FSR are returned as 0, which is why comparisons and storage start at
            // HACK_FIRST.
            int[] read() {
                return new int[]{0, 0, nobloom.isChecked() ? 1 : 0, noaa.isChecked() ? 1 : 0,
                        shadows.isChecked() ? 1 : 0, HACK_PCF[GearSettings.picked(pcf)],
                        shfar.isChecked() ? 1 : 0, HACK_BIAS[GearSettings.picked(bias)],
                        HACK_ANISO[GearSettings.picked(aniso)], HACK_LOD[GearSettings.picked(lod)],
                        HACK_LIGHTS[GearSettings.picked(lights)]};
            }

            // a hand edit switches the tier to custom
            void custom() {
                // While applying is set, this neither runs during show() nor re-enters through the
                // tier listener when it checks radio 4 itself.
                if (!applying) {
                    applying = true;
                    pick(tier, 4);
                    applying = false;
                }
            }

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                SharedPreferences pg = gs.gamePrefs();
                gs.note(root, gs.str(R.string.dos2_hacks_intro));
                gs.heading(root, gs.when(gs.str(R.string.dos2_hacks_tier), false));
                // The stored tier is clamped to 0..4 for the radio index; widgets are filled by
                // show() once all exist.
                tier = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_hacks_off), gs.str(R.string.dos2_hacks_light),
                                gs.str(R.string.dos2_hacks_medium), gs.str(R.string.dos2_hacks_max),
                                gs.str(R.string.dos2_hacks_custom)},
                        Math.max(0, Math.min(4, pg.getInt("hack_tier", 0))), true);
                gs.note(root, gs.str(R.string.dos2_hacks_tier_note));
                nobloom = gs.check(root, gs.when(gs.str(R.string.dos2_hack_nobloom), false), false);
                noaa = gs.check(root, gs.when(gs.str(R.string.dos2_hack_noaa), false), false);
                shadows = gs.check(root, gs.when(gs.str(R.string.dos2_hack_shadows), false), false);
                gs.heading(root, gs.when(gs.str(R.string.dos2_hack_shpcf), false));
                pcf = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_hack_shpcf_game), gs.str(R.string.dos2_hack_shpcf_mobile),
                                gs.str(R.string.dos2_hack_shpcf_dref)}, 0, true);
                shfar = gs.check(root, gs.when(gs.str(R.string.dos2_hack_shfar), false), false);
                gs.heading(root, gs.when(gs.str(R.string.dos2_hack_texbias), false));
                bias = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_hack_texbias_0), gs.str(R.string.dos2_hack_texbias_1),
                                gs.str(R.string.dos2_hack_texbias_2)}, 0, true);
                gs.heading(root, gs.when(gs.str(R.string.dos2_hack_aniso), false));
                aniso = gs.radios(root, new String[]{gs.str(R.string.dos2_hack_aniso_game), "4x", "2x", "1x"},
                        0, true);
                gs.heading(root, gs.when(gs.str(R.string.dos2_hack_lod), false));
                lod = gs.radios(root, new String[]{gs.str(R.string.dos2_hack_aniso_game), "90 %", "80 %", "70 %"},
                        0, true);
                gs.heading(root, gs.when(gs.str(R.string.dos2_hack_lights), false));
                lights = gs.radios(root, new String[]{gs.str(R.string.dos2_hack_lights_all), "4", "2"}, 0, true);
                show(dos2HackValues(pg));
                // Picking a tier 0 to 3 loads that row into the widgets; picking custom (4) keeps
                // the current widgets as they are.
                tier.setOnCheckedChangeListener((g, id) -> {
                    if (applying) return;
                    int t = GearSettings.picked(tier);
                    if (t <= 3) show(HACK_TIERS[t]);
                });
                for (RadioGroup r : new RadioGroup[]{pcf, bias, aniso, lod, lights})
                    r.setOnCheckedChangeListener((g, id) -> custom());
                for (CheckBox c : new CheckBox[]{nobloom, noaa, shadows, shfar})
                    c.setOnCheckedChangeListener((b, on) -> custom());
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Custom values equal to a fixed row are stored as that tier; the rows differ from
                // index 2 on, so at most one matches. Example: custom values equal to the light
                // row store tier 1 and no hack_ keys. Only custom writes keys, and only from
                // HACK_FIRST on.
                int t = GearSettings.picked(tier);
                int[] v = read();
                // custom values equal to a tier store that tier
                for (int k = 0; k <= 3; k++)
                    if (t == 4 && dos2HackSame(v, HACK_TIERS[k])) t = k;
                pg.putInt("hack_tier", t);
                if (t == 4)
                    for (int i = HACK_FIRST; i < v.length; i++)
                        pg.putInt("hack_" + HACK_NAMES[i].toLowerCase(Locale.ROOT), v[i]);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                SharedPreferences pg = gs.gamePrefs();
                // Tier 0 or an out-of-range tier exports nothing; tiers 1 to 3 export only the
                // tier number; custom also exports each value from index 2.
                int t = pg.getInt("hack_tier", 0);
                if (t <= 0 || t > 4) return;
                Os.setenv("DM_HACK_TIER", t == 4 ? "custom" : String.valueOf(t), true);
                if (t != 4) return;
                int[] v = dos2HackValues(pg);
                // TEXBIAS (index 7) is exported as a fraction with two decimals, 50 becoming
                // "0.50"; the other values go out as whole numbers.
                for (int i = HACK_FIRST; i < v.length; i++)
                    Os.setenv("DM_HACK_" + HACK_NAMES[i],
                            i == 7 ? String.format(Locale.ROOT, "%.2f", v[i] / 100.0)
                                    : String.valueOf(v[i]), true);
            }
        };
    }

    static GearSettings.Section dos2Thermal() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                check = gs.check(root, gs.when(gs.str(R.string.dos2_thermal), false),
                        gs.gamePrefs().getBoolean("dos2_thermal", false));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean("dos2_thermal", check.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Sets DM_DOS2_THERMAL only when the switch is on; when off the variable is left
                // as found.
                if (gs.gamePrefs().getBoolean("dos2_thermal", false))
                    Os.setenv("DM_DOS2_THERMAL", "1", true);
            }
        };
    }

    static GearSettings.Section dos2Touch() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                check = gs.check(root, gs.when(gs.str(R.string.dos2_touch), false),
                        gs.gamePrefs().getBoolean("dos2_touch", true));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean("dos2_touch", check.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // The static flag mirrors the stored switch (default on); dos2UiMode's env can
                // force both the flag and DM_DOS2_TOUCH on for the touch UI mode.
                DmActivity.dos2Touch = gs.gamePrefs().getBoolean("dos2_touch", true);
                if (DmActivity.dos2Touch) Os.setenv("DM_DOS2_TOUCH", "1", true);
            }
        };
    }

    static int dos2UiModePref(Context c) {
        // Kept in the "front" preferences rather than the game's; the default and any value
        // outside 0..2 give 1.
        int m = c.getSharedPreferences("front", Context.MODE_PRIVATE).getInt("dos2_ui_mode", 1);
        return m >= 0 && m <= 2 ? m : 1;
    }

    static GearSettings.Section dos2UiMode(DmActivity a) {
        return new GearSettings.Section() {
            // was holds the mode at build time or at the last after(), so after() reports a change
            // only once.
            RadioGroup group;
            int was;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                was = dos2UiModePref(gs.a);
                gs.heading(root, gs.when(gs.str(R.string.dos2_ui_mode), true));
                group = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_ui_switch), gs.str(R.string.dos2_ui_hybrid),
                                gs.str(R.string.dos2_ui_touch)}, was, false);
                gs.note(root, gs.str(R.string.dos2_ui_mode_note));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Written straight to the "front" preferences with apply(), outside the pg and pp
                // editors the menu passes in.
                gs.a.getSharedPreferences("front", Context.MODE_PRIVATE).edit()
                        .putInt("dos2_ui_mode", GearSettings.picked(group)).apply();
            }

            @Override
            public void after(GearSettings gs) {
                // Notifies the activity only when the pick differs from was, then stores it so a
                // repeated after() stays silent.
                int m = GearSettings.picked(group);
                if (m != was) {
                    was = m;
                    a.dos2UiModeChanged(m);
                }
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                int m = dos2UiModePref(gs.a);
                Os.setenv("DM_DOS2_UI_MODE", Integer.toString(m), true);
                DmActivity.dos2UiMode = m;
                // the touch UI mode always needs touch input
                if (m == 2) {
                    Os.setenv("DM_DOS2_TOUCH", "1", true);
                    DmActivity.dos2Touch = true;
                }
            }
        };
    }

    static GearSettings.Section dos2LStick() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.note(root, gs.str(R.string.dos2_lstick));
                group = gs.radios(root, new String[]{gs.str(R.string.dos2_lstick_on),
                                gs.str(R.string.dos2_lstick_off)},
                        gs.gamePrefs().getBoolean("dos2_lstick_hide", false) ? 1 : 0, true);
                gs.note(root, gs.str(R.string.dos2_lstick_hint));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // The static flag is updated at save so the change takes effect without a
                // relaunch; env reloads it from preferences at launch. The stick is shown by
                // default (false).
                DmActivity.dos2LStickOff = GearSettings.picked(group) == 1;
                pg.putBoolean("dos2_lstick_hide", DmActivity.dos2LStickOff);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                DmActivity.dos2LStickOff = gs.gamePrefs().getBoolean("dos2_lstick_hide", false);
            }
        };
    }

    static GearSettings.Section dos2RStick() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.note(root, gs.str(R.string.dos2_rstick));
                // The "on" label is shared with the left stick page; unlike the left stick, the
                // right one is hidden by default (true).
                group = gs.radios(root, new String[]{gs.str(R.string.dos2_lstick_on),
                                gs.str(R.string.dos2_rstick_off)},
                        gs.gamePrefs().getBoolean("dos2_rstick_hide", true) ? 1 : 0, true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                DmActivity.dos2RStickOff = GearSettings.picked(group) == 1;
                pg.putBoolean("dos2_rstick_hide", DmActivity.dos2RStickOff);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                DmActivity.dos2RStickOff = gs.gamePrefs().getBoolean("dos2_rstick_hide", true);
            }
        };
    }

    static GearSettings.Section dos2Column() {
        return new GearSettings.Section() {
            RadioGroup base;
            RadioGroup pad;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                SharedPreferences pg = gs.gamePrefs();
                gs.note(root, gs.str(R.string.dos2_column));
                // Stored indices are passed to the radios as they are: "dos2_col" defaults to 0
                // and "dos2_col_pad" to 1.
                base = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_column_shown), gs.str(R.string.dos2_column_folded),
                                gs.str(R.string.dos2_column_hidden)}, pg.getInt("dos2_col", 0), true);
                gs.note(root, gs.str(R.string.dos2_column_pad));
                pad = gs.radios(root,
                        new String[]{gs.str(R.string.dos2_column_pad_hide), gs.str(R.string.dos2_column_pad_fold),
                                gs.str(R.string.dos2_column_pad_keep)}, pg.getInt("dos2_col_pad", 1), true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Updates the static state and applies it at once, besides storing it for later
                // launches.
                DmActivity.dos2ColBase = GearSettings.picked(base);
                DmActivity.dos2ColPad = GearSettings.picked(pad);
                pg.putInt("dos2_col", DmActivity.dos2ColBase);
                pg.putInt("dos2_col_pad", DmActivity.dos2ColPad);
                DmActivity.dos2ColumnApply();
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                SharedPreferences pg = gs.gamePrefs();
                // Clamped to 0..2 before the combined state from dos2ColumnState() is exported.
                DmActivity.dos2ColBase = Math.max(0, Math.min(2, pg.getInt("dos2_col", 0)));
                DmActivity.dos2ColPad = Math.max(0, Math.min(2, pg.getInt("dos2_col_pad", 1)));
                Os.setenv("DM_DOS2_COLUMN", Integer.toString(DmActivity.dos2ColumnState()), true);
            }
        };
    }

    static GearSettings.Section stretchLoading() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                check = gs.check(root, gs.when(
                                        gs.str(R.string.d3_stretch_loading), false),
                                gs.gamePrefs().getBoolean(DmActivity.STRETCH_LOADING_KEY,
                                        DmActivity.STRETCH_LOADING_DEFAULT));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean(DmActivity.STRETCH_LOADING_KEY, check.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // The variable name differs per game; the value is "1" or "0" from the stored
                // switch, with the shared default when unset.
                Os.setenv(TL2 ? "DM_TL2_WIDE_LOADSTRETCH"
                                : "DM_D3_WIDE_STRETCH_LOADING",
                        gs.gamePrefs().getBoolean(
                                DmActivity.STRETCH_LOADING_KEY,
                                DmActivity.STRETCH_LOADING_DEFAULT) ? "1" : "0",
                        true);
            }
        };
    }

    // the mods pick and order for the next launch, edited in a dialog
    static GearSettings.Section mods(final DmActivity a) {
        // The button label carries the count of enabled mods; tapping it opens the editing dialog,
        // and that dialog updates the label on save.
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.heading(root, gs.str(R.string.tl2_mods_title));
                Button open = gs.button(root, gs.str(R.string.tl2_mods_button,
                        Tl2Mods.enabledCount(gs.gamePrefs())));
                open.setOnClickListener(unused ->
                        showMods(gs, open));
                gs.note(root, gs.str(R.string.tl2_mods_restart));
            }
        };
    }

    /**
     * Edits a list loaded from preferences in place: checkboxes set each mod's on flag and the
     * arrows swap neighbours, and nothing reaches preferences until the save button. Cancel drops
     * the edited list.
     */
    static void showMods(GearSettings gs, Button open) {
        final SharedPreferences pg = gs.gamePrefs();
        final List<Tl2Mods.Mod> mods = Tl2Mods.list(pg);
        LinearLayout root = gs.vbox(null);
        root.setPadding(48, 24, 48, 0);
        gs.note(root, gs.str(R.string.tl2_mods_folder,
                Tl2Mods.modsDir().getAbsolutePath()));
        final LinearLayout rows = gs.vbox(root);
        // Held in a one-element array so the arrow lambdas inside it can call it again to redraw
        // the rows after a swap.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            rows.removeAllViews();
            if (mods.isEmpty())
                gs.text(rows, gs.str(R.string.tl2_mods_none))
                        .setPadding(0, 24, 0, 24);
            for (int i = 0; i < mods.size(); i++) {
                final int at = i;
                Tl2Mods.Mod m = mods.get(i);
                LinearLayout row = new LinearLayout(gs.a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 12, 0, 12);
                CheckBox cb = new CheckBox(gs.a);
                String title = Tl2Mods.describe(m);
                // A mod with no info shows its error; otherwise the line reads "author · file
                // name" (author part left out when empty) with the mod version.
                String sub = m.info == null
                        ? gs.str(R.string.tl2_mods_bad, m.error)
                        : gs.str(R.string.tl2_mods_line,
                        (m.info.author.isEmpty() ? ""
                                : m.info.author + " \u00b7 ")
                                + m.file.getName(), m.info.modver);
                cb.setText(title + "\n" + sub);
                // A mod whose info could not be read is shown disabled and unchecked, so it cannot
                // be switched on here.
                cb.setEnabled(m.info != null);
                cb.setChecked(m.on && m.info != null);
                // Writes the flag straight into the listed mod, which Tl2Mods.save later stores.
                cb.setOnCheckedChangeListener((b, on) -> m.on = on);
                row.addView(cb, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button up = new Button(gs.a), dn = new Button(gs.a);
                up.setText("\u25b2");
                dn.setText("\u25bc");
                // The first row has no up button and the last no down button, which keeps both
                // swaps inside the list.
                up.setEnabled(i > 0);
                dn.setEnabled(i < mods.size() - 1);
                up.setOnClickListener(unused -> {
                    Collections.swap(mods, at, at - 1);
                    fill[0].run();
                });
                dn.setOnClickListener(unused -> {
                    Collections.swap(mods, at, at + 1);
                    fill[0].run();
                });
                row.addView(up, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(dn, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                rows.addView(row);
            }
        };
        fill[0].run();
        gs.note(root, gs.str(R.string.tl2_mods_restart));
        ScrollView sv = new ScrollView(gs.a);
        sv.addView(root);
        new AlertDialog.Builder(gs.a)
                .setTitle(gs.str(R.string.tl2_mods_title))
                .setView(sv)
                .setPositiveButton(gs.s("gear_save"), (d, w) -> {
                    // only a change of the enabled set offers a restart
                    String before = enabledList(pg);
                    // before is taken just above, ahead of this save, so the comparison sees the
                    // stored state on each side of it.
                    Tl2Mods.save(pg, mods);
                    if (open != null)
                        open.setText(gs.str(R.string.tl2_mods_button,
                                Tl2Mods.enabledCount(pg)));
                    // enabledList keeps the stored order of enabled lines, so turning a mod on or
                    // off, or reordering enabled mods, changes the string and offers a restart.
                    if (!before.equals(enabledList(pg)))
                        askRestart(gs, Tl2Mods.enabledCount(pg) > 0);
                })
                .setNegativeButton(gs.s("gear_cancel"), null)
                .show();
    }

    static String enabledList(SharedPreferences pg) {
        StringBuilder sb = new StringBuilder();
        // Each stored line ending in a tab and "1" counts as enabled. Example: "a\t1\nb\t0" gives
        // "a\t1\n"; an empty preference gives "".
        for (String e : pg.getString("tl2_mods", "").split("\n"))
            if (e.endsWith("\t1")) sb.append(e).append('\n');
        return sb.toString();
    }

    static void askRestart(GearSettings gs, boolean enabledOn) {
        // The message depends on whether any mod is enabled; restarting is done only when the
        // menu's activity is a DmActivity.
        new AlertDialog.Builder(gs.a)
                .setTitle(gs.str(R.string.tl2_mods_restart_q))
                .setMessage(gs.str(enabledOn
                        ? R.string.tl2_mods_restart_on
                        : R.string.tl2_mods_restart_off))
                .setPositiveButton(gs.str(R.string.tl2_mods_restart_now),
                        (d, w) -> {
                            if (gs.a instanceof DmActivity)
                                ((DmActivity) gs.a).restartGame();
                        })
                .setNegativeButton(gs.str(R.string.tl2_mods_restart_later),
                        null)
                .show();
    }

    /**
     * The docked/handheld pick, its labels showing the render size of each
     * mode at the chosen aspect.
     */
    static final class Mode implements GearSettings.Section {
        final DmActivity a;
        /**
         * Null until build; until then handheld() and relabel() fall back or do nothing.
         */
        GearSettings gs;
        RadioGroup mode;
        /**
         * Set by Res3d.build; run on each change of the docked/handheld pick.
         */
        Runnable onMode;

        Mode(DmActivity a) { this.a = a; }

        boolean handheld() {
            // Before build the stored preference answers, and false when there is no GearSettings
            // yet either.
            return mode != null
                    ? GearSettings.picked(mode) == 1
                    : gs != null && gs.gamePrefs().getBoolean("handheld", false);
        }

        @Override
        public void build(final GearSettings gs, LinearLayout root) {
            this.gs = gs;
            SharedPreferences pg = gs.gamePrefs();
            gs.heading(root, gs.when(gs.str(DmActivity.DOS2
                    ? R.string.dos2_mode : R.string.d3_mode), false));
            // Empty labels at first; relabel() fills them just below from the stored aspect.
            mode = gs.radios(root, new String[]{"", ""},
                    (pg.getBoolean("handheld", false) ? 1 : 0), false);
            mode.setOnCheckedChangeListener((g, id) -> {
                if (onMode != null) onMode.run();
            });
            relabel(pg.getInt("aspect", DmActivity.D3_ASPECT_DEFAULT));
            gs.note(root, gs.str(DmActivity.DOS2 ? R.string.dos2_mode_note
                    : R.string.d3_mode_note));
        }

        // the render numbers of the two modes follow the chosen aspect
        void relabel(int aspect) {
            // Does nothing before build; called both from build and from the aspect page's
            // callback.
            if (mode == null || gs == null) return;
            int[] sc = a.screenSize();
            // Both options use d3RenderSize at this screen, aspect 2 meaning wide; the sizes are
            // shown as width×height.
            int[] dock = DmActivity.d3RenderSize(aspect == 2, false,
                    sc[0], sc[1]);
            int[] hh = DmActivity.d3RenderSize(aspect == 2, true,
                    sc[0], sc[1]);
            ((RadioButton) mode.getChildAt(0)).setText(gs.str(
                    R.string.d3_mode_docked, dock[0] + "\u00d7" + dock[1]));
            ((RadioButton) mode.getChildAt(1)).setText(gs.str(
                    DmActivity.DOS2 ? R.string.dos2_mode_handheld
                            : R.string.d3_mode_handheld,
                    hh[0] + "\u00d7" + hh[1]));
        }

        @Override
        public void save(GearSettings gs, SharedPreferences.Editor pg,
                SharedPreferences.Editor pp) {
            pg.putBoolean("handheld", GearSettings.picked(mode) == 1);
        }

        @Override
        public void env(GearSettings gs) throws ErrnoException {
            // Recorded on the activity for Res3d.after; DM_OPMODE is "0" for handheld and "1" for
            // docked.
            a.startedHandheld = gs.gamePrefs().getBoolean("handheld", false);
            Os.setenv("DM_OPMODE", a.startedHandheld ? "0" : "1", true);
        }
    }

    /**
     * Touch layout, skill icons, and the hide-sticks switch, all
     * written to the pad prefs.
     */
    static final class Layout implements GearSettings.Section {
        CheckBox icons, hide;

        @Override
        public void build(GearSettings gs, LinearLayout root) {
            SharedPreferences pp = gs.padPrefs();
            gs.heading(root, gs.when(gs.str(R.string.d3_layout), true));
            // Layout ids in radio order per game; opts below holds the labels in the same order.
            String[] layoutIds = DmActivity.DOS2
                    ? new String[]{"gamepad", "tl2", "tl2_side"}
                    : TL2 ? new String[]{"tl2", "tl2_side", "gamepad"}
                    : new String[]{"touch", "gamepad"};
            String lay = pp.getString("d3_layout", D3PadView.LAYOUT_DEFAULT);
            // If the stored id is not in the list, TL2 falls back to its first entry and the other
            // games to their last.
            int sel = TL2 ? 0 : layoutIds.length - 1;
            for (int i = 0; i < layoutIds.length; i++) if (layoutIds[i].equals(lay)) sel = i;
            String[] opts = DmActivity.DOS2
                    ? new String[]{gs.str(R.string.dos2_layout_switch),
                    gs.str(R.string.tl2_layout_touch),
                    gs.str(R.string.tl2_layout_side)}
                    : TL2 ? new String[]{gs.str(R.string.tl2_layout_touch),
                    gs.str(R.string.tl2_layout_side),
                    gs.str(R.string.d3_layout_gamepad)}
                    : new String[]{gs.str(R.string.d3_layout_touch),
                            gs.str(R.string.d3_layout_gamepad)};
            RadioGroup group = gs.radios(root, opts, sel, false);
            // A layout change is written to the pad preferences and the pad reloaded at once,
            // without waiting for save.
            group.setOnCheckedChangeListener((g, id) -> {
                pp.edit().putString("d3_layout", layoutIds[GearSettings.picked(g)]).apply();
                gs.reloadPad();
            });
            gs.note(root, gs.str(DmActivity.DOS2 ? R.string.dos2_layout_note
                    : TL2 ? R.string.tl2_layout_note : R.string.d3_layout_note));
            if (TL2) {
                icons = gs.check(root, gs.when(gs.str(R.string.d3_skill_icons), true),
                        pp.getBoolean("tl2_icons", true));
            } else {
                icons = gs.check(root, gs.when(gs.str(R.string.d3_skill_icons), true),
                        pp.getBoolean("d3_icons", true));
                hide = gs.check(root, gs.when(gs.str(R.string.d3_hide_sticks), true),
                        pp.getBoolean("d3_hide_sticks", true));
                gs.note(root, gs.str(R.string.d3_skill_icons_note));
            }
        }

        @Override
        public void save(GearSettings gs, SharedPreferences.Editor pg,
                         SharedPreferences.Editor pp) {
            // The icons key differs per game; the hide-sticks box exists only outside TL2, hence
            // the null check.
            pp.putBoolean(TL2 ? "tl2_icons" : "d3_icons", icons.isChecked());
            if (hide != null) pp.putBoolean("d3_hide_sticks", hide.isChecked());
        }
    }

    /**
     * TL2 touch options in pad preferences: the two sliders take key, range and default and reload
     * the pad, while the tap, aim and modifier radios and the hold-to-walk box are stored at save.
     */
    static final class TouchRows implements GearSettings.Section {
        CheckBox walk;
        RadioGroup tap, aim, mod;

        @Override
        public void build(GearSettings gs, LinearLayout root) {
            SharedPreferences pp = gs.padPrefs();
            gs.heading(root, gs.when(gs.str(R.string.tl2_touch), true));
            gs.slider(root, pp, gs.str(R.string.tl2_iso), "tl2_iso",
                    100, 250, 130, gs::reloadPad);
            gs.note(root, gs.str(R.string.tl2_iso_note));
            gs.heading(root, gs.str(R.string.tl2_mod));
            mod = gs.radios(root, Tl2Touch.MOD_NAMES, pp.getInt("tl2_mod", 0), true);
            gs.note(root, gs.str(R.string.tl2_mod_note));
            gs.heading(root, gs.str(R.string.tl2_extras));
            gs.heading(root, gs.str(R.string.tl2_tap));
            tap = gs.radios(root, new String[]{
                            gs.str(R.string.d3_off), gs.str(R.string.tl2_tap_a),
                            gs.str(R.string.tl2_tap_face)},
                    pp.getInt("tl2_tap", 0), false);
            walk = gs.check(root, gs.str(R.string.tl2_hold_walk),
                    pp.getBoolean("tl2_hold_walk", false));
            gs.slider(root, pp, gs.str(R.string.d3_hero_y), "tl2_hero_y",
                    35, 65, 50, gs::reloadPad);
            gs.heading(root, gs.str(R.string.tl2_aim));
            aim = gs.radios(root, new String[]{gs.str(R.string.d3_off),
                    gs.str(R.string.tl2_aim_right), gs.str(R.string.tl2_aim_left)},
                    pp.getInt("tl2_aim", 0), false);
        }

        @Override
        public void save(GearSettings gs, SharedPreferences.Editor pg,
                         SharedPreferences.Editor pp) {
            pp.putInt("tl2_tap", GearSettings.picked(tap))
                    .putBoolean("tl2_hold_walk", walk.isChecked())
                    .putInt("tl2_aim", GearSettings.picked(aim))
                    .putInt("tl2_mod", GearSettings.picked(mod));
        }
    }

    /**
     * The touch-walk placement sliders and the menu swipe input.
     */
    static final class D3Touch implements GearSettings.Section {
        RadioGroup swipe;

        @Override
        public void build(GearSettings gs, LinearLayout root) {
            SharedPreferences pp = gs.padPrefs();
            gs.heading(root, gs.when(gs.str(R.string.d3_touch_walk), true));
            // Slider bounds and defaults: hero height 40 to 65 (53), depth 40 to 100 (72); each
            // change reloads the pad.
            gs.slider(root, pp, gs.str(R.string.d3_hero_y), "d3_hero_y",
                    40, 65, 53, gs::reloadPad);
            gs.slider(root, pp, gs.str(R.string.d3_depth), "d3_depth",
                    40, 100, 72, gs::reloadPad);
            gs.note(root, gs.str(R.string.d3_touch_walk_note));
            gs.heading(root, gs.when(gs.str(R.string.d3_menu_swipe), true));
            swipe = gs.radios(root, new String[]{gs.str(R.string.d3_menu_swipe_stick),
                            gs.str(R.string.d3_menu_swipe_dpad)},
                    pp.getInt("d3_menu_swipe", 0), true);
        }

        @Override
        public void save(GearSettings gs, SharedPreferences.Editor pg,
                         SharedPreferences.Editor pp) {
            pp.putInt("d3_menu_swipe", GearSettings.picked(swipe));
        }
    }

    /**
     * The DOS2 3D resolution per mode: a fixed percentage of the window or
     * dynamic with an fps target and a floor. The groups show the mode
     * picked above; both modes are kept and saved.
     */
    static final class Res3d implements GearSettings.Section {
        /**
         * Aspect last reported to relabel; with the shown mode it sets the window height used in
         * the labels.
         */
        int aspect;
        LinearLayout drs;
        GearSettings gs;
        TextView head;
        int lim;
        int[] opts;
        /**
         * Set while show() fills the radios so their listeners do not overwrite the stored picks.
         */
        boolean quiet;
        RadioGroup res, rfps, rmin;
        boolean shownHh;
        /**
         * Per-mode state, index 0 docked and 1 handheld; the radios show one mode at a time, and
         * both are saved.
         */
        final int[] pick = new int[2], fps = new int[2],
                mins = new int[2];
        final DmActivity a;
        final Mode mode;

        Res3d(DmActivity a, Mode mode) {
            this.a = a;
            this.mode = mode;
        }

        @Override
        public void build(GearSettings gs, LinearLayout root) {
            this.gs = gs;
            SharedPreferences pg = gs.gamePrefs();
            // The frame limit decides the default dynamic target of each mode.
            lim = dos2FpsPref(gs.a, pg);
            aspect = pg.getInt("aspect", DmActivity.D3_ASPECT_DEFAULT);
            // the fps targets: the fixed list plus both stored ones
            TreeSet<Integer> set = new TreeSet<>();
            for (int f : DOS2_DRS_FPS) set.add(f);
            for (int m = 0; m < 2; m++) {
                int[] dr = dos2DrsFor(gs.a, pg, m == 1, lim);
                pick[m] = dos2Res3d(gs.a, pg, m == 1);
                fps[m] = dr[1];
                mins[m] = dr[2];
                set.add(dr[1]);
            }
            opts = new int[set.size()];
            String[] fpsLabels = new String[opts.length];
            int j = 0;
            for (int f : set) {
                opts[j] = f;
                fpsLabels[j++] = String.valueOf(f);
            }
            // Heading and radio labels start empty; show() and labels() fill them for the mode
            // shown.
            head = gs.heading(root, "");
            String[] res3ds = new String[RES3D.length];
            Arrays.fill(res3ds, "");
            res = gs.radios(root, res3ds, 0, false);
            drs = gs.vbox(root);
            gs.note(drs, gs.when(gs.str(R.string.dos2_drs_target), true));
            rfps = gs.radios(drs, fpsLabels, 0, true);
            gs.note(drs, gs.when(gs.str(R.string.dos2_drs_min), true));
            String[] mnames = new String[DOS2_DRS_MINS.length];
            Arrays.fill(mnames, "");
            rmin = gs.radios(drs, mnames, 0, true);
            gs.note(root, gs.str(R.string.dos2_res3d_note));
            // Fills the radios for the mode currently picked, with quiet set, before the listeners
            // below are attached.
            show(mode.handheld());
            res.setOnCheckedChangeListener((g, id) -> {
                if (quiet) return;
                // Writes the pick into the slot of the mode shown, and shows the dynamic options
                // only for value 0.
                int m = shownHh ? 1 : 0, v = RES3D[GearSettings.picked(res)];
                boolean wasDynamic = pick[m] == 0;
                pick[m] = v;
                drs.setVisibility(v == 0 ? View.VISIBLE : View.GONE);
                // explain the dynamic mode when it is newly picked
                if (v == 0 && !wasDynamic) explainDynamic(mins[m]);
            });
            rfps.setOnCheckedChangeListener((g, id) -> {
                if (!quiet)
                    fps[shownHh ? 1 : 0] = opts[GearSettings.picked(rfps)];
            });
            rmin.setOnCheckedChangeListener((g, id) -> {
                if (!quiet)
                    mins[shownHh ? 1 : 0] =
                            DOS2_DRS_MINS[GearSettings.picked(rmin)];
            });
            // Re-shows the groups whenever the docked/handheld pick changes.
            mode.onMode = () -> show(mode.handheld());
        }

        void explainDynamic(int floor) {
            new AlertDialog.Builder(gs.a)
                    .setTitle(gs.str(R.string.dos2_res3d_drs_title))
                    .setMessage(gs.str(R.string.dos2_res3d_drs_text, floor))
                    .setPositiveButton(
                            gs.str(R.string.dos2_res3d_drs_ok), null)
                    .show();
        }

        void relabel(int aspect) {
            this.aspect = aspect;
            if (res != null) labels();
        }

        // the percentages with the resulting 3D height of the shown mode
        void labels() {
            // The height at the native base for the shown mode; e.g. h = 1080 labels 75 % as 810
            // and 67 % as 724 (723.6 rounded).
            int h = dos2WindowH(gs.a, dos2NativeRes(gs.a), aspect, shownHh);
            for (int i = 0; i < RES3D.length; i++) {
                RadioButton b = (RadioButton) res.getChildAt(i);
                b.setText(i == 0 ? gs.str(R.string.dos2_res3d_drs)
                        : gs.str(R.string.dos2_res3d_fixed, RES3D[i],
                        Math.round(RES3D[i] * h / 100.0F)));
            }
            for (int k = 0; k < DOS2_DRS_MINS.length; k++)
                ((RadioButton) rmin.getChildAt(k)).setText(gs.str(R.string.dos2_res3d_fixed,
                        DOS2_DRS_MINS[k], Math.round(DOS2_DRS_MINS[k] * h / 100.0F)));
        }

        void show(boolean hh) {
            quiet = true;
            shownHh = hh;
            int m = hh ? 1 : 0;
            head.setText(gs.when(gs.str(hh ? R.string.dos2_res3d_for_handheld
                    : R.string.dos2_res3d_for_docked), true));
            labels();
            // A pick not in RES3D shows as 100 % (index 1); a floor not in the list shows as 75 %.
            res.check(res.getChildAt(GearSettings.indexOf(RES3D, pick[m], 1)).getId());
            int at = 0;
            // Each stored target is in opts, since build added both to the set; index 0 is only
            // the fallback.
            for (int i = 0; i < opts.length; i++)
                if (opts[i] == fps[m]) at = i;
            rfps.check(rfps.getChildAt(at).getId());
            rmin.check(rmin.getChildAt(GearSettings.indexOf(DOS2_DRS_MINS, mins[m], 1)).getId());
            drs.setVisibility(pick[m] == 0 ? View.VISIBLE : View.GONE);
            quiet = false;
        }

        @Override
        public void save(GearSettings gs, SharedPreferences.Editor pg,
                        SharedPreferences.Editor pp) {
            for (int m = 0; m < 2; m++) {
                boolean hh = m == 1;
                // The per-mode dynamic switch is kept in step with the resolution, so older
                // readers of that key agree with the new one.
                pg.putInt(res3dKey(hh), pick[m]);
                pg.putInt(dos2DrsKey(hh), pick[m] == 0 ? 1 : 0);
                // 0 stores "follow the fps limit"
                pg.putInt(dos2DrsFpsKey(hh), fps[m] != dos2DrsDefaultFps(lim) ? fps[m] : 0);
                pg.putInt(dos2DrsMinKey(hh), mins[m]);
            }
        }

        @Override
        public void after(GearSettings gs) {
            // Applies the mode the game was started in, recorded by Mode.env, not the mode picked
            // in the menu.
            dos2DrsLive(a, a.startedHandheld, "gear");
        }

        @Override
        public void env(GearSettings gs) throws ErrnoException {
            SharedPreferences pg = gs.gamePrefs();
            boolean hh = pg.getBoolean("handheld", false);
            // Records the launch limit for dos2DrsLive.
            dos2RunFps = dos2FpsPref(gs.a, pg);
            int v = dos2Res3d(gs.a, pg, hh);
            int[] d = dos2DrsFor(gs.a, pg, hh, dos2RunFps);
            if (v != 0) {
                Os.setenv("DM_DOS2_DRS", "off", true);
                Os.unsetenv("DM_DOS2_DRS_TARGET_MS");
                Os.setenv("DM_HACK_SCALE", Integer.toString(v), true);
            } else {
                // the frame time target sits 5 % under the target's frame time
                Os.setenv("DM_DOS2_DRS", d[2] + ":100", true);
                Os.setenv("DM_DOS2_DRS_TARGET_MS",
                        String.format(Locale.ROOT, "%.2f", 1000.0 / d[1] * 0.95), true);
                Os.setenv("DM_HACK_SCALE", "100", true);
            }
            a.crumb("3D resolution at start, " + dos2DrsText(d, v, hh));
        }
    }
}
