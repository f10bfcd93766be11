/*
 * Drives the on-screen pad of a launched game with synthetic touches and checks what reaches the
 * game by reading the log lines that start with nativePadKey or nativePadAxes. start sets the
 * activity, the pad and its size, and places the A button from that size. tap and drag send a
 * down, move and up at one instant and then idle 300 ms. only filters the log from a mark, so a
 * test can ignore earlier output. Besides the pad, the tests cover the layout editor's save,
 * cancel, rename and add, the TL2 touch layout and dead zones, and PadEditor's parsing and
 * placement of items.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvinex.d2r.host.SurfaceShadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The on-screen pad, its layout editor and the TL2 touch layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class PadTest {
    /**
     * The log text one tap on A produces: a down and an up line for key 66.
     */
    private static final String A_TAP = "nativePadKey 32000 66 down\nnativePadKey 32000 66 up\n";
    private DmActivity a;
    private D3PadView pad;
    private float w, h, ax, ay; // the pad's size; A of the gamepad's abxy group

    @Test
    public void padSendsKeysAndAxesAndDrawsOnItsSurface() {
        start(false);
        tap(ax, ay);
        // The stick's range is 128 px, so a 100 px drag gives 100 / 128 = 0.78 on the first axis.
        drag(.125f * w, .52f * h, 100, 0); // the left stick, 100 of its 128 px
        assertEquals(A_TAP, only("nativePadKey", 0));
        assertTrue(only("nativePadAxes", 0).contains("nativePadAxes 32000 0.78 0.00 0.00 0.00"));
        // The surface must sit in the pad's frame below the pad, that is at a lower child index,
        // so it draws underneath.
        PadSurface s = (PadSurface) find(Game.content(a), PadSurface.class::isInstance);
        ViewGroup frame = (ViewGroup) pad.getParent();
        assertTrue(frame.indexOfChild(s) >= 0 && frame.indexOfChild(s) < frame.indexOfChild(pad));
        Game.until(() -> posted(s) != null); // the draw thread posts
        // With its own surface the pad itself draws nothing on the window.
        assertTrue(pad.willNotDraw() && posted(s) != null);
    }

    @Test
    public void padDrawsOnTheWindowWithDmPadHwui() {
        // In hwui mode there is no PadSurface and the pad draws itself. The first text it draws
        // starts with "60 fps", and it also draws "A".
        start(true);
        assertNull(find(Game.content(a), PadSurface.class::isInstance));
        assertFalse(pad.drawsOnSurface() || pad.willNotDraw());
        Game.idle(1000);
        List<String> drawn = drawnTexts();
        assertTrue(drawn.toString(), drawn.get(0).startsWith("60 fps") && drawn.contains("A"));
    }

    @Test
    public void editorKeepsASavedMoveAndCancelRevertsTheNext() {
        start(false);
        editControls();
        // A is moved by (-300, 150) and saved; after the reload, a second move of 200 px up is
        // cancelled.
        drag(ax, ay, -300, 150);
        editorButton(8); // Save
        menuRow("Resume");
        pad.reloadSettings();
        editControls();
        drag(ax - 300, ay + 150, 0, -200);
        editorButton(7); // Cancel
        menuRow("Resume");
        // The mark skips the log lines from the editor's touches.
        int mark = Game.log(a).length();
        tap(ax, ay);
        // Only one A tap is logged, so A answers at its saved place and not at its first one.
        tap(ax - 300, ay + 150);
        assertEquals(A_TAP, only("nativePadKey", mark));
    }

    @Test
    public void editorKeepsARenamedLabelAndAddBringsBackAHiddenButton() {
        // hwui mode lets drawnTexts read the labels.
        start(true);
        assertFalse(drawnTexts().contains("L3"));
        editControls();
        tap(ax, ay); // picks A
        editorButton(5); // Rename
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class::isInstance)).setText("Go");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        editorButton(4); // Add
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // L3, hidden by default
        editorButton(8);
        menuRow("Resume");
        pad.reloadSettings();
        List<String> drawn = drawnTexts();
        assertTrue(drawn.toString(), drawn.contains("Go") && !drawn.contains("A") && drawn.contains("L3"));
        // The added L3 sits at (.3w, .55h) and sends key 106, the same code the left stick's click
        // sends in padRules.
        tap(.3f * w, .55f * h);
        assertEquals("nativePadKey 32000 106 down\nnativePadKey 32000 106 up\n", only("nativePadKey", 0));
    }

    @Test
    public void tl2LayoutPickedInTheSettingsSendsKeysAndAxes() {
        start(false);
        // The gear sits at the top centre of the pad.
        tap(.5f * w, .09f * h); // the gear
        menuRow("Settings\u2026");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The layout choice takes effect even though the dialog is then closed with its negative
        // button.
        byText(d.getWindow().getDecorView(), a.d3Ui().getString(R.string.tl2_layout_touch)).performClick();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        menuRow("Resume");
        tap(w - 148, h - 168); // A, 74 and 84 dp in from the bottom right corner
        // 200 px is 100 dp at 2 px a dp, well past the stick's 60 dp, so the first axis is 1.00.
        drag(300, 500, 200, 0); // the move stick, past its 60 dp
        assertEquals(A_TAP, only("nativePadKey", 0));
        assertTrue(only("nativePadAxes", 0).contains("nativePadAxes 32000 1.00 0.00 0.00 0.00"));
    }

    @Test
    public void padRules() {
        start(false);
        tap(.125f * w, .52f * h); // a short tap on the left stick's knob clicks it
        prefs().putFloat("move_dz", .3f).commit();
        pad.reloadSettings();
        // With a 0.3 dead zone, 0.78 becomes 0.3 + 0.7 × 0.78 = 0.846, which is logged as 0.85.
        drag(.125f * w, .52f * h, 100, 0); // .78 lifted by the dead zone: .3 + .7 * .78
        assertEquals("nativePadKey 32000 106 down\nnativePadKey 32000 106 up\n", only("nativePadKey", 0));
        assertTrue(only("nativePadAxes", 0).contains("nativePadAxes 32000 0.85 0.00 0.00 0.00"));
    }

    @Test
    public void padEditorRules() {
        // A PadEditor on a plain view, with no game, tests only parsing and geometry.
        View v = new View(RuntimeEnvironment.getApplication());
        PadEditor.Item i = new PadEditor.Item("a", "g"), j = new PadEditor.Item("b", "g");
        // Both items are in group g, at x 100 and 300 with y 100, so the group's centre is (200,
        // 100).
        i.x0 = 100; j.x0 = 300; i.y0 = j.y0 = 100;
        PadEditor e = new PadEditor(v, null, "t");
        e.setItems(Arrays.asList(i, j));
        e.configure(null, "o_", "b_", "s", 0, 0);
        SharedPreferences p = v.getContext().getSharedPreferences(PadEditor.PREFS, 0);
        // The group offset's scale of 9 is clamped to 2.5. The text of b_a does not parse, so a
        // stays untouched (dx 0, shown), while b_b reads as ps 1 and hidden.
        p.edit().putString("o_g", "0.1,0.2,9").putString("b_a", "0.5;x;1").putString("b_b", "0;0;NaN;1").commit();
        e.load(p);
        assertArrayEquals(new float[]{.1f, .2f, 2.5f}, e.off("g"), 0); // the scale is clamped
        assertTrue(i.dx == 0 && !i.hidden && j.ps == 1 && j.hidden); // a corrupt item reads as untouched
        // The offset 0.1 and 0.2 of a 1000 × 500 area gives (100, 100). Scaling by 2.5 about x 200
        // puts i at 200 − 250 + 100 = 50 and j at 550, and both at y 200.
        e.place(1000, 500); // about the group's centre (200, 100), then moved by (100, 100)
        assertTrue(i.x == 200 - 100 * 2.5f + 100 && j.x == 200 + 100 * 2.5f + 100 && i.y == 200);
        e.clear();
        e.save();
        // After clear, save leaves the prefs file with no keys at all.
        assertTrue(p.getAll().isEmpty());
    }

    @Test
    public void tl2StickRules() {
        start(false);
        prefs().putString("d3_layout", "touch").commit(); // not a DOS2 layout: the gamepad stays
        pad.reloadSettings();
        tap(ax, ay);
        assertEquals(A_TAP, only("nativePadKey", 0));
        prefs().putString("d3_layout", "tl2").commit();
        pad.reloadSettings();
        // 10 px is 5 dp, inside the 6 dp dead zone, so the axis stays 0.
        drag(300, 500, 10, 0); // inside the 6 dp dead zone
        // 66 px is 33 dp, and (33 − 6) / (60 − 6) = 27 / 54 gives 0.50.
        drag(300, 500, 66, 0); // 33 dp: half way to the full 60 dp
        // The y part is stretched by 1.3 and the direction normalised: 1 / √(1 + 1.69) = 0.61 and
        // 1.3 / 1.64 = 0.79.
        drag(300, 500, 200, 200); // 45 degrees, stretched 1.3 for the isometric view
        // Each logged line ends in six zero axes, which this replace turns into ";". Each drag
        // then ends with a 0.00 0.00 release line.
        String axes = only("nativePadAxes", 0).replace(" 0.00 0.00 0.00 0.00 0.00 0.00\n", ";");
        assertTrue(axes, axes.replace("nativePadAxes 32000 ", "").endsWith("0.00 0.00;0.50 0.00;0.00 0.00;0.61 0.79;0.00 0.00;"));
    }

    // ---- helpers ----

    /** A started game, its pad drawn on the window with hwui (the dmPadHwui extra). */
    private void start(boolean hwui) {
        a = Game.launch(new Intent().putExtra("dmPadHwui", hwui), true, true).get();
        pad = (D3PadView) find(a.getWindow().getDecorView(), D3PadView.class::isInstance);
        w = pad.getWidth();
        h = pad.getHeight();
        // A is placed 100 px right of 87.5 % of the width, at 48 % of the height.
        ax = .875f * w + 100;
        ay = .48f * h;
    }

    private SharedPreferences.Editor prefs() { return a.getSharedPreferences("doom_controls", 0).edit(); }

    /** The stand-in's log lines that start with prefix, from mark on. */
    private String only(String prefix, int mark) {
        StringBuilder b = new StringBuilder();
        // Lines before mark are cut off before the split, and the matching lines keep their order.
        for (String l : Game.log(a).substring(mark).split("\n")) if (l.startsWith(prefix)) b.append(l).append('\n');
        return b.toString();
    }

    /** The pause menu from the pad's gear, then its "Edit controls" row. */
    private void editControls() {
        // The gear at the top centre opens the pause menu.
        tap(.5f * w, .09f * h);
        menuRow("Edit controls\u2026");
    }

    private void menuRow(String text) {
        byText(a.getWindow().getDecorView(), text).performClick();
        Game.idle(100);
    }

    /** Taps button i of the editor's action row (PadEditor.button's geometry at 2 px a dp). */
    private void editorButton(int i) {
        // Nine buttons of width bw are centred in a row at .34h. bw is at most .17h, or less if
        // the row must fit in w − 64 px with eight gaps. For a 1600 × 720 px pad, gap is 14.4, bw
        // is 122.4 and x0 is 191.6.
        float gap = .02f * h, bw = Math.min(.17f * h, (w - 64 - 8 * gap) / 9), x0 = (w - 9 * bw - 8 * gap) / 2;
        tap(x0 + i * (bw + gap) + bw / 2, .34f * h);
    }

    private void tap(float x, float y) { drag(x, y, 0, 0); }

    private void drag(float x, float y, float dx, float dy) {
        // All three events share one timestamp, so each gesture takes no time; the 300 ms idle
        // afterwards lets the pad's output reach the log.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Game.idle(300);
    }

    private static Bitmap posted(PadSurface s) {
        // A 20 ms pause on each check gives the draw thread time between Game.until's polls.
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        return ((SurfaceShadow) Shadow.extract(s)).posted;
    }

    /** The texts the pad draws on the window, in order. */
    private List<String> drawnTexts() {
        List<String> out = new ArrayList<>();
        // This Canvas records the strings passed to drawText instead of drawing them, in the order
        // the pad draws.
        pad.draw(new Canvas(Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, Paint p) { out.add(s); }
        });
        return out;
    }

    private static View byText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Pre-order search: v itself is tested first, then each child subtree in order, and the first
     * match is returned, or null if there is none.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), p);
                if (t != null) return t;
            }
        return null;
    }
}
