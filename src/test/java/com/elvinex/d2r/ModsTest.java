/*
 * Checks what a game start does with TL2 mods and how Tl2Mods builds its list. The mod list is
 * kept under Tl2Mods.PREF in the "doom_graphics" prefs, one "name\tflag" line per mod, and the
 * tests write that string directly. The mods helper creates the mods folder with files of junk
 * bytes, which the code treats as unreadable mods.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start prepares the TL2 mods and tells the game what is active. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class ModsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("doom_graphics", 0);

    @Test
    public void theStartPreparesTheModsAndTellsTheGameNone() throws Exception {
        Os.unsetenv("DM_TL2_MODS"); // the environment outlives a test here
        DmActivity a = Game.start().get();
        assertTrue(a.ready());
        assertEquals("0", Os.getenv("DM_TL2_MODS"));
        // With no mods the game is told "0" and the log reports 0 active packs.
        assertTrue(Game.log(a).contains("[tl2 mods] 0 mod pack(s) active"));
    }

    @Test
    public void aBrokenModIsReportedAndTheGameStartsWithoutIt() throws Exception {
        mods("bad.mod");
        // bad.mod is listed with flag 1 but holds junk, so preparing it fails.
        prefs.edit().putString(Tl2Mods.PREF, "bad.mod\t1\n").commit();
        Os.unsetenv("DM_TL2_MODS");
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // a crash must not end the test JVM
        try {
            DmActivity a = Game.start().get();
            assertTrue(a.ready());
            assertEquals("0", Os.getenv("DM_TL2_MODS"));
            // The latest toast is also the assertion message, so a failure shows what it said.
            assertTrue(ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().startsWith("Some mods could not be prepared: bad.mod: not a TL2 .MOD"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** The list: saved order and flags first, new files after them by name, unreadable ones kept. */
    @Test
    public void theModList() throws Exception {
        // notes.txt has another extension and stays out of the list; the upper-case B2.MOD is
        // taken.
        mods("a.mod", "c.mod", "B2.MOD", "a3.mod", "notes.txt");
        // The saved lines are c.mod on, gone.mod (no such file, dropped), an entry with an empty
        // name, a second c.mod (the first one wins), and a.mod with flag 2, which does not count
        // as on.
        prefs.edit().putString(Tl2Mods.PREF, "c.mod\t1\ngone.mod\t1\n\tx\nc.mod\t0\na.mod\t2\n").commit();
        List<String> seen = new ArrayList<>();
        for (Tl2Mods.Mod m : Tl2Mods.list(prefs)) seen.add(m.file.getName() + (m.on ? " on" : "") + (m.info == null ? " bad" : ""));
        // Files not in the saved list come after it by name ignoring case, so a3.mod comes before
        // B2.MOD even though 'B' sorts before 'a' by character code.
        assertEquals("[c.mod on bad, a.mod bad, a3.mod bad, B2.MOD bad]", seen.toString());
        assertEquals(1, Tl2Mods.enabledCount(prefs));
        assertEquals(0, Tl2Mods.pending(app, prefs)); // an unreadable mod has nothing to convert
    }

    private static void mods(String... names) throws Exception {
        // The folder is created if needed, and each name gets the same four junk bytes.
        File dir = Tl2Mods.modsDir();
        dir.mkdirs();
        for (String n : names) Files.write(new File(dir, n).toPath(), "junk".getBytes());
    }
}
