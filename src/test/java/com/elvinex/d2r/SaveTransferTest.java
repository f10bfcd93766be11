/*
 * Tests the pause menu's Saves… dialog, which moves saves between the app's external files folder
 * (live) and a public folder under Game.dataDir (pub). Export copies live into pub on a thread
 * named dm-saves. Import only records a request, which the next start carries out; the
 * saves.import file beside live is gone once that start is done. Each test writes files with
 * write, drives the dialog with saves, restarts with played and then reads the folder trees back.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pause menu's Saves… export and import (SaveTransfer). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class SaveTransferTest {
    /**
     * The public folder as the dialog message and the toasts name it; the message must equal it
     * exactly.
     */
    private static final String WHERE = "Download/" + DmActivity.DATA_DIR + "/saves";

    @Test
    public void exportCopiesTheSaves() throws Exception {
        DmActivity a = played().get();
        File live = live(a);
        write(new File(live, "Story/One/save.lsv"), "one");
        write(new File(live, "two.lsv"), "two");
        // other.lsv exists only in pub, so this checks that export adds and overwrites files
        // without clearing the public folder.
        write(new File(pub(), "other.lsv"), "kept");
        saves(a, DialogInterface.BUTTON_POSITIVE);
        // The join waits up to 10 s for each thread named dm-saves, so the thread has finished
        // before idling runs its toast; if no such thread is alive, the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("dm-saves")) t.join(10_000);
        Game.idle(100);
        assertEquals("Saves exported to " + WHERE, ShadowToast.getTextOfLatestToast());
        assertEquals("one", read(new File(pub(), "Story/One/save.lsv")));
        assertEquals("two", read(new File(pub(), "two.lsv")));
        assertEquals("kept", read(new File(pub(), "other.lsv")));
    }

    @Test
    public void importAtTheNextStartReplacesSameNamedSaves() throws Exception {
        ActivityController<DmActivity> c = played();
        File live = live(c.get());
        // Live gets a folder a with two files, a loose b.lsv and a phone-only Ifan/Story/Local;
        // pub gets a new a/save.lsv, a new Ifan/Story/Arx and c.lsv.
        write(new File(live, "a/save.lsv"), "old a");
        write(new File(live, "a/stale.lsv"), "stale");
        write(new File(live, "b.lsv"), "old b");
        write(new File(live, "Ifan/Story/Local/save.lsv"), "phone only");
        write(new File(pub(), "a/save.lsv"), "new a");
        write(new File(pub(), "Ifan/Story/Arx/save.lsv"), "new arx");
        write(new File(pub(), "c.lsv"), "new c");
        saves(c.get(), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button only schedules the import, so a/save.lsv still holds the old text
        // until the activity is destroyed and started again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saves from " + WHERE + " will be imported"));
        assertEquals("old a", read(new File(live, "a/save.lsv")));
        c.pause().stop().destroy();

        c = played();
        assertTrue(c.get().ready());
        assertEquals("Saves imported from " + WHERE, ShadowToast.getTextOfLatestToast());
        // After the restart, folder a matches pub and stale.lsv is gone. b.lsv, which pub lacks,
        // is kept, c.lsv and Arx are added, and Local, which exists only on the phone, survives
        // beside Arx.
        assertEquals("new a", read(new File(live, "a/save.lsv")));
        assertFalse(new File(live, "a/stale.lsv").exists());
        assertEquals("old b", read(new File(live, "b.lsv")));
        assertEquals("new c", read(new File(live, "c.lsv")));
        assertEquals("new arx", read(new File(live, "Ifan/Story/Arx/save.lsv")));
        assertEquals("phone only", read(new File(live, "Ifan/Story/Local/save.lsv")));
        assertFalse(new File(live.getParentFile(), "saves.import").exists());
        // Acts once: the next start imports nothing.
        write(new File(pub(), "c.lsv"), "newer c");
        c.pause().stop().destroy();
        ShadowToast.reset();
        // This start shows no toast, and c.lsv keeps "new c" although pub now holds "newer c".
        played();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("new c", read(new File(live, "c.lsv")));
    }

    @Test
    public void importWithoutPublicSavesChangesNothing() throws Exception {
        ActivityController<DmActivity> c = played();
        File live = live(c.get());
        write(new File(live, "a.lsv"), "old a");
        // Missing, then empty: the menu refuses and marks nothing.
        saves(c.get(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("No saves in " + WHERE, ShadowToast.getTextOfLatestToast());
        // mkdirs returning true shows pub was missing for the first attempt; the empty folder is
        // refused with the same toast.
        assertTrue(pub().mkdirs());
        saves(c.get(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("No saves in " + WHERE, ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
        ShadowToast.reset();
        c = played();
        // No toast at this start shows that neither refusal left an import request behind.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Marked, then the folder went away before the start.
        write(new File(pub(), "a.lsv"), "new a");
        saves(c.get(), DialogInterface.BUTTON_NEUTRAL);
        // pub is deleted after the import is marked, so the next start reports the missing folder
        // and live keeps only its one old file.
        deleteTree(pub());
        c.pause().stop().destroy();
        played();
        assertEquals("Nothing to import: no folder " + WHERE, ShadowToast.getTextOfLatestToast());
        assertEquals("old a", read(new File(live, "a.lsv")));
        assertEquals(1, live.list().length);
    }

    @Test
    public void stagingFailureLeavesTheLiveSaves() throws Exception {
        ActivityController<DmActivity> c = played();
        File live = live(c.get());
        write(new File(live, "a.lsv"), "old a");
        write(new File(pub(), "a.lsv"), "new a");
        write(new File(pub(), "c.lsv"), "new c");
        // A link to nothing cannot be copied.
        Files.createSymbolicLink(new File(pub(), "d.lsv").toPath(), new File(pub(), "gone").toPath());
        // The dangling link fails the copy at the next start, and live still holds only the old
        // a.lsv. Neither the new a.lsv nor c.lsv reaches it.
        saves(c.get(), DialogInterface.BUTTON_NEUTRAL);
        c.pause().stop().destroy();
        played();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "));
        assertEquals("old a", read(new File(live, "a.lsv")));
        assertEquals(1, live.list().length);
    }

    /** The pause menu (the pad's gear), its Saves… row, then one of the dialog's buttons. */
    private static void saves(DmActivity a, int button) {
        // The row is found by its exact text, and the dialog's message must name WHERE before a
        // button is pressed. After 100 of idle, back() leaves the menu.
        a.frontMenu().open();
        find(a.getWindow().getDecorView(), "Saves…").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(WHERE, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        Game.idle(100);
        a.frontMenu().back();
    }

    /**
     * Depth-first search for the first TextView whose text is exactly text; null if none, and the
     * caller's performClick then throws.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static File live(DmActivity a) { return new File(a.getExternalFilesDir(null), "saves"); }

    private static File pub() { return new File(Game.dataDir(), "saves"); }

    private static void write(File f, String s) throws IOException {
        // Creates any missing parent folders so nested paths such as Story/One/save.lsv can be
        // written; an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Children are deleted first because File.delete fails on a folder that is not empty.
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }

    /** A start that runs past the first frames, as a user plays. */
    private static ActivityController<DmActivity> played() {
        // Import results and their toasts are read after this idle of 600, the same length frames
        // uses in SafeModeTest.
        ActivityController<DmActivity> c = Game.start();
        Game.idle(600);
        return c;
    }
}
