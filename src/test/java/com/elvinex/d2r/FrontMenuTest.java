package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;

/** The pause menu from a started game, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class FrontMenuTest {
    @Test public void gearOpensResumeCloses() throws Exception {
        DmActivity a = Game.start().get();
        gear(a);
        assertTrue(a.frontMenu().isOpen());
        assertTrue(Game.texts(a).contains("Resume"));
        assertTrue(Game.log(a).contains("nativeHold true"));
        row(a, "Resume");
        assertFalse(a.frontMenu().isOpen());
        assertTrue(Game.log(a).contains("nativeHold false"));
        assertEquals(View.VISIBLE, pad(a).getVisibility());
    }

    @Test public void backOpensAndCloses() throws Exception {
        DmActivity a = Game.start().get();
        a.onBackPressed();
        assertTrue(a.frontMenu().isOpen());
        assertTrue(Game.log(a).contains("nativeHold true"));
        a.onBackPressed();
        assertFalse(a.frontMenu().isOpen());
        assertTrue(Game.log(a).contains("nativeHold false"));
        assertFalse(a.isFinishing());
    }

    /** In the touch UI mode Back is the pad's B; the gear still opens the menu and Back closes it. */
    @Test public void backIsPadBInTouchUi() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("front", 0).edit().putInt("dos2_ui_mode", 2).commit();
        DmActivity a = Game.start().get();
        Game.idle(400);
        a.onBackPressed();
        assertFalse(a.frontMenu().isOpen());
        assertTrue(Game.log(a).contains("nativeDos2Back\nnativePadKey 32000 111 down"));
        Game.idle(200);
        assertTrue(Game.log(a).contains("nativePadKey 32000 111 up"));
        // A Back key (not a controller's) does the same on its up.
        Game.idle(400);
        int mark = Game.log(a).length();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Game.idle(200);
        // Crumbs of other threads may come between the two keys.
        assertEquals("nativePadKey 32000 111 down\nnativePadKey 32000 111 up\n",
                Game.log(a).substring(mark).replaceAll("(?m)^(?!nativePadKey).*\n", ""));
        gear(a);
        assertTrue(a.frontMenu().isOpen());
        Game.idle(400);
        mark = Game.log(a).length();
        a.onBackPressed();
        assertFalse(a.frontMenu().isOpen());
        assertFalse(Game.log(a).substring(mark).contains("nativePadKey"));
        assertTrue(Game.log(a).substring(mark).contains("nativeHold false"));
    }

    /** The mode row switches the game, the pref and its label, both ways. */
    @Test public void modeRowSwitches() throws Exception {
        DmActivity a = Game.start().get();
        gear(a);
        row(a, "Mode: docked");
        assertTrue(Game.log(a).contains("nativeSetOpmode 0"));
        assertTrue(a.getSharedPreferences("doom_graphics", 0).getBoolean("handheld", false));
        row(a, "Mode: handheld");
        assertTrue(Game.log(a).contains("nativeSetOpmode 1"));
        assertFalse(a.getSharedPreferences("doom_graphics", 0).getBoolean("handheld", true));
        assertTrue(Game.texts(a).contains("Mode: docked"));
        assertTrue(a.frontMenu().isOpen());
    }

    /** Edit controls: the editor's Save brings the menu back; Back cancels an edit the same way.
     * The game stays held throughout. */
    @Test public void editControlsComesBack() throws Exception {
        DmActivity a = Game.start().get();
        gear(a);
        D3PadView p = pad(a);
        row(a, "Edit controls…");
        assertFalse(a.frontMenu().isOpen());
        assertTrue(p.editing());
        assertEquals(View.VISIBLE, p.getVisibility());
        // The editor's action row: nine buttons at 30 % of the height, Save last (PadEditor.button).
        float w = p.getWidth(), h = p.getHeight(), dp = a.getResources().getDisplayMetrics().density;
        float gap = .02f * h, bw = Math.min(.17f * h, (w - 32 * dp - 8 * gap) / 9);
        tap(a, p, (w - 9 * bw - 8 * gap) / 2 + 8 * (bw + gap) + bw / 2, .3f * h + .0425f * h);
        assertFalse(p.editing());
        assertTrue(a.frontMenu().isOpen());
        assertEquals(View.INVISIBLE, p.getVisibility());
        row(a, "Edit controls…");
        a.onBackPressed();
        assertFalse(p.editing());
        assertTrue(a.frontMenu().isOpen());
        assertFalse(Game.log(a).contains("nativeHold false"));
    }

    /** Hide controls leaves only the gear; Show brings the pad back. */
    @Test public void hideAndShowControls() throws Exception {
        DmActivity a = Game.start().get();
        D3PadView p = pad(a);
        gear(a);
        row(a, "Hide controls");
        assertFalse(a.getSharedPreferences("doom_controls", 0).getBoolean("shown", true));
        row(a, "Resume");
        int mark = Game.log(a).length();
        tap(a, p, .62f * p.getWidth(), .09f * p.getHeight()); // "+"
        assertFalse(Game.log(a).substring(mark).contains("nativePadKey"));
        gear(a);
        assertTrue(a.frontMenu().isOpen());
        row(a, "Show controls");
        row(a, "Resume");
        tap(a, p, .62f * p.getWidth(), .09f * p.getHeight());
        assertTrue(Game.log(a).substring(mark).contains("nativePadKey 32000 61 down"));
    }

    /** A controller's D-pad and A pick a row, B closes; no key reaches the game while open. */
    @Test public void controllerPicksRows() throws Exception {
        DmActivity a = Game.start().get();
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD).build();
        gear(a);
        List<String> t = Game.texts(a);
        int down = t.indexOf("Mode: docked") - t.indexOf("Resume");
        // One past the mode row (Quit follows it) and back.
        for (int i = 0; i <= down; i++) press(a, pad, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, pad, KeyEvent.KEYCODE_DPAD_UP);
        press(a, pad, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Game.log(a).contains("nativeSetOpmode 0"));
        assertTrue(a.frontMenu().isOpen());
        press(a, pad, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(a.frontMenu().isOpen());
        assertFalse(Game.log(a).contains("nativePadKey"));
        press(a, pad, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Game.log(a).contains("nativePadKey 7 96 down"));
    }

    /** A controller button's down and up. */
    private static void press(DmActivity a, InputDevice pad, int code) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent e = new KeyEvent(now, now, action, code, 0, 0, pad.getId(), 0, 0, pad.getSources());
            Shadows.shadowOf(e).setDevice(pad);
            a.dispatchKeyEvent(e);
        }
    }

    /** The gear button sits at the top centre of the pad (D3PadView.buildGamepad). */
    private static void gear(DmActivity a) {
        D3PadView p = pad(a);
        tap(a, p, .5f * p.getWidth(), .09f * p.getHeight());
    }

    /** A finger down and up at (x, y) of view v, through the activity's window. */
    private static void tap(DmActivity a, View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        a.dispatchTouchEvent(e);
        e.setAction(MotionEvent.ACTION_UP);
        a.dispatchTouchEvent(e);
        e.recycle();
        Game.idle(50);
    }

    /** Clicks the shown menu row with this label. */
    private static void row(DmActivity a, String label) {
        TextView v = find(a.getWindow().getDecorView(), label);
        assertTrue("no row " + label + " in " + Game.texts(a), v != null);
        v.performClick();
        Game.idle(50);
    }

    private static TextView find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    private static D3PadView pad(DmActivity a) {
        return findPad(a.getWindow().getDecorView());
    }

    private static D3PadView findPad(View v) {
        if (v instanceof D3PadView) return (D3PadView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                D3PadView p = findPad(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }
}
