package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The UI mode picked in the settings of a running game applies at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class UiModeTest {
    @Test
    public void aNewModeOffersARestartAndLaterKeepsTheGameRunning() {
        DmActivity a = Game.start().get();
        a.onBackPressed(); // the pause menu
        find(a.getWindow().getDecorView(), "Settings…").performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        find(settings.getWindow().getDecorView(), a.getString(R.string.dos2_ui_touch)).performClick();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer != settings && offer.isShowing());
        assertEquals("Restart", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Later"
        Game.idle(100);
        assertEquals("Interface: touch - from the next launch", ShadowToast.getTextOfLatestToast());
        assertTrue(a.ready() && !a.isFinishing());
        assertEquals(2, a.getSharedPreferences("front", 0).getInt("dos2_ui_mode", -1));
        assertTrue(Game.log(a).contains("UI mode -> 2 (gear): restart asked"));
    }

    /** The saved mode is handed to the game at the start; the environment's value wins. */
    @Test
    public void theStartTakesTheSavedMode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("front", 0).edit().putInt("dos2_ui_mode", 7).commit();
        assertEquals(1, Tl2Gear.dos2UiModePref(app)); // out of range: hybrid
        app.getSharedPreferences("front", 0).edit().putInt("dos2_ui_mode", 2).commit();
        Os.unsetenv("DM_DOS2_UI_MODE"); // the environment outlives a test here
        Game.start();
        assertEquals("2", Os.getenv("DM_DOS2_UI_MODE"));
        assertEquals("1", Os.getenv("DM_DOS2_TOUCH"));
        assertEquals(2, DmActivity.dos2UiMode);
        assertTrue(DmActivity.dos2BackB); // Back is the game's escape in the touch mode

        String[][] parse = { { "0", "0" }, { " 2 ", "2" }, { "switch-pad", "0" }, { "touch", "2" },
                { "3", "1" }, { "hybrid", "1" }, { null, "1" } };
        for (String[] p : parse) assertEquals(p[0], Integer.parseInt(p[1]), DmActivity.dos2UiModeParse(p[0]));
    }

    /** As a new process has them (Game.freshProcess leaves them). */
    @After
    public void resetMode() {
        DmActivity.dos2UiMode = 1;
        DmActivity.dos2BackB = false;
    }

    /** The shown view whose text is exactly s. */
    private static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }
}
