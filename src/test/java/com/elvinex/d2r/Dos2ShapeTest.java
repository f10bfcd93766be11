/*
 * Pins the worked numbers of Dos2Shape and DmActivity.dos2Size: the screen aspect, the game window
 * for a base height, shape and narrow mode, where the view sits (x, y, width, height), when bars
 * show, and how two environment values are parsed. Two tests start the game and read the laid-out
 * view; the rest call the static methods. DM_DOS2_FAKE_SCREEN and DM_DOS2_NARROW are set with
 * Os.setenv inside this process, so they persist between tests unless cleared first.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.system.Os;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The picture shape and the DOS2 window (worked numbers). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class Dos2ShapeTest {
    /** The rule tests read the environment without starting a new process. */
    @Before
    public void clearEnv() throws Exception {
        Os.unsetenv("DM_DOS2_FAKE_SCREEN");
        Os.unsetenv("DM_DOS2_NARROW");
    }

    @Test
    public void barsShowTheGameAs169AndAWidePickWaitsForTheNextStart() {
        // At 800x360 dp and xhdpi the frame is 1600x720 px; aspect 0 gives a 16:9 view 1280 wide,
        // centred at x = (1600 - 1280) / 2 = 160.
        RuntimeEnvironment.getApplication().getSharedPreferences("doom_graphics", 0).edit().putInt("aspect", 0).commit();
        DmActivity a = Game.start().get();
        assertRect(a, 160, 0, 1280, 720); // the 1600x720 frame
        a.getSharedPreferences("doom_graphics", 0).edit().putInt("aspect", 2).commit();
        // Picking wide (2) after the start leaves the running layout as it was.
        a.applyAspectLayout();
        assertRect(a, 160, 0, 1280, 720);
    }

    @Test
    public void wideFillsAWideScreenAndShowsANarrowOneWithBars() throws Exception {
        DmActivity a = Game.launch(true, true, "DM_DOS2_FAKE_SCREEN", "4:3").get(); // the default pick is wide
        // A faked 4:3 screen makes a 960-wide box in the 720-high frame; the 16:9 view inside it
        // is 960x540 at ((1600 - 960) / 2, (720 - 540) / 2) = (320, 90).
        assertRect(a, 320, 90, 960, 540);
        Os.unsetenv("DM_DOS2_FAKE_SCREEN");
        a.applyAspectLayout();
        // Without the fake, the real 20:9 frame is wide, so the view fills all of it.
        assertRect(a, 0, 0, 1600, 720);
    }

    @Test
    public void windows() throws Exception {
        // screen w, h, base, shape, narrow mode; window w, h; dos2Size docked w, h; handheld w, h
        int[][] rows = {
                { 2400, 1080, 720, 0, 0, 1280, 720, 1280, 720, 1280, 720 },
                { 2400, 1080, 720, 2, 0, 1600, 720, 1600, 720, 1600, 720 },
                { 2400, 1080, 900, 0, 0, 1600, 900, 1600, 900, 1280, 720 },
                { 2400, 1080, 900, 2, 0, 2000, 900, 2000, 900, 1600, 720 },
                { 2400, 1080, 1080, 0, 0, 1920, 1080, 1920, 1080, 1536, 864 },
                { 2400, 1080, 1080, 2, 0, 2400, 1080, 2400, 1080, 1920, 864 },
                { 2340, 1080, 1080, 2, 0, 2336, 1080, 2336, 1080, 1872, 864 },
                { 3840, 1080, 900, 2, 0, 3200, 900, 3200, 900, 2560, 720 },
                { 3840, 1080, 720, 2, 0, 2560, 720, 2560, 720, 2560, 720 },
                { 2048, 1536, 1080, 2, 0, 1920, 1080, 1920, 1080, 1536, 864 },
                { 2048, 1536, 1080, 2, 1, 1440, 1080, 1440, 1080, 1152, 864 },
                { 2048, 1536, 1080, 2, 2, 1920, 1440, 1920, 1440, 1536, 1152 },
        };
        // Traced rows: 2400x1080 at base 900 in shape 2 is 900 x 2400 / 1080 = 2000 wide, and
        // handheld lowers the height to 720. On 2048x1536, narrow mode 1 gives 4:3 (1440x1080),
        // and mode 2 keeps the 1920 width and grows the height to 1440.
        for (int[] r : rows) {
            String at = Arrays.toString(r);
            // dos2Size takes no narrow mode argument, so the mode reaches it through the
            // environment.
            Os.setenv("DM_DOS2_NARROW", Integer.toString(r[4]), true);
            double aspect = Dos2Shape.aspect(r[0], r[1]);
            assertArrayEquals(at, new int[] { r[5], r[6] }, Dos2Shape.window(r[3], r[2], aspect, r[4]));
            assertArrayEquals(at, new int[] { r[7], r[8] }, DmActivity.dos2Size(r[2], r[3] == 2, false, r[0], r[1]));
            assertArrayEquals(at, new int[] { r[9], r[10] }, DmActivity.dos2Size(r[2], r[3] == 2, true, r[0], r[1]));
        }
        // A wide window needs a screen size: with aspect(0, 0) it is null, and dos2Size falls back
        // to 1600x900 docked and 1280x720 handheld.
        assertNull(Dos2Shape.window(2, 1080, Dos2Shape.aspect(0, 0), 0));
        assertArrayEquals(new int[] { 1600, 900 }, DmActivity.dos2Size(1080, true, false, 0, 0));
        assertArrayEquals(new int[] { 1280, 720 }, DmActivity.dos2Size(1080, true, true, 0, 0));
        Os.setenv("DM_DOS2_FAKE_SCREEN", "32:9", true); // the fake aspect wins over the screen
        // A 32:9 fake on a 20:9 screen gives 900 x 32 / 9 = 3200.
        assertArrayEquals(new int[] { 3200, 900 }, DmActivity.dos2Size(900, true, false, 2400, 1080));

        // wideSize keeps the height and takes the width from the aspect, narrow screens included;
        // aspect 0 gives null.
        assertArrayEquals(new int[] { 1600, 720 }, Dos2Shape.wideSize(720, 2400 / 1080.0));
        assertArrayEquals(new int[] { 960, 720 }, Dos2Shape.wideSize(720, 2048 / 1536.0));
        assertNull(Dos2Shape.wideSize(720, 0));
    }

    @Test
    public void whereTheViewSits() {
        // Bars on 2400x1080 give 16:9, 1920 wide at x 240; on 2048x1536 the width stays and the
        // 1152 height sits at y 192.
        assertArrayEquals(new int[] { 240, 0, 1920, 1080 }, Dos2Shape.surfaceRect(2400, 1080, true, 0));
        assertArrayEquals(new int[] { 0, 0, 2400, 1080 }, Dos2Shape.surfaceRect(2400, 1080, false, 0));
        assertArrayEquals(new int[] { 0, 192, 2048, 1152 }, Dos2Shape.surfaceRect(2048, 1536, true, 0));
        assertArrayEquals(new int[] { 480, 0, 1440, 1080 }, Dos2Shape.surfaceRect(2400, 1080, false, 4 / 3.0));
        assertArrayEquals(new int[] { 480, 135, 1440, 810 }, Dos2Shape.surfaceRect(2400, 1080, true, 4 / 3.0));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, Dos2Shape.surfaceRect(0, 0, true, 0));
        // GearDisplay sizes the view without a fake aspect; the logged rect must be the one it gets.
        for (int[] f : new int[][] { { 2000, 1001 }, { 1001, 2000 } }) {
            FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
            View v = new View(frame.getContext());
            frame.addView(v);
            frame.layout(0, 0, f[0], f[1]);
            GearDisplay.fitSurface(v, frame, true);
            int[] r = Dos2Shape.surfaceRect(f[0], f[1], true, 0);
            assertEquals(r[2], v.getLayoutParams().width);
            assertEquals(r[3], v.getLayoutParams().height);
        }

        // bars(shape, aspect, narrow) holds for shape 0 on a 20:9 screen and for shape 2 on 4:3 in
        // narrow mode 0; shape 1, 16:9, a wide screen in shape 2, or narrow modes 1 and 2 turn the
        // bars off.
        assertTrue(Dos2Shape.bars(0, 2.222, 2) && Dos2Shape.bars(2, 4 / 3.0, 0));
        assertFalse(Dos2Shape.bars(1, 4 / 3.0, 0) || Dos2Shape.bars(2, 2.222, 0) || Dos2Shape.bars(2, 4 / 3.0, 1)
                || Dos2Shape.bars(2, 4 / 3.0, 2) || Dos2Shape.bars(2, 16 / 9.0, 0)); // 16:9 is not narrower
    }

    @Test
    public void environmentSettings() {
        // Each row is first value, second value, expected mode; the first value names a mode
        // regardless of case and spaces, and wins over the second, as tall with 0 gives 2.
        String[][] narrow = { { null, null, "0" }, { " Letterbox ", null, "1" }, { "tall", "0", "2" },
                { "bars", "1", "0" }, { "junk", "0", "1" }, { "", "yes", "2" }, { null, " ", "0" } };
        for (String[] n : narrow)
            assertEquals(Arrays.toString(n), Integer.parseInt(n[2]), Dos2Shape.narrowMode(n[0], n[1]));
        // A colon or an X separates the parts, with spaces trimmed; a bare decimal is the aspect
        // itself, and null, blank, zero, negative or non-numeric input gives 0.
        assertEquals(4 / 3.0, Dos2Shape.fakeAspect("4:3"), 1e-9);
        assertEquals(4 / 3.0, Dos2Shape.fakeAspect(" 2048X1536 "), 1e-9);
        assertEquals(1.5, Dos2Shape.fakeAspect("1.5"), 1e-9);
        for (String bad : new String[] { null, "", "0:3", "-1", "abc", "4:0", "x" })
            assertEquals(bad, 0, Dos2Shape.fakeAspect(bad), 0);
    }

    /** The view's place once laid out. */
    private static void assertRect(DmActivity a, int x, int y, int w, int h) {
        View v = a.gameSurfaceView();
        // Runs the pending layout before the view's place is read.
        Game.idle(100);
        assertArrayEquals(new int[] { x, y, w, h }, new int[] { v.getLeft(), v.getTop(), v.getWidth(), v.getHeight() });
    }
}
