/*
 * Robolectric tests of safe mode, run through Game.start and the settings dialog that the pause
 * menu opens. Each test chains starts in order and reads the result from the process environment
 * (DM_SAFE_MODE, DM_VK_DRIVER), from safeModeStatus and from the game log. A start without frames
 * adds one to the count, and a start with frames resets it. VkDriversTest also calls the static
 * helpers settings, find, noFrames and frames.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Safe mode: failed starts in a row, the dmSafeMode extra, the page's check box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class SafeModeTest {
    /** A start whose process ends before the first frame poll. */
    static DmActivity noFrames() { return Game.start().get(); }

    /** A start that shows its first frames. */
    static DmActivity frames() {
        // The 600 of idle lets this start run past the point where noFrames stops, so it counts as
        // a start that reached its frames.
        DmActivity a = Game.start().get();
        Game.idle(600);
        return a;
    }

    /** Opens the settings from the pause menu (Back, Settings…). */
    static AlertDialog settings(DmActivity a) {
        // Back opens the pause menu, and every TextView whose text is exactly "Settings…" is
        // clicked. The newest dialog is then taken as the settings dialog.
        a.onBackPressed();
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("Settings…")) v.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Lists v and all its descendants depth-first, each parent before its children; a view with no
     * children gives a one-element list.
     */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns the first view in the dialog's tree that is an instance of c and whose text starts
     * with textStart, or null if there is none. The match is cast to TextView, so c must be a
     * TextView type such as CheckBox, Button or RadioButton.
     */
    static <V extends View> V find(Dialog d, Class<V> c, String textStart) {
        for (View v : views(d.getWindow().getDecorView()))
            if (c.isInstance(v) && ((TextView) v).getText().toString().startsWith(textStart)) return c.cast(v);
        return null;
    }

    @Test
    public void twoStartsWithoutFramesTurnItOnUntilThePageTurnsItOff() {
        // Two starts without frames in a row turn safe mode on for the third start, which still
        // runs with DM_SAFE_MODE=1 even though it reaches its frames.
        noFrames();
        noFrames();
        DmActivity a = frames();
        assertEquals("1", Os.getenv("DM_SAFE_MODE"));
        assertEquals("on (DM_SAFE_MODE=1)", a.safeModeStatus());
        assertTrue(Game.log(a).contains("safe mode status: on (DM_SAFE_MODE=1)"));
        assertTrue(ShadowToast.showedToast(GearText.s(a, "safe_toast")));
        // kept on after first frames, until the user clears the box
        a = frames();
        assertEquals("1", Os.getenv("DM_SAFE_MODE"));
        // The status line reports the count of 2 and the keep box starts checked. Clearing the box
        // and pressing the positive button turns safe mode off from the next start, which then
        // gets "0", an empty status and no box.
        AlertDialog d = settings(a);
        assertNotNull(find(d, TextView.class, "On: 2 starts in a row"));
        CheckBox keep = find(d, CheckBox.class, "Keep safe mode on");
        assertTrue(keep.isChecked());
        keep.performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);
        a = Game.start().get();
        assertEquals("0", Os.getenv("DM_SAFE_MODE"));
        assertEquals("", a.safeModeStatus());
        assertNull(find(settings(a), CheckBox.class, "Keep safe mode on"));
    }

    @Test
    public void firstFramesResetTheCount() {
        // No frames, frames, no frames leaves only one failure in a row, so the fourth start stays
        // out of safe mode.
        noFrames();
        frames();
        noFrames();
        DmActivity a = Game.start().get();
        assertEquals("0", Os.getenv("DM_SAFE_MODE"));
        assertEquals("", a.safeModeStatus());
    }

    @Test
    public void theExtraTurnsItOnForOneStartWithoutTheChosenDriver() throws Exception {
        // The extra turns safe mode on for this start only and holds back the chosen driver, so
        // DM_VK_DRIVER is unset. The plain start after it gets "0" and the driver's library path
        // again.
        File lib = VkDriversTest.installed("drv");
        DmActivity a = Game.launch(new Intent().putExtra("dmSafeMode", true), true, true).get();
        assertTrue(a.ready());
        assertEquals("1", Os.getenv("DM_SAFE_MODE"));
        assertEquals("on (DM_SAFE_MODE=1)", a.safeModeStatus());
        assertNull(Os.getenv("DM_VK_DRIVER"));
        Game.start();
        assertEquals("0", Os.getenv("DM_SAFE_MODE"));
        assertEquals(lib.getAbsolutePath(), Os.getenv("DM_VK_DRIVER"));
    }
}
