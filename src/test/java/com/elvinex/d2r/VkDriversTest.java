/*
 * Tests Vulkan driver packages: a zip picked through the document picker is unpacked under
 * files/drivers/<id>, and the "driver" entry of the "doom_graphics" preferences holds the chosen
 * id. The next start gets the chosen library's absolute path in DM_VK_DRIVER. Besides install and
 * refusal, two fallbacks set the choice to "" and start without DM_VK_DRIVER. SafeModeTest uses
 * installed.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.system.Os;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Vulkan drivers: install from the picker, choice, hand-over and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class VkDriversTest {
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("doom_graphics", Context.MODE_PRIVATE);
    }

    /** A package already in place and chosen; returns its library. */
    static File installed(String id) throws IOException {
        // Writes four bytes at drivers/<id>/libvulkan_<id>.so in the files folder, the layout the
        // next start reads, and sets driver to id.
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drivers/" + id + "/libvulkan_" + id + ".so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "\177ELF".getBytes(StandardCharsets.ISO_8859_1));
        prefs().edit().putString("driver", id).commit();
        return lib;
    }

    /** A zip in the app's cache, as the picker hands it over. */
    private static Uri zip(String name, String entry, String bytes) throws IOException {
        // A zip with one entry holding bytes, written to the cache folder and returned as a file
        // Uri.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(bytes.getBytes(StandardCharsets.ISO_8859_1));
        }
        return Uri.fromFile(f);
    }

    private static void await(BooleanSupplier done) {
        // Fails the test if Game.until returns false.
        assertTrue(Game.until(done));
    }

    @Test
    public void aPickedZipInstallsAndTheChosenDriverGoesToTheNextStart() throws Exception {
        DmActivity a = Game.start().get();
        AlertDialog d = SafeModeTest.settings(a);
        SafeModeTest.find(d, Button.class, "Add driver").performClick();
        ShadowActivity sa = Shadows.shadowOf(a);
        // Add driver starts ACTION_OPEN_DOCUMENT for a result, and receiveResult hands back the
        // zip. The radio button appears only after the package is installed, hence await.
        Intent req = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        sa.receiveResult(req, Activity.RESULT_OK, new Intent().setData(zip("My Driver.zip", "a/libvulkan_my.so", "\177ELF")));
        // The id comes from the zip name: "My Driver.zip" becomes My_Driver. The library keeps its
        // own name libvulkan_my.so even though it sat under a/ in the zip.
        await(() -> SafeModeTest.find(d, RadioButton.class, "My_Driver") != null);
        assertTrue(SafeModeTest.find(d, RadioButton.class, "My_Driver").isChecked());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);
        assertEquals("My_Driver", prefs().getString("driver", null));

        a = Game.start().get();
        Game.idle(600);
        // At the next start, DM_VK_DRIVER, driverStatus, the log and the settings status line all
        // name the installed library.
        String lib = new File(a.getFilesDir(), "drivers/My_Driver/libvulkan_my.so").getAbsolutePath();
        assertEquals(lib, Os.getenv("DM_VK_DRIVER"));
        assertEquals("active " + lib, a.driverStatus());
        assertTrue(Game.log(a).contains("vulkan driver status: active " + lib));
        assertNotNull(SafeModeTest.find(SafeModeTest.settings(a), TextView.class, "In use: My_Driver"));
    }

    @Test
    public void glibcBuildsAndPackagesWithoutALibraryAreRefused() throws Exception {
        DmActivity a = Game.start().get();
        // The two picks arrive as ClipData items; the first library's bytes contain libc.so.6 and
        // the second zip holds no .so. Each gets its own toast, and no package is kept.
        ClipData c = ClipData.newRawUri("", zip("desk.zip", "libvulkan_desk.so", "\177ELF..libc.so.6.."));
        c.addItem(new ClipData.Item(zip("empty.zip", "readme.txt", "hi")));
        Intent data = new Intent();
        data.setClipData(c);
        // Calls onActivityResult directly with DriverManager.REQUEST rather than going through the
        // picker.
        a.onActivityResult(DriverManager.REQUEST, Activity.RESULT_OK, data);
        await(() -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast("desk does not fit: built for desktop Linux (glibc), not Android. The system driver is used"));
        assertTrue(ShadowToast.showedToast("empty does not fit: no driver library (.so) in the package. The system driver is used"));
        assertTrue(a.drivers().packages().isEmpty());
    }

    @Test
    public void aStartThatDiedBeforeFirstFramesFallsBackToTheSystemDriver() throws Exception {
        File lib = installed("drv");
        // The failed start still received the driver. The next start drops it, clears the choice
        // to "" and says why in a toast.
        SafeModeTest.noFrames();
        assertEquals(lib.getAbsolutePath(), Os.getenv("DM_VK_DRIVER"));
        Game.start();
        assertNull(Os.getenv("DM_VK_DRIVER"));
        assertEquals("", prefs().getString("driver", null));
        assertTrue(ShadowToast.showedToast("The last start with drv did not reach the game: the system driver is used now"));
    }

    @Test
    public void graphicsFailedWithAHandedOverDriverResetsTheChoiceOnce() throws Exception {
        installed("drv");
        // This start reaches its frames with drv chosen. graphicsFailed first returns true and
        // clears the choice, then returns false, and the next start runs without the driver.
        DmActivity a = SafeModeTest.frames();
        assertTrue(a.drivers().graphicsFailed());
        assertEquals("", prefs().getString("driver", null));
        assertFalse(a.drivers().graphicsFailed());
        Game.start();
        assertNull(Os.getenv("DM_VK_DRIVER"));
        assertTrue(ShadowToast.showedToast("drv did not work (graphics failed): the system driver is used now"));
    }
}
