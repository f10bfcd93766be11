/*
 * Builds and runs a pause panel laid over the game frame. open() builds a fresh list of rows from
 * what the Host offers, hides the on-screen pad, asks the host to hold the game and attaches a
 * dimmed scrim holding a scrolling panel. Rows are chosen by touch, or by the key and motion
 * events the activity passes to key() and motion(), which move a highlighted selection and click
 * it. The held flag pairs one hold(true) with one hold(false), even when the panel is taken away
 * for a pad edit and brought back through reshow(). Every dialog opened from a row restores
 * immersive mode when it is dismissed.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The pause menu: a panel over the game frame that holds the game while it is shown. */
final class FrontMenu {

    /** What the menu needs from the activity. */
    interface Host {
        /** False until the game has started; the menu does not open before. */
        boolean ready();
        /**
         * Called after close, after the panel returns from an edit, and whenever a menu dialog is
         * dismissed.
         */
        void immersive();
        /**
         * Gets true when the panel first shows and false when it closes; the held field keeps the
         * two calls paired.
         */
        void hold(boolean pause);
        void gameSettings();
        /** Extra rows, already localised; null = none. */
        String[] portRows();
        /**
         * Gets the index into the array from portRows() of the row that was clicked.
         */
        void portRow(int row);
        /** null hides the "Saves" row. */
        Saves saves();
        /**
         * Called only after the quit dialog is confirmed.
         */
        void quit();
        String gameName();
        /** 1 = a docked/handheld row. */
        int modeKind();
        boolean updates();
        void checkUpdates();
        boolean docked();
        /** False = the switch failed and nothing changed. */
        boolean setDocked(boolean docked);
        void crumb(String line);
    }

    /** How views find the menu. */
    interface Owner {
        FrontMenu frontMenu();
    }

    /** The on-screen pad. */
    interface Pad {
        void reloadSettings();
        void releaseAll();
        View view();
        String prefsName();
        String[] sliderKeys();
        int[] sliderDefaults();
        String[] presets();
        void startEdit(Runnable onDone);
        boolean editing();
        void endEdit(boolean save);
        void resetLayout();
    }

    /** Save copying to and from the public folder. A leading "!" in a message marks an error. */
    interface Saves {
        String where();
        /** Blocking; runs off the UI thread. */
        String exportNow();
        String importAtNextStart();
    }

    private final Activity activity;
    private final Host host;
    private final Pad pad;
    private final FrameLayout frame;
    private final float dp;
    /**
     * The selectable rows in display order, so sel and the index each click listener captured
     * point into it; the title is not in this list and can never be selected.
     */
    private final List<TextView> rows = new ArrayList<>();
    /** Key codes that went down while the menu was open. */
    private final Set<Integer> down = new HashSet<>();
    /**
     * Null until the first open and rebuilt on each open; isOpen() checks whether it is still
     * attached to the frame.
     */
    private FrameLayout scrim;
    private ScrollView scroll;
    private LinearLayout list;
    /**
     * Index into rows of the highlighted row; it survives an edit, so reshow() can highlight the
     * same row again.
     */
    private int sel;
    /**
     * The last stick direction seen (-1, 0 or 1), so that holding the stick moves the selection
     * only once.
     */
    private int stickDir;
    /**
     * True between this menu's hold(true) and hold(false); close() uses it so it never releases a
     * hold it did not take.
     */
    private boolean held;

    FrontMenu(Activity activity, Host host, Pad pad, FrameLayout frame) {
        this.activity = activity;
        this.host = host;
        this.pad = pad;
        this.frame = frame;
        dp = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * edit() detaches the scrim but keeps it, so this is false during an edit even though scrim is
     * not null.
     */
    boolean isOpen() { return scrim != null && scrim.getParent() != null; }

    void open() {
        // Does nothing if the menu is already open, if the game has not started, or while the pad
        // is being edited.
        if (isOpen() || !host.ready() || pad.editing()) return;
        // Lets go of any pad input before the pad is hidden under the panel.
        pad.releaseAll();
        build();
        show();
        // Every open starts on the first row, Resume.
        sel = 0;
        select(0);
        host.crumb("pause menu open");
    }

    /** Puts the panel over the pad and holds the game. */
    private void show() {
        pad.view().setVisibility(View.INVISIBLE);
        // Only the first show after a close takes the hold; reshow() after an edit finds held
        // still true and skips it.
        if (!held) { host.hold(true); held = true; }
        // Downs from before this point are forgotten, so key() passes their ups on to the game.
        down.clear();
        frame.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void close() {
        if (scrim != null) frame.removeView(scrim);
        down.clear();
        pad.view().setVisibility(View.VISIBLE);
        // Releases the hold only if this menu took it.
        if (held) { host.hold(false); held = false; }
        host.immersive();
        host.crumb("pause menu closed");
    }

    /** Back cancels an edit, else toggles the menu. */
    void back() {
        // While the pad is edited, back ends the edit without saving instead of touching the menu.
        if (pad.editing()) pad.endEdit(false);
        else if (isOpen()) close();
        else open();
    }

    private void build() {
        // Rows are rebuilt on every open, so the labels and the optional rows follow the host's
        // current state.
        rows.clear();
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad8 = (int) (8 * dp);
        list.setPadding(0, pad8, 0, pad8);
        // The title is added straight to the list, not through add(), so it has no click action
        // and is skipped by selection.
        TextView title = text(host.gameName());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(20);
        list.addView(title);

        add(t("Продолжить", "Resume"), v -> close());
        add(t("Настройки…", "Settings…"), v -> host.gameSettings());
        add(t("Редактировать управление…", "Edit controls…"), v -> edit());
        add(t("Сбросить управление", "Reset controls"), v -> confirmReset());
        // Flips the pad prefs flag "shown" (default true), reloads the pad, and relabels this row
        // in place.
        add(controlsLabel(), v -> {
            SharedPreferences p = padPrefs();
            p.edit().putBoolean("shown", !p.getBoolean("shown", true)).apply();
            pad.reloadSettings();
            ((TextView) v).setText(controlsLabel());
        });
        Saves saves = host.saves();
        if (saves != null) add(t("Сохранения…", "Saves…"), v -> savesDialog(saves));
        // The docked/handheld row exists only for mode kind 1; its label changes only when
        // setDocked reports that the switch worked.
        if (host.modeKind() == 1) add(modeLabel(), v -> {
            if (host.setDocked(!host.docked())) ((TextView) v).setText(modeLabel());
        });
        String[] port = host.portRows();
        if (port != null) for (int i = 0; i < port.length; i++) {
            // A copy of i for each pass, so each lambda keeps its own row index.
            int row = i;
            add(port[i], v -> host.portRow(row));
        }
        if (host.updates()) add(t("Проверить обновления", "Check for updates"), v -> host.checkUpdates());
        add(t("Выйти", "Quit"), v -> confirmQuit());

        scroll = new ScrollView(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD0202833);
        bg.setStroke((int) (2 * dp), 0xFF7FE3F0);
        bg.setCornerRadius(12 * dp);
        scroll.setBackground(bg);
        scroll.addView(list);
        int fw = frame.getWidth();
        // At most 80% of the frame width and at most 360dp; before the frame has a width only the
        // 360dp bound applies. E.g. a 1000px frame at density 2 gives min(800, 720) = 720px.
        int w = (int) Math.min(fw > 0 ? fw * 0.8f : Float.MAX_VALUE, 360 * dp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        lp.topMargin = lp.bottomMargin = pad8;
        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(0x80000000);
        scrim.setClickable(true);  // swallows touches outside the panel
        scrim.addView(scroll, lp);
    }

    private TextView text(String s) {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setTextColor(0xFFFFFFFF);
        v.setTextSize(18);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setMinHeight((int) (48 * dp));
        v.setPadding((int) (20 * dp), 0, (int) (20 * dp), 0);
        return v;
    }

    private void add(String label, View.OnClickListener action) {
        TextView v = text(label);
        int index = rows.size();
        // A click, by touch or by performClick() from key(), highlights the row, logs its label,
        // and then runs the action.
        v.setOnClickListener(x -> {
            select(index);
            host.crumb("pause menu: " + label);
            action.onClick(x);
        });
        rows.add(v);
        list.addView(v);
    }

    private void select(int i) {
        sel = i;
        // Only row i gets the highlight colour; every other row is set back to transparent.
        for (int k = 0; k < rows.size(); k++) rows.get(k).setBackgroundColor(k == i ? 0xFF1FB6C9 : 0);
        Rect r = new Rect();
        rows.get(i).getHitRect(r);
        // Scrolls the panel so the selected row is in view.
        scroll.requestChildRectangleOnScreen(list, r, false);
    }

    private void move(int d) {
        // Clamps to the first and last row with no wrap: from row 0, d = -1 stays on row 0.
        select(Math.max(0, Math.min(rows.size() - 1, sel + d)));
    }

    /** The panel goes away while the pad is edited; the game stays held, and the menu comes back. */
    private void edit() {
        // The scrim is detached but kept, and held stays true, so the game stays held while the
        // pad is edited.
        frame.removeView(scrim);
        pad.view().setVisibility(View.VISIBLE);
        // reshow() is handed over as the callback for the end of the edit.
        pad.startEdit(this::reshow);
    }

    private void reshow() {
        // Does nothing if the menu was opened again in the meantime.
        if (isOpen()) return;
        show();
        // sel still points at the Edit controls row, because the click that started the edit
        // selected it.
        select(sel);
        host.immersive();
    }

    private SharedPreferences padPrefs() {
        return activity.getSharedPreferences(pad.prefsName(), Context.MODE_PRIVATE);
    }

    private String controlsLabel() {
        // The pad counts as shown when the flag has never been stored.
        return padPrefs().getBoolean("shown", true)
                ? t("Скрыть управление", "Hide controls") : t("Показать управление", "Show controls");
    }

    private String modeLabel() {
        return host.docked() ? t("Режим: стационарный", "Mode: docked") : t("Режим: портативный", "Mode: handheld");
    }

    private void confirmReset() {
        dialog(new AlertDialog.Builder(activity)
                .setTitle(t("Сбросить управление?", "Reset controls?"))
                .setMessage(t("Кнопки вернутся на места по умолчанию.", "The controls go back to their default places."))
                .setPositiveButton(t("Сбросить", "Reset"), (d, w) -> {
                    pad.resetLayout();
                    toast(t("Управление сброшено", "Controls reset"));
                })
                .setNegativeButton(t("Отмена", "Cancel"), null));
    }

    private void confirmQuit() {
        dialog(new AlertDialog.Builder(activity)
                .setTitle(t("Выйти из игры?", "Quit the game?"))
                .setMessage(t("Несохранённый прогресс пропадёт.", "Unsaved progress will be lost."))
                .setPositiveButton(t("Выйти", "Quit"), (d, w) -> host.quit())
                .setNegativeButton(t("Отмена", "Cancel"), null));
    }

    /** Export copies at once on a thread; import is marked for the next start. */
    private void savesDialog(Saves saves) {
        dialog(new AlertDialog.Builder(activity)
                .setTitle(t("Сохранения", "Saves"))
                .setMessage(saves.where())
                .setPositiveButton(t("Экспорт", "Export"), (d, w) -> {
                    toast(t("Экспорт…", "Exporting…"));
                    new Thread(() -> {
                        String m = saves.exportNow();
                        activity.runOnUiThread(() -> toast(m));
                    }, "dm-saves").start();
                })
                .setNeutralButton(t("Импорт", "Import"), (d, w) -> toast(saves.importAtNextStart()))
                .setNegativeButton(t("Отмена", "Cancel"), null));
    }

    private void dialog(AlertDialog.Builder b) {
        AlertDialog d = b.create();
        // Set before show(), so every way of closing the dialog hides the bars again.
        d.setOnDismissListener(x -> host.immersive());
        d.show();
    }

    /** A leading "!" (error) is dropped. */
    private void toast(String m) {
        // The error mark is removed, so errors and plain messages show in the same way.
        Toast.makeText(activity, m.startsWith("!") ? m.substring(1) : m, Toast.LENGTH_LONG).show();
    }

    private String t(String ru, String en) { return Ui.t(activity, ru, en); }

    /**
     * Only while open: every key but volume is consumed. Rows act on the up, so no stray
     * release reaches the game; an up whose down came before the menu opened goes on.
     */
    boolean key(KeyEvent e) {
        // While closed, every key goes to the game.
        if (!isOpen()) return false;
        int k = e.getKeyCode();
        // Volume keys always pass through, even while the menu is open.
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // Each down is recorded, so that only its matching up acts; up and down on the d-pad
            // move the selection at once on the down.
            down.add(k);
            if (k == KeyEvent.KEYCODE_DPAD_UP) move(-1);
            else if (k == KeyEvent.KEYCODE_DPAD_DOWN) move(1);
        } else if (e.getAction() == KeyEvent.ACTION_UP) {
            // An up whose down was not seen here is not consumed, so the game gets the release of
            // a key that was pressed before the menu opened.
            if (!down.remove(k)) return false;
            switch (k) {
                case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    // The confirm keys click the selected row just as a touch would.
                    rows.get(sel).performClick();
                    break;
                // The back-type keys and Start close the menu on release.
                case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    close();
                    break;
            }
        }
        // Every other down and up is consumed as well, so the held game sees none of them.
        return true;
    }

    /** Stick or hat up/down moves the selection once per push. */
    boolean motion(MotionEvent e) {
        // Only motion from a joystick source, and only while open, is handled.
        if (!isOpen() || (e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
        // The hat axis wins; the stick's Y axis is read only when the hat is centred.
        float y = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (y == 0) y = e.getAxisValue(MotionEvent.AXIS_Y);
        // Past half way counts as a push: y = 0.7 gives 1 (down), y = -0.6 gives -1, and y = 0.3
        // gives 0.
        int dir = y > 0.5f ? 1 : y < -0.5f ? -1 : 0;
        // Moves only when the direction becomes a new non-zero one, so a held push moves once;
        // going back to 0 makes the next push count again.
        if (dir != 0 && dir != stickDir) move(dir);
        stickDir = dir;
        return true;
    }
}
