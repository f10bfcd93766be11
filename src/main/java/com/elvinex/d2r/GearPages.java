/*
 * Builds the settings sections that the game's settings dialog uses, each an anonymous
 * GearSettings.Section that keeps its widget in a field. build reads the stored value and creates
 * the widget; save writes the pick into the game-prefs editor pg or the pad-prefs editor pp; after
 * runs once Save is done; and env sets process environment variables from the stored prefs, not
 * from the widgets. Some sections leave these editors aside: the menu language writes the front
 * prefs itself, the pad sliders write as they move, and safe mode writes through SafeMode. The
 * driver section stays linked to DriverManager through the VkDrivers changed callback.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * The shared settings pages. pg is the game prefs ("doom_graphics"), pp the pad prefs.
 */
final class GearPages {
    /**
     * Codes by radio index: system, Russian, English. An empty stored value means the system
     * language.
     */
    private static final String[] UI_LANGS = {"", "ru", "en"};
    // the pad's clamps for opacity and size
    private static final int[] OPACITY = {10, 100}, SCALE = {60, 160};
    /**
     * Dead-zone values by radio index; a stored value not in this list shows as the first radio.
     */
    private static final float[] DZ = {0f, .1f, .2f, .3f};

    private GearPages() {}

    /** The env step of the picture shape; throws like Os.setenv. */
    interface ShapeEnv {
        /**
         * Called from the picture-shape section's env with the stored aspect.
         */
        void set(GearSettings gs, int aspect) throws ErrnoException;
    }

    /** The menu language, kept in "front" ui_lang: "" system, "ru" or "en". */
    static GearSettings.Section menuLanguage() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                // Read from the front prefs rather than the game prefs.
                String lang = gs.a.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE).getString("ui_lang", "");
                int at = 0;
                // A stored code not in the list leaves the first radio, System, selected.
                for (int i = 0; i < UI_LANGS.length; i++) if (UI_LANGS[i].equals(lang)) at = i;
                gs.heading(root, gs.when(gs.str(R.string.d3_ui_lang), true));
                group = gs.radios(root, new String[]{gs.str(R.string.d3_system),
                        "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English"}, at, true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Written and applied at once, outside the pg and pp editors that save() is given.
                gs.a.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE).edit()
                        .putString("ui_lang", UI_LANGS[GearSettings.picked(group)]).apply();
            }
        };
    }

    /** The game's language (pg "lang"), handed over as DM_LANG; "" follows the system. */
    static GearSettings.Section gameLanguage(final String[] codes, final String[] labels,
            final boolean next) {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                String lang = gs.gamePrefs().getString("lang", "");
                String[] names = new String[labels.length];
                int at = 0;
                for (int i = 0; i < labels.length; i++) {
                    // A null label marks the system entry, which gets the localised System text;
                    // codes and labels are read by the same index.
                    names[i] = labels[i] != null ? labels[i] : gs.str(R.string.d3_system);
                    // A stored code that matches no entry selects the first radio.
                    if (codes[i].equals(lang)) at = i;
                }
                gs.heading(root, gs.when(gs.str(R.string.d3_game_lang), !next));
                group = gs.radios(root, names, at, false);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putString("lang", codes[GearSettings.picked(group)]);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                String lang = gs.gamePrefs().getString("lang", "");
                // An empty code removes DM_LANG, so the game follows the system language.
                if (lang.isEmpty()) Os.unsetenv("DM_LANG");
                else Os.setenv("DM_LANG", lang, true);
            }
        };
    }

    /**
     * The picture shape (pg "aspect": 0 bars, 1 stretch, 2 wide). picked hears each change,
     * apply relays out after Save, env hands the shape over at start.
     */
    static GearSettings.Section pictureShape(final String[] labels, final int def,
            final String note, final Runnable apply, final ShapeEnv env,
            final IntConsumer picked) {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.heading(root, gs.when(gs.str(R.string.d3_aspect), false));
                // The stored index is used as the radio position; def applies only when nothing is
                // stored.
                group = gs.radios(root, labels, gs.gamePrefs().getInt("aspect", def), false);
                gs.note(root, note);
                // only changes: the other sections read the stored shape at build
                group.setOnCheckedChangeListener((r, id) -> picked.accept(GearSettings.picked(r)));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putInt("aspect", GearSettings.picked(group));
            }

            @Override
            public void after(GearSettings gs) {
                // Runs after Save, so the new shape is laid out at once.
                apply.run();
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Uses the stored shape, so only a saved choice reaches the game.
                env.set(gs, gs.gamePrefs().getInt("aspect", def));
            }
        };
    }

    /** Sharpening 0..3 (pg "sharpen"), handed over as DM_SHARPEN. */
    static GearSettings.Section sharpen() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.heading(root, gs.when(gs.str(R.string.d3_sharpen), false));
                group = gs.radios(root, new String[]{gs.str(R.string.d3_off),
                        gs.str(R.string.d3_low), gs.str(R.string.d3_medium),
                        gs.str(R.string.d3_high)}, gs.gamePrefs().getInt("sharpen", 0), true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putInt("sharpen", GearSettings.picked(group));
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Clamped to 0..3 before it is handed over, whatever value is stored.
                int v = Math.max(0, Math.min(3, gs.gamePrefs().getInt("sharpen", 0)));
                Os.setenv("DM_SHARPEN", String.valueOf(v), true);
            }
        };
    }

    /** The present cap (pg "fps_limit"), handed over as DM_PRESENT_MAX_HZ. */
    static GearSettings.Section fpsLimit(final int[] values, final int def) {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                String[] labels = new String[values.length];
                for (int i = 0; i < values.length; i++) labels[i] = String.valueOf(values[i]);
                // The inner lookup gives the fallback position, def's index or else 0, for the
                // outer lookup of the stored limit among values.
                int at = GearSettings.indexOf(values, gs.gamePrefs().getInt("fps_limit", def),
                        GearSettings.indexOf(values, def, 0));
                gs.heading(root, gs.when(gs.str(R.string.d3_fps_limit), false));
                group = gs.radios(root, labels, at, true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Stores the limit value itself, not its radio index.
                pg.putInt("fps_limit", values[GearSettings.picked(group)]);
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // The stored limit, or def when none has been stored.
                Os.setenv("DM_PRESENT_MAX_HZ",
                        String.valueOf(gs.gamePrefs().getInt("fps_limit", def)), true);
            }
        };
    }

    /** Controller rumble (pg "rumble"), handed over as DM_RUMBLE. */
    static GearSettings.Section rumble() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                // Rumble is on when nothing is stored.
                check = gs.check(root, gs.when(gs.str(R.string.d3_rumble), false),
                        gs.gamePrefs().getBoolean("rumble", true));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pg.putBoolean("rumble", check.isChecked());
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // Handed over as "1" or "0".
                Os.setenv("DM_RUMBLE", gs.gamePrefs().getBoolean("rumble", true) ? "1" : "0", true);
            }
        };
    }

    /** The pad's fps line (pp "fps"). */
    static GearSettings.Section fpsCounter() {
        return new GearSettings.Section() {
            CheckBox check;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                // Kept in the pad prefs and on by default.
                check = gs.check(root, gs.when(gs.str(R.string.d3_fps_counter), true),
                        gs.padPrefs().getBoolean("fps", true));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pp.putBoolean("fps", check.isChecked());
            }
        };
    }

    /** Opacity and size of the pad (written live) and the layout editor. */
    static GearSettings.Section padControls() {
        return new GearSettings.Section() {
            @Override
            public void build(final GearSettings gs, LinearLayout root) {
                // Without a pad there are no sliders and no edit button.
                final FrontMenu.Pad pad = gs.host.pad();
                if (pad == null) return;
                String[] keys = pad.sliderKeys();
                int[] defs = pad.sliderDefaults();
                for (int i = 0; i < keys.length; i++) {
                    // The first slider key is opacity (10..100); every later key is size
                    // (60..160).
                    int[] range = i == 0 ? OPACITY : SCALE;
                    // Each slider writes the pad prefs itself and passes reloadPad as its
                    // callback, so this section has no save step.
                    gs.slider(root, gs.padPrefs(),
                            gs.str(i == 0 ? R.string.d3_opacity : R.string.d3_scale),
                            keys[i], range[0], range[1], defs[i], gs::reloadPad);
                }
                gs.button(root, gs.str(R.string.d3_edit)).setOnClickListener(v -> {
                    // The settings dialog closes, and so does an open pause menu, so that the pad
                    // is edited on its own.
                    gs.close();
                    FrontMenu f = gs.host.front();
                    if (f != null && f.isOpen()) f.close();
                    // the settings come back when the edit ends
                    pad.startEdit(gs::show);
                });
                gs.note(root, gs.str(R.string.d3_edit_note));
            }
        };
    }

    /** The stick's anti-dead-zone (pp "move_dz"). */
    static GearSettings.Section deadzone() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                // No dead zone when nothing is stored.
                float dz = gs.padPrefs().getFloat("move_dz", 0f);
                int at = 0;
                // An exact float match is enough, because save() only ever stores values taken
                // from DZ.
                for (int i = 0; i < DZ.length; i++) if (DZ[i] == dz) at = i;
                gs.heading(root, gs.when(gs.str(R.string.d3_deadzone), true));
                group = gs.radios(root, new String[]{gs.str(R.string.d3_dz_none),
                        gs.str(R.string.d3_dz_small), gs.str(R.string.d3_dz_medium),
                        gs.str(R.string.d3_dz_large)}, at, true);
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                pp.putFloat("move_dz", DZ[GearSettings.picked(group)]);
            }
        };
    }

    /** The pad's gear button: normal or faded (pp "gear_mode", "gear_alpha"). */
    static GearSettings.Section gearButton() {
        return new GearSettings.Section() {
            RadioGroup group;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                SharedPreferences pp = gs.padPrefs();
                gs.heading(root, gs.when(gs.str(R.string.d3_gear), true));
                // Only GEAR_FADED selects the second radio; any other stored mode shows as normal.
                group = gs.radios(root, new String[]{gs.str(R.string.d3_gear_normal),
                                gs.str(R.string.d3_gear_faded)},
                        pp.getInt("gear_mode", D3PadView.GEAR_NORMAL) == D3PadView.GEAR_FADED
                                ? 1 : 0, true);
                // Alpha runs 1..100 with a default of 10 and is written as it changes, like the
                // pad sliders.
                gs.slider(root, pp, gs.str(R.string.d3_gear_alpha), "gear_alpha", 1, 100, 10,
                        gs::reloadPad);
                gs.note(root, gs.str(R.string.d3_gear_note));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // Stores the radio index itself as the mode, which build() then compares with
                // GEAR_FADED.
                pp.putInt("gear_mode", GearSettings.picked(group));
            }
        };
    }

    /**
     * The Vulkan driver (pg "driver", "" = system): the fitting packages, a count of hidden
     * ones and the system picker. The driver applies at the next start.
     */
    static GearSettings.Section driver(final VkDrivers d) {
        return new GearSettings.Section() {
            // Package ids in the same order as the radios; position 0 is "", the system driver.
            final List<String> ids = new ArrayList<>();
            LinearLayout box;
            RadioGroup group;

            @Override
            public void build(final GearSettings gs, LinearLayout root) {
                gs.heading(root, gs.when(gs.str(R.string.d3_driver), false));
                box = gs.vbox(root);
                // The first fill starts on the saved choice.
                fill(gs, d.chosen());
                // after an install: reload the list and pick the new package
                d.changed = () -> fill(gs, ids.get(GearSettings.picked(group)));
                // DriverManager receives the picked files, installs them on its own thread and
                // then runs changed on the UI thread.
                gs.button(root, gs.s("gear_driver_add")).setOnClickListener(v ->
                        DriverManager.pick(gs.a, gs.host.driverMultiPick()));
            }

            void fill(GearSettings gs, String want) {
                // The ids from before this fill, used to spot a package that was just added.
                List<String> had = new ArrayList<>(ids);
                List<String> labels = new ArrayList<>();
                ids.clear();
                ids.add("");
                labels.add(gs.str(R.string.d3_driver_system));
                int hidden = 0;
                for (VkDrivers.Pkg p : d.packages()) {
                    // Unfit packages are counted but not offered.
                    if (d.unfit(p) != null) {
                        hidden++;
                        continue;
                    }
                    ids.add(p.id);
                    labels.add(p.name);
                    // After an install, an id that was not there before becomes the pick; with
                    // several new ones the last one listed wins. On the first fill had is empty,
                    // so want stays as it was.
                    if (!had.isEmpty() && !had.contains(p.id)) want = p.id;
                }
                box.removeAllViews();
                String line = d.statusLine();
                if (line != null && !line.isEmpty()) gs.note(box, line);
                group = gs.radios(box, labels.toArray(new String[0]),
                        Math.max(0, ids.indexOf(want)), false);
                if (hidden > 0) gs.note(box, gs.str(R.string.d3_driver_hidden, hidden));
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // group is null only if build never ran; then nothing is written.
                if (group != null) pg.putString("driver", ids.get(GearSettings.picked(group)));
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                // VkDrivers sets the environment from its own state.
                d.env();
            }
        };
    }

    /** Safe mode: shown only when there is a reason; the check box keeps it on. */
    static GearSettings.Section safeMode(final DmActivity a) {
        return new GearSettings.Section() {
            CheckBox keep;

            @Override
            public void build(GearSettings gs, LinearLayout root) {
                SafeMode sm = a.safeMode();
                // The whole section is absent unless safe mode is eligible.
                if (sm == null || !sm.eligible()) return;
                gs.heading(root, gs.s("safe_title"));
                // Three cases: off; on after failed starts, with their count; or on because it was
                // asked for.
                gs.note(root, !sm.active() ? gs.s("safe_off")
                        : sm.fails() > 0 ? gs.s("safe_on_fails", sm.fails())
                        : gs.s("safe_on_asked"));
                String st = a.safeModeStatus();
                if (st != null && !st.isEmpty()) gs.note(root, gs.s("safe_status", st));
                String ev = a.safeModeEvent();
                // Falls back to the last event stored in the front prefs.
                if (ev == null || ev.isEmpty())
                    ev = a.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE).getString("safe_event", "");
                if (!ev.isEmpty()) gs.note(root, gs.s("safe_event", ev));
                keep = gs.check(root, gs.when(gs.s("safe_next"), false), sm.kept());
            }

            @Override
            public void save(GearSettings gs, SharedPreferences.Editor pg,
                    SharedPreferences.Editor pp) {
                // only a change is written: keep(false) also clears the fail count
                if (keep != null && keep.isChecked() != a.safeMode().kept())
                    a.safeMode().keep(keep.isChecked());
            }
        };
    }

    /** The app version and a manual update check. */
    static GearSettings.Section updates(final UpdateNotice u) {
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.heading(root, gs.s("upd_page"));
                gs.note(root, gs.s("upd_version", u.version()));
                // The page shows the version line and a button that starts a manual update check.
                gs.button(root, gs.s("upd_check")).setOnClickListener(v -> u.checkNow());
            }
        };
    }
}
