package com.elvinex.d2r;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.elvinex.d2r.host.EnvShadow;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the host's part of a start (access, data folder, a fresh process) and what a
 * user sees afterwards. */
final class Game {
    private Game() {}

    /** Download/DivinityOriginalSin2Mobile, the shared game data folder; the game's files go in
     * its Data folder. */
    static File dataDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.DATA_DIR);
    }

    /** What a new process would have: the app's static state as it starts. */
    static void freshProcess() {
        EnvShadow.reset();
        set(DmActivity.class, "crashHandlerInstalled", false);
        set(DmActivity.class, "nativeLogReady", false);
        set(DmActivity.class, "bootFailure", 0);
        set(DmActivity.class, "driverRestart", false);
        set(DmActivity.class, "lastStartError", null);
        set(DmActivity.class, "tl2ModsState", 0);
        set(SafeMode.class, "decided", false);
        set(SafeMode.class, "active", false);
        set(VkDrivers.class, "startChecked", false);
    }

    /** Grants or withholds all-files access and creates (or not) the data folder, then launches
     * DmActivity in a new process (its environment plus the given name, value pairs) and runs it until the game has started or an error screen shows. */
    static ActivityController<DmActivity> launch(boolean access, boolean data, String... env) {
        return launch(new Intent(), access, data, env);
    }

    /** The same, with the launch intent's extras. */
    static ActivityController<DmActivity> launch(Intent intent, boolean access, boolean data, String... env) {
        freshProcess();
        for (int i = 0; i + 1 < env.length; i += 2) EnvShadow.ENV.put(env[i], env[i + 1]);
        // The device's shared storage, and the user's all-files access, as the system settings page grants it.
        // This test's own shared storage (a late thread of an earlier test could set it lazily).
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files"));
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), access ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (data) new File(dataDir(), "Data").mkdirs();
        ActivityController<DmActivity> c = Robolectric.buildActivity(DmActivity.class, intent).setup();
        run(c.get(), 10_000);
        return c;
    }

    static ActivityController<DmActivity> start() { return launch(true, true); }

    /** Runs the main looper until the game has started, for at most ms of real time. */
    static void run(DmActivity a, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (a.ready() || a.isFinishing()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end && !(content(a) instanceof TextView));
    }

    /** What the activity shows: the game frame, or the text of a prompt or an error. */
    static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until done holds (work on other threads included), for at most 10 s
     * of real time; returns done's last answer. */
    static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return done.getAsBoolean();
    }

    /** Advances the main looper's clock. */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    /** The stand-in's log: every native call of this run. */
    static String log(Activity a) {
        try {
            File f = new File(a.getFilesDir(), "dm/boot.log");
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every shown TextView in the activity's window. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
