/*
 * Tests CrashLog's verdicts on how the last run ended, and its report of an uncaught exception.
 * The tests write the session file (pid, fg or bg state, optional start time) or the native marker
 * into the app's files directory. They then either start the game, which writes logs/crash.txt in
 * the shared data folder, or call checkPrevious directly with no start. A check removes the
 * session file, so each case writes it again before it checks.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Crash reports of a run that died, and of an uncaught exception. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class CrashTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aRunThatDiedInFrontIsReportedAtTheNextStart() throws Exception {
        // A foreground session with no exit record for pid 4242 counts as a crash.
        session("pid=4242\nstate=fg\n");
        DmActivity a = Game.start().get();
        File report = new File(Game.dataDir(), "logs/crash.txt");
        // Polls because the report line may appear only after start returns.
        Game.until(() -> Game.log(a).contains("crash report of the last run written"));
        assertTrue(Game.log(a), Game.log(a).contains("crash report of the last run written: " + report));
        assertTrue(read(report).contains(
                "reason: the app ended while the game was in front (state fg; no exit reason from the system)"));
    }

    @Test
    public void anUncaughtExceptionWritesAReport() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda record what the chained handler received.
        Throwable[] chained = {null};
        // Installed before the start, so the app's handler, installed during the start, has this
        // one to pass the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
        try {
            Game.start();
            Throwable made = new IllegalStateException("made-up fault");
            // Calls the handler that is now the default directly instead of throwing, so the test
            // thread survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), made);
            String text = read(new File(Game.dataDir(), "logs/crash.txt"));
            assertTrue(text, text.contains("reason: Java exception on thread \"" + Thread.currentThread().getName()
                    + "\": java.lang.IllegalStateException: made-up fault"));
            assertTrue(text.contains("at com.elvinex.d2r.CrashTest.anUncaughtExceptionWritesAReport"));
            assertEquals(made, chained[0]); // the previous handler still runs
            // The session is dropped, so the next start does not report this run a second time.
            assertFalse(new File(app.getFilesDir(), CrashLog.SESSION).exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** Which ends of the last run are reported (checkPrevious without a start). */
    @Test
    public void whichEndsAreReported() throws Exception {
        // No session file gives null: there is nothing to report.
        assertNull(CrashLog.checkPrevious(app, null));
        session("pid=4242\nstate=bg\n");
        assertEquals("last run (pid 4242) ended in the background (Android 10: no exit reason), not reported",
                CrashLog.checkPrevious(app, null));
        assertFalse(new File(app.getFilesDir(), CrashLog.SESSION).exists()); // reported at most once

        ActivityManager am = app.getSystemService(ActivityManager.class);
        // A LOW_MEMORY exit record for pid 4242, under process name p with status 0, used by the
        // checks that follow.
        Shadows.shadowOf(am).addApplicationExitInfo("p", 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        session("pid=4242\nstate=bg\n");
        // With a matching record, a background end is called normal; a foreground one is reported
        // with its reason and code 3.
        assertTrue(CrashLog.checkPrevious(app, null).startsWith("last run (pid 4242, bg) ended normally"));
        session("pid=4242\nstate=fg\n");
        assertTrue(CrashLog.checkPrevious(app, null).startsWith(
                "last run: the app was ended while the game was in front: exit reason LOW_MEMORY (3), status 0"));
        session("pid=77\nstate=fg\n"); // the record of another process is not this run's end
        assertTrue(CrashLog.checkPrevious(app, null).contains("no exit reason from the system"));

        Files.write(new File(app.getFilesDir(), CrashLog.NATIVE_MARK).toPath(), "signal 11\n".getBytes());
        // The marker's text decides: signal 11 is a native crash, and external=1 marks a signal
        // sent from outside.
        assertEquals("last run: native crash (signal 11)", CrashLog.checkPrevious(app, null));
        Files.write(new File(app.getFilesDir(), CrashLog.NATIVE_MARK).toPath(), "signal 9 external=1\n".getBytes());
        assertTrue(CrashLog.checkPrevious(app, null).startsWith("last run: external signal, not a crash"));

        session("pid=4242\nstate=fg\ntime=1000\n"); // started before this boot
        assertTrue(CrashLog.checkPrevious(app, null).startsWith("last run: the phone restarted while the game was running"));
        // The reboot verdict also sets a static flag, reset here because static state outlives the
        // test.
        assertTrue(CrashLog.lastRunRebooted);
        CrashLog.lastRunRebooted = false;
    }

    /**
     * Replaces any earlier session file with this text, in UTF-8.
     */
    private void session(String text) throws IOException {
        Files.write(new File(app.getFilesDir(), CrashLog.SESSION).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
