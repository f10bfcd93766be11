/*
 * Tests the settings rules under Robolectric on a 1200×540 dp landscape screen. Radio groups from
 * GearSettings.radios are checked for their button ids and for what picked reports. On the hack
 * page, the tier group switches between presets and a custom entry, and the test checks which
 * prefs and DM_HACK_ environment variables each choice leaves behind. Tl2Gear's frame limit, 3D
 * resolution and dynamic-resolution values are derived from current keys, older keys and the
 * display's modes. The helpers hacks and save open the page's dialog and press its Save button,
 * and hackTiers calls them in that order, twice.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.system.Os;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The rules behind the settings: radios, hack tiers, the fps pick, the 3D resolution. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h540dp-land-xhdpi")
public class GearRulesTest {

    @Test
    public void radiosTagPickedAndIndexOf() {
        GearSettings gs = new GearSettings(Game.launch(false, false).get());
        LinearLayout root = gs.vbox(null);
        RadioGroup g = gs.radios(root, new String[]{"a", "b", "c"}, 7, true);
        // The group's tag holds the id of its first button, and the others follow in order, so
        // index i has id first + i.
        int first = (Integer) g.getTag();
        for (int i = 0; i < 3; i++) assertEquals(first + i, g.getChildAt(i).getId());
        // a stored index out of range is clamped
        assertEquals(2, GearSettings.picked(g));
        // A one-element array lets the lambda write a result; the listener shows picked already
        // sees the new button inside the change callback.
        int[] heard = {-1};
        g.setOnCheckedChangeListener((r, id) -> heard[0] = GearSettings.picked(g));
        g.check(first + 1);
        assertEquals(1, heard[0]);
        g.clearCheck();
        // With nothing checked picked gives 0, and a negative stored index such as -3 also reads
        // as 0.
        assertEquals(0, GearSettings.picked(g));
        assertEquals(0, GearSettings.picked(gs.radios(root, new String[]{"x", "y"}, -3, false)));
        // The first match wins (index 1, not the duplicate at 2), and the fallback -1 comes back
        // when the value is absent.
        assertEquals(1, GearSettings.indexOf(new int[]{30, 60, 60}, 60, -1));
        assertEquals(-1, GearSettings.indexOf(new int[]{30, 60}, 45, -1));
    }

    /** Opens the hack page and returns its tier group. */
    static RadioGroup hacks(GearSettings gs, GearSettings.Section page) {
        LinearLayout root = gs.vbox(null);
        page.build(gs, root);
        // The page's first child is the row whose click opens its dialog; the tier group is then
        // looked up in that latest dialog.
        root.getChildAt(0).performClick();
        return (RadioGroup) GearSettingsTest.after("Preset");
    }

    static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // The caller reads prefs or the environment next, so the click's work gets 100 ms first.
        Game.idle(100);
    }

    @Test
    public void hackTiers() throws Exception {
        DmActivity a = Game.launch(false, false).get();
        GearSettings gs = new GearSettings(a);
        SharedPreferences pg = a.gamePrefs();
        GearSettings.Section page = GearSettings.page("Tweaks", Tl2Gear.dos2Hacks());
        RadioGroup tier = hacks(gs, page);
        // a preset shows its values and stays picked
        tier.getChildAt(3).performClick();
        assertTrue(((CheckBox) GearSettingsTest.after("No bloom")).isChecked());
        assertEquals(3, GearSettings.picked((RadioGroup) GearSettingsTest.after("Model detail")));
        assertEquals(3, GearSettings.picked(tier));
        // custom, edited to the light tier's values: stored as the light tier
        tier.getChildAt(0).performClick();
        tier.getChildAt(4).performClick();
        ((RadioGroup) GearSettingsTest.after("Shadow filtering")).getChildAt(1).performClick();
        ((RadioGroup) GearSettingsTest.after("Model detail")).getChildAt(1).performClick();
        assertEquals(4, GearSettings.picked(tier));
        save();
        // Save recognises the match, so it stores tier 1 and leaves out the per-value keys such as
        // hack_lod.
        assertEquals(1, pg.getInt("hack_tier", -1));
        assertFalse(pg.contains("hack_lod"));
        // env reads the saved prefs and sets DM_HACK_TIER to "1", leaving DM_HACK_LOD unset.
        page.env(gs);
        assertEquals("1", Os.getenv("DM_HACK_TIER"));
        assertNull(Os.getenv("DM_HACK_LOD"));
        // a hand edit of a preset makes it custom, with every value stored and handed over
        tier = hacks(gs, page);
        // Reopening shows the stored tier 1; one toggle of No bloom moves the group to custom (4).
        assertEquals(1, GearSettings.picked(tier));
        ((CheckBox) GearSettingsTest.after("No bloom")).performClick();
        assertEquals(4, GearSettings.picked(tier));
        save();
        // A custom save stores every value, for example hack_lod 90 and hack_nobloom 1; env then
        // passes "custom" plus each value, with the texture bias written to two decimals.
        assertEquals(4, pg.getInt("hack_tier", -1));
        assertEquals(90, pg.getInt("hack_lod", -1));
        assertEquals(1, pg.getInt("hack_nobloom", -1));
        page.env(gs);
        assertEquals("custom", Os.getenv("DM_HACK_TIER"));
        assertEquals("1", Os.getenv("DM_HACK_NOBLOOM"));
        assertEquals("2", Os.getenv("DM_HACK_SHPCF"));
        assertEquals("0.00", Os.getenv("DM_HACK_TEXBIAS"));
    }

    @Test
    public void dos2FpsPref() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences pg = a.getSharedPreferences("t", 0);
        // With nothing stored the limit is 60. With the default modes 0 and 30 are kept, while 45,
        // -5 and 120 all fall back to 60.
        assertEquals(60, Tl2Gear.dos2FpsPref(a, pg));
        int[][] cases = {{0, 0}, {30, 30}, {45, 60}, {-5, 60}, {120, 60}};
        for (int[] c : cases) {
            pg.edit().putInt("fps_limit", c[0]).commit();
            assertEquals("stored " + c[0], c[1], Tl2Gear.dos2FpsPref(a, pg));
        }
        // 120 Hz at this size, 90 Hz only at another
        Display.Mode cur = a.getWindowManager().getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, cur,
                new Display.Mode(90, w / 2, h / 2, 90f), new Display.Mode(91, w, h, 120f));
        // After that, 120 and 500 both give 120, while 100 still gives 60.
        cases = new int[][]{{100, 60}, {120, 120}, {500, 120}};
        for (int[] c : cases) {
            pg.edit().putInt("fps_limit", c[0]).commit();
            assertEquals("stored " + c[0], c[1], Tl2Gear.dos2FpsPref(a, pg));
        }
    }

    @Test
    public void res3dAndDrsDefaultsAndMigrations() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences pg = a.getSharedPreferences("t", 0);
        // nothing stored: handheld dynamic, docked full size; the target follows the limit
        assertEquals(0, Tl2Gear.dos2Res3d(a, pg, true));
        assertEquals(100, Tl2Gear.dos2Res3d(a, pg, false));
        // dos2DrsFor gives {dynamic flag, target fps, minimum}: handheld with limit 30 gives {1,
        // 30, 75}, and docked with limit 0 gives {0, 60, 75}.
        assertArrayEquals(new int[]{1, 30, 75}, Tl2Gear.dos2DrsFor(a, pg, true, 30));
        assertArrayEquals(new int[]{0, 60, 75}, Tl2Gear.dos2DrsFor(a, pg, false, 0));
        // an older 720 base on this 1080 screen: the nearest step, 67 %
        pg.edit().putInt("dos2_res", 720).commit();
        // 720 / 1080 is 66.7 %, so the step 67 is used; the older dos2_res_900 flag gives 900 /
        // 1080, which becomes 83.
        assertEquals(67, Tl2Gear.dos2Res3d(a, pg, false));
        pg.edit().remove("dos2_res").putBoolean("dos2_res_900", true).commit();
        assertEquals(83, Tl2Gear.dos2Res3d(a, pg, false));
        // a stored step wins, one not in the list is ignored
        pg.edit().putInt("dos2_res3d_dk", 50).putInt("dos2_res3d_hh", 42).commit();
        assertEquals(50, Tl2Gear.dos2Res3d(a, pg, false));
        // The docked 50 is a listed step and is used; the handheld 42 is not, so handheld keeps
        // its default 0.
        assertEquals(0, Tl2Gear.dos2Res3d(a, pg, true));
        // the older global switch and target make both modes dynamic
        pg.edit().clear().putBoolean("dos2_drs", true).putInt("dos2_drs_fps", 45)
                .putInt(Tl2Gear.dos2DrsMinKey(false), 40).commit();
        // With only the older keys, docked at limit 60 takes the switch and target 45, and the
        // minimum comes out as 75.
        assertArrayEquals(new int[]{1, 45, 75}, Tl2Gear.dos2DrsFor(a, pg, false, 60));
        // per-mode keys come first: fixed, and the target 0 follows the limit
        pg.edit().putInt(Tl2Gear.dos2DrsKey(true), 0).putInt(Tl2Gear.dos2DrsFpsKey(true), 0)
                .putInt(Tl2Gear.dos2DrsMinKey(true), 60).commit();
        // The handheld per-mode keys win: not dynamic, target 0 replaced by the limit 90, and
        // minimum 60. Since it is no longer dynamic, handheld's resolution reads 100.
        assertArrayEquals(new int[]{0, 90, 60}, Tl2Gear.dos2DrsFor(a, pg, true, 90));
        assertEquals(100, Tl2Gear.dos2Res3d(a, pg, true));
    }
}
