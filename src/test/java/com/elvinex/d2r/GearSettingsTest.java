/*
 * Drives the settings dialog of a started game under Robolectric. settings opens the pause menu
 * and clicks its Settings row, after and next find a control by the label in front of it, and drag
 * moves a SeekBar by touch. field reads a private field of the pad by reflection. The tests check
 * that Save writes the game prefs and applies the 3D resolution at once, that environment
 * variables change only at the next start, and that the menu language, picked or taken from the
 * locale, reaches both the dialog and the pad.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.system.Os;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings dialog: opened from a started game, edited, saved, applied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class GearSettingsTest {

    /** The latest dialog's view that follows the TextView whose text starts with label. */
    static View after(String label) {
        // Searches the latest dialog's whole view tree; if nothing is found the test fails with
        // the label in the message.
        View v = next(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("no view after " + label, v);
        return v;
    }

    /**
     * Walks depth-first in child order. A CheckBox is itself the TextView that holds its label, so
     * it is returned directly. For any other label the next sibling is the control, which is null
     * when the label is the last child.
     */
    static View next(View v, String label) {
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && ((TextView) c).getText().toString().startsWith(label))
                return c instanceof CheckBox ? c : g.getChildAt(i + 1);
            View r = next(c, label);
            if (r != null) return r;
        }
        return null;
    }

    /** Opens the pause menu and taps its Settings row. */
    static AlertDialog settings(DmActivity a) {
        // The menu is closed first if it is open, so each call starts from a freshly opened menu.
        if (a.frontMenu().isOpen()) a.frontMenu().close();
        a.frontMenu().open();
        Game.idle(100);
        // The row is matched by its text in the current menu language through Ui.t, and each view
        // with that text is clicked.
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && Ui.t(a, "Настройки…", "Settings…")
                    .equals(((TextView) v).getText().toString()))
                v.performClick();
        Game.idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A pre-order list of v and every view below it.
     */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void saveKeepsPrefsAndTheNextStartHandsThemOver() {
        // The controller is kept so the first activity can be paused, stopped and destroyed before
        // the second start.
        ActivityController<DmActivity> c = Game.start();
        DmActivity a = c.get();
        assertTrue(a.ready());
        assertEquals("0", Os.getenv("DM_SHARPEN"));
        AlertDialog d = settings(a);
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals("Settings", Shadows.shadowOf(d).getTitle().toString());

        RadioGroup sharpen = (RadioGroup) after("Sharpening");
        // Sharpening index 3 should be saved as 3.
        sharpen.getChildAt(3).performClick();
        CheckBox rumble = (CheckBox) after("Vibration");
        assertTrue(rumble.isChecked());
        // Vibration starts on, so one click turns it off.
        rumble.performClick();
        SeekBar alpha = (SeekBar) after("Faded button visibility");
        drag(alpha);
        // the slider writes at once
        SharedPreferences pp = a.getSharedPreferences(PadEditor.PREFS, 0);
        assertEquals(100, pp.getInt("gear_alpha", 0));

        // Save applies the live parts at once; the rest reaches the environment only at a start.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);
        // the live parts: the 3D resolution applied now
        assertTrue(Game.log(a).contains("(gear), live"));
        SharedPreferences pg = a.gamePrefs();
        assertEquals(3, pg.getInt("sharpen", -1));
        assertFalse(pg.getBoolean("rumble", true));
        // not handed over before the next start
        assertEquals("0", Os.getenv("DM_SHARPEN"));

        // The second activity starts after the first is gone and reads the saved prefs, so
        // DM_SHARPEN becomes "3" and DM_RUMBLE becomes "0".
        c.pause().stop().destroy();
        DmActivity b = Game.start().get();
        assertTrue(b.ready());
        assertEquals("3", Os.getenv("DM_SHARPEN"));
        assertEquals("0", Os.getenv("DM_RUMBLE"));
    }

    /** A finger dragged from the middle of the bar past its right end. */
    static void drag(SeekBar bar) {
        // The drag ends 50 px past the bar's right edge, so the slider lands on its maximum, 100;
        // the events are 50 ms apart.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f, end = bar.getWidth() + 50;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void russianPickedTurnsTheDialogAndThePadRussian() throws Exception {
        DmActivity a = Game.start().get();
        AlertDialog d = settings(a);
        ((RadioGroup) after("Menu language")).getChildAt(1).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);
        assertEquals("ru", a.getSharedPreferences(Ui.PREFS, 0).getString("ui_lang", ""));
        assertEquals("МЕНЮ", field(a.pad(), "menuLabel"));
        d = settings(a);
        assertEquals("Настройки", Shadows.shadowOf(d).getTitle().toString());
        assertEquals("Сохранить", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    @Config(qualifiers = "ru-w800dp-h360dp-land-xhdpi")
    public void systemLanguageFollowsTheLocale() throws Exception {
        DmActivity a = Game.start().get();
        assertEquals("МЕНЮ", field(a.pad(), "menuLabel"));
        AlertDialog d = settings(a);
        assertEquals("Настройки", Shadows.shadowOf(d).getTitle().toString());
        // the key-based texts follow it too
        List<String> texts = new ArrayList<>();
        Game.collect(d.getWindow().getDecorView(), texts);
        assertTrue(texts.contains("Проверить обновления"));
    }
}
