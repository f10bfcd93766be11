package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The settings dialog: the host's sections built into one scrolling page. Save writes the
 * sections into the game and pad prefs; env() of each section runs only at game start.
 */
final class GearSettings {
    final GearHost host;
    final Activity a;
    private Context ui;
    private AlertDialog dialog;

    /** Cheap: builds nothing, so callers may use only the helpers. */
    GearSettings(GearHost host) {
        this.host = host;
        this.a = host.activity();
    }

    /** One part of the page. Only build is required. */
    interface Section {
        void build(GearSettings gs, LinearLayout root);

        /** On Save: pg edits the game prefs, pp the pad prefs. */
        default void save(GearSettings gs, SharedPreferences.Editor pg,
                SharedPreferences.Editor pp) {}

        /** On the UI thread, after every save has been committed: apply live. */
        default void after(GearSettings gs) {}

        /** At game start, before the library loads. */
        default void env(GearSettings gs) throws ErrnoException {}
    }

    void show() {
        final List<Section> sections = host.gearSections(this);
        LinearLayout root = vbox(null);
        root.setPadding(48, 24, 48, 24);
        for (Section s : sections) s.build(this, root);
        ScrollView sv = new ScrollView(a);
        sv.addView(root);
        dialog = new AlertDialog.Builder(a)
                .setTitle(str(R.string.d3_title))
                .setView(sv)
                .setPositiveButton(str(R.string.d3_save), (d, w) -> save(sections))
                .setNegativeButton(str(R.string.d3_cancel), null)
                .show();
    }

    // commit, not apply: an after() may restart the process (System.exit)
    private void save(List<Section> sections) {
        SharedPreferences.Editor pg = gamePrefs().edit(), pp = padPrefs().edit();
        for (Section s : sections) s.save(this, pg, pp);
        pg.commit();
        pp.commit();
        for (Section s : sections) s.after(this);
        reloadPad();
    }

    void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Runs every section's env in list order; the order matters. */
    static void applyEnv(GearHost host) {
        GearSettings gs = new GearSettings(host);
        for (Section s : host.gearSections(gs)) {
            try {
                s.env(gs);
            } catch (ErrnoException e) {
                host.crumb("gear env: " + e);
            }
        }
    }

    /** A button that opens inner in its own dialog, which saves on its own Save. */
    static Section page(final String title, final Section inner) {
        return new Section() {
            @Override
            public void build(GearSettings gs, LinearLayout root) {
                gs.button(root, title).setOnClickListener(v -> {
                    LinearLayout box = gs.vbox(null);
                    box.setPadding(48, 24, 48, 24);
                    inner.build(gs, box);
                    ScrollView sv = new ScrollView(gs.a);
                    sv.addView(box);
                    new AlertDialog.Builder(gs.a)
                            .setTitle(title)
                            .setView(sv)
                            .setPositiveButton(gs.str(R.string.d3_save),
                                    (d, w) -> gs.save(Collections.singletonList(inner)))
                            .setNegativeButton(gs.str(R.string.d3_cancel), null)
                            .show();
                });
            }

            @Override
            public void env(GearSettings gs) throws ErrnoException {
                inner.env(gs);
            }
        };
    }

    /** The index of the checked button, never negative. */
    static int picked(RadioGroup g) {
        return Math.max(0, g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId())));
    }

    static int indexOf(int[] values, int v, int fallback) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return fallback;
    }

    // ---- texts ---------------------------------------------------------------------

    /** A string in the chosen UI language; no formatting without args. */
    String str(int id, Object... args) {
        if (ui == null) ui = a instanceof DmActivity ? ((DmActivity) a).d3Ui() : a;
        return args.length == 0 ? ui.getString(id) : ui.getString(id, args);
    }

    String s(String key, Object... args) {
        return GearText.s(a, key, args);
    }

    /** The label tagged with when it takes effect: now = after Save, else next start. */
    String when(String label, boolean now) {
        return label + str(now ? R.string.d3_when_now : R.string.d3_when_next);
    }

    String whenKey(String key, boolean now) {
        return when(s(key), now);
    }

    // ---- prefs and pad -------------------------------------------------------------

    SharedPreferences gamePrefs() {
        return host.gamePrefs();
    }

    /** The pad's prefs; before the pad exists, the default pad prefs. */
    SharedPreferences padPrefs() {
        FrontMenu.Pad pad = host.pad();
        return a.getSharedPreferences(pad != null ? pad.prefsName() : PadEditor.PREFS,
                Context.MODE_PRIVATE);
    }

    void reloadPad() {
        FrontMenu.Pad pad = host.pad();
        if (pad != null) pad.reloadSettings();
    }

    // ---- widgets -------------------------------------------------------------------

    private static <V extends View> V add(LinearLayout root, V v) {
        root.addView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return v;
    }

    LinearLayout vbox(LinearLayout parent) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        return parent != null ? add(parent, box) : box;
    }

    TextView heading(LinearLayout root, String text) {
        TextView t = text(root, text);
        t.setPadding(0, 24, 0, 4);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return t;
    }

    void note(LinearLayout root, String text) {
        TextView t = text(root, text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setAlpha(0.7f);
    }

    TextView text(LinearLayout root, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        return add(root, t);
    }

    CheckBox check(LinearLayout root, String label, boolean checked) {
        CheckBox c = new CheckBox(a);
        c.setText(label);
        c.setChecked(checked);
        return add(root, c);
    }

    Button button(LinearLayout root, String label) {
        Button b = new Button(a);
        b.setText(label);
        return add(root, b);
    }

    /**
     * One RadioButton per label, with consecutive ids; the tag holds the first id. row lays
     * them out side by side. checked is clamped into range.
     */
    RadioGroup radios(LinearLayout root, String[] labels, int checked, boolean row) {
        RadioGroup g = new RadioGroup(a);
        g.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int first = View.NO_ID;
        for (String label : labels) {
            RadioButton b = new RadioButton(a);
            b.setId(View.generateViewId());
            if (first == View.NO_ID) first = b.getId();
            b.setText(label);
            g.addView(b);
        }
        g.setTag(first);
        if (labels.length > 0)
            g.check(g.getChildAt(Math.max(0, Math.min(checked, labels.length - 1))).getId());
        return add(root, g);
    }

    /** A labelled SeekBar that writes key to prefs at once and then runs changed. */
    void slider(LinearLayout root, final SharedPreferences prefs, final String label,
            final String key, final int min, int max, int def, final Runnable changed) {
        final TextView t = text(root, "");
        SeekBar bar = add(root, new SeekBar(a));
        int v = Math.max(min, Math.min(max, prefs.getInt(key, def)));
        t.setText(str(R.string.d3_label_fmt, label, v));
        bar.setMax(max - min);
        bar.setProgress(v - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean user) {
                if (!user) return;
                int nv = min + progress;
                t.setText(str(R.string.d3_label_fmt, label, nv));
                prefs.edit().putInt(key, nv).apply();
                if (changed != null) changed.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {}

            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
    }
}
