/*
 * Runs a native game inside one Android activity. It prepares files and environment variables,
 * loads the "dm" library, hands it the surface of a SurfaceView and starts it, then forwards
 * touch, key, controller and lifecycle events to static native methods. The start is driven by
 * startHost, which onResume, surfaceChanged and the import and mod threads call again until
 * started is true; later calls skip the steps already done. Native code calls back through static
 * methods that reach the live activity via the weak current reference. Build flags derived from a
 * fixed game word choose the active branches and data folders, and breadcrumbs go to logcat until
 * nativeStart, then to the native log.
 */
package com.elvinex.d2r;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.lorvolin.port135883.Entry;

/** Hosts the native game: surface, input, start-up checks and the pause menu. */
public class DmActivity extends Activity implements SurfaceHolder.Callback, DisplayManager.DisplayListener,
        InputManager.InputDeviceListener, FrontMenu.Host, FrontMenu.Owner, GearHost {
    static final int ASPECT_DEFAULT = 2;
    static final String UPDATE_REPO = "example-owner/example-repo";
    /**
     * Each flag compares a fixed word with the build's game word "dos2". Only the DOS2 comparison
     * matches, so ETERNAL and XC2 are false. TL2, D3 and DOOM become true through the chained ORs,
     * because DOS2 implies TL2, TL2 implies D3 and D3 implies DOOM.
     */
    static final boolean ETERNAL = "eternal".equals("dos2");
    static final boolean XC2 = "xc2".equals("dos2");
    static final boolean DOS2 = "dos2".equals("dos2");
    static final boolean TL2 = "tl2".equals("dos2") || DmActivity.DOS2;
    static final boolean D3 = "d3".equals("dos2") || TL2;
    static final boolean DOOM = "doom".equals("dos2") || ETERNAL || XC2 || D3;
    /**
     * DOOM builds pass this folder under Download to nativeStart as the shared data directory. The
     * chain takes the first flag that holds, so with DOS2 true it is the first name.
     */
    static final String DATA_DIR = DOS2
                    ? "DivinityOriginalSin2Mobile"
                    : TL2 ? "Torchlight2Mobile" : D3 ? "Diablo3Mobile" : XC2 ? "Xenoblade2Mobile" : ETERNAL ? "DOOM Eternal Mobile" : "DOOM Mobile";
    /**
     * Folder name used for the .nomedia marker and reported to the pause menu through dataDirName.
     * Unlike DATA_DIR, it only tells the three D3-family names apart.
     */
    static final String FRONT_DATA_DIR = DOS2 ? "DivinityOriginalSin2Mobile" : TL2 ? "Torchlight2Mobile" : "Diablo3Mobile";

    /** The activity whose native host is alive, for calls coming from native code. */
    private static WeakReference<DmActivity> current = new WeakReference<>(null);

    /**
     * The older broad read and write storage permissions, passed to requestPermissions from the
     * file-access screen.
     */
    private static final String[] LEGACY_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /** What a game pack in Download must contain; copied into app storage on import. */
    private static final String[] IMPORT_ITEMS = { "out", "shaders", "overlay", "derived.tsv", "pack_info.txt" };
    /**
     * Parallel arrays: the language tag at an index goes with the label at the same index.
     */
    static final String[] D3_LANG_CODES = { "", "ru", "en-US", "en-GB" };
    static final String[] D3_LANG_LABELS = { null, "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English (US)",
            "English (UK)" };
    /**
     * With TL2 true this is 2, the wide picture. applyAspectLayout falls back to it when no
     * "aspect" pref is saved.
     */
    static final int D3_ASPECT_DEFAULT = TL2 ? 2 : 0;
    /**
     * TL2 builds keep this choice under their own key and default it to off; the other D3 builds
     * default it to on.
     */
    static final String STRETCH_LOADING_KEY = TL2 ? "tl2_stretch_loading" : "d3_stretch_loading";
    static final boolean STRETCH_LOADING_DEFAULT = !TL2;

    private SurfaceView view;
    private DisplayManager displays;
    private InputManager inputs;
    /**
     * True between onResume and onPause. startHost and openInput do nothing while it is false.
     */
    private boolean resumed;
    /**
     * Set once System.loadLibrary("dm") succeeds. Native calls guarded by it would otherwise throw
     * UnsatisfiedLinkError.
     */
    private boolean libraryLoaded;
    /**
     * Set only after nativeStart returned zero or more. Input reaches the game only while it
     * holds.
     */
    private boolean started;
    /**
     * True while the import thread runs, so repeated startHost calls neither begin a second import
     * nor continue the start.
     */
    private boolean importing;
    private boolean legacyStorageAsked;
    private TouchOverlay touchOverlay;
    private D3PadView doomPad;
    private D3PadView d3Pad;
    private FrameLayout gameFrame;
    private AlertDialog inputDialog;
    private FrontMenu front;
    private SaveTransfer saves;
    private UpdateNotice updates;
    /**
     * Follows the handheld pref: setDocked keeps it in step, and d3RenderSize uses it to size the
     * running game.
     */
    boolean startedHandheld;

    /** The crash handler and the check of the previous run happen once per process. */
    private static boolean crashHandlerInstalled;
    /** True once nativeStart ran: crumbs go to the native log from then on. */
    private static volatile boolean nativeLogReady;

    /**
     * Lines written before the native log is up. crumb stops adding at 64 entries, and flushCrumbs
     * replays them after nativeStart.
     */
    private final ArrayList<String> pendingCrumbs = new ArrayList<>();
    /** The aspect the running game started with; -1 until the game starts. */
    int startedAspect = -1;

    /**
     * Creates an empty .nomedia file in the game's Download folder, which keeps media scanners
     * from listing its images. It does nothing when the folder is missing or the marker already
     * exists, and any failure is ignored.
     */
    static void hideFromGallery() {
        try {
            File base = new File(Environment.getExternalStorageDirectory(), "Download/" + FRONT_DATA_DIR);
            File f = new File(base, ".nomedia");
            if (base.isDirectory() && !f.exists()) f.createNewFile();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Entry.show(this);
        // Debug builds started with the dmArtDump extra only write the touch overlay's art to
        // files/dm/artdump and close, without setting up the game.
        if (BuildConfig.DEBUG && getIntent().getBooleanExtra("dmArtDump", false)) {
            try {
                new TouchOverlay(this, null, null).dumpArt(new File(getFilesDir(), "dm/artdump"));
            } catch (IOException e) {
                Log.e("dm", "art dump: " + e);
            }
            finish();
            return;
        }
        // Published so static callbacks from native code, such as showNativeFailure and
        // showNativeInput, reach this instance.
        current = new WeakReference<>(this);
        drivers = new VkDrivers(this);
        if (DOS2) hideFromGallery();
        // Update checks exist only in DOS2 builds; updates() reports them by testing this field
        // for null.
        if (DOS2) updates = new UpdateNotice(new Updates());
        // Runs before checkLastRun, whose toast reads the language from the shared prefs through
        // d3Ui.
        moveUiLang();
        // Runs before anything else can write a fresh crumb on top of the run being inspected.
        if (DOOM) checkLastRun();
        // SafeMode reads the launch intent here, before the game starts. Its firstFrames,
        // gameStarted and onResume hooks are called later from startHost and onResume.
        if (DOS2) { safe = new SafeMode(this); safe.atStart(getIntent()); }
        displays = getSystemService(DisplayManager.class);
        // Both listeners are removed in onDestroy. Display events resend the refresh rate and
        // rotation, and device events recompute whether the on-screen pad shows.
        if (displays != null) displays.registerDisplayListener(this, null);
        inputs = getSystemService(InputManager.class);
        if (inputs != null) inputs.registerInputDeviceListener(this, null);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draws into the cutout on every edge and, with the decor not fitting system windows,
        // under the system bars. The touch overlay later reads the cutout insets to keep its
        // buttons clear.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // The game renders into this SurfaceView. Its callbacks hand the surface to native code
        // and retry startHost.
        view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        gameFrame = new FrameLayout(this);
        gameFrame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Letterboxed games need black bars, and a window resize needs the layout recomputed.
        if (XC2 || D3) {
            gameFrame.setBackgroundColor(Color.BLACK);
            // Compares the new size with the old one, so a pure move does nothing. For example, a
            // rotation from 2400x1080 to 1080x2400 changes both sides and fits the surface again.
            gameFrame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (r - l != or - ol || b - t != ob - ot) applyAspectLayout();
            });
        }
        setContentView(gameFrame);
        immersiveBars();
        // From API 33, Back arrives through this callback instead of onBackPressed, so both routes
        // end in backPressed.
        if (DOOM && Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
        }
    }

    View gameSurfaceView() { return view; }

    /** Back: the pad's B where so configured, else the pause menu, else leave. */
    private void backPressed() {
        // Before the game has started, or when there is no pause menu, Back closes the activity.
        if (dos2BackIsB()) { dos2PadB(); return; }
        if (front != null && started) front.back();
        else finish();
    }

    /** DOS2 only: whether Back acts as the pad's B right now (the game runs and nothing
     * of our own is open over it). */
    private boolean dos2BackIsB() {
        // Each condition rules out something that should get Back itself: the pause menu, the
        // pad's edit mode or an open text dialog. Outside DOS2, or without dos2BackB, the result
        // is false.
        return DOS2 && dos2BackB && started && libraryLoaded && front != null && !front.isOpen()
                && (d3Pad == null || !d3Pad.editing()) && inputDialog == null;
    }

    /** Back as a pad key: in the touch UI mode the native escape is tried first; otherwise a
     * down and, shortly after, an up are sent through the pad path. */
    private void dos2PadB() {
        // Repeats within 300 ms are ignored.
        long now = SystemClock.uptimeMillis();
        // dos2BackAt starts at 0, so the first press passes. With presses at 1000 and 1200 ms the
        // second is dropped, and one at 1350 ms passes, because 350 >= 300 and only accepted
        // presses move dos2BackAt.
        if (now - dos2BackAt < 300) return;
        dos2BackAt = now;
        // In touch UI mode the native side may handle escape itself. A result of 1 means it did;
        // any other result, or a missing native method, falls through to the pad key.
        if (dos2UiMode == 2) {
            boolean ok = true;
            int r = 0;
            try { r = nativeDos2Back(); }
            catch (UnsatisfiedLinkError ule) { ok = false; }
            if (ok && r == 1) { Log.i("dm", "[java] back: escape (UI mode touch)"); return; }
        }
        try {
            int fakeId = 32000; // a device id no real device uses
            // Sent as a pad key from a made-up device id, so it takes the same native path as a
            // controller button.
            nativePadKey(fakeId, KeyEvent.KEYCODE_ESCAPE, true);
            // The key-up follows 110 ms later on the view's handler, which gives the game a
            // separate down and up. An UnsatisfiedLinkError at that point is dropped.
            view.postDelayed(() -> {
                try { nativePadKey(fakeId, KeyEvent.KEYCODE_ESCAPE, false); }
                catch (UnsatisfiedLinkError ignored) { }
            }, 110);
            Log.i("dm", "[java] back: pad B (console touch)");
        } catch (UnsatisfiedLinkError e) {
            Log.e("dm", "nativePadKey missing: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // DOOM builds send the older Back callback to the same handler as the API 33 callback.
        if (DOOM) backPressed(); else super.onBackPressed();
    }

    // ---- FrontMenu.Host ----------------------------------------------------------------
    @Override public FrontMenu frontMenu() { return front; }
    @Override public boolean ready() { return started; }
    @Override public void immersive() { immersiveBars(); }
    @Override public void hold(boolean pause) {
        // Before the library loads there is no game to pause. A missing native symbol is only
        // logged, and the game keeps running.
        if (!libraryLoaded) return;
        try { nativeHold(pause); }
        catch (UnsatisfiedLinkError e) { Log.e("dm", "nativeHold missing: the game is not paused (" + e.getMessage() + ")"); }
    }
    @Override public void gameSettings() { new GearSettings(this).show(); }

    /** TL2 gets one extra pause-menu row that opens the mod picker. */
    @Override public String[] portRows() {
        // The mod row is offered only when TL2 holds and DOS2 does not; null means no extra rows.
        // portRow reacts only to row 0, the sole entry.
        return TL2 && !DOS2 ? new String[] { Ui.t(this, "\u041c\u043e\u0434\u044b\u2026", "Mods\u2026") } : null;
    }
    @Override public void portRow(int row) {
        if (TL2 && !DOS2 && row == 0) runOnUiThread(() -> Tl2Gear.showMods(new GearSettings(this), null));
    }
    @Override public FrontMenu.Saves saves() {
        // Created on first use and kept, so applyPendingImport and the pause menu share the same
        // instance.
        if (saves == null) saves = SaveTransfer.forGame(this, DATA_DIR);
        return saves;
    }
    @Override public void quit() {
        Log.i("dm", "[java] quit from the pause menu");
        // Steps run in this order: the session is closed, live logcat stops, the native side is
        // told to quit, boot logs are copied while the process still runs, and only then is the
        // task removed and the process ended with exit code 0.
        if (DOOM) CrashLog.sessionEnd(this);
        CrashLog.stopLiveLogcat();
        try { if (libraryLoaded) nativeQuit(); } catch (UnsatisfiedLinkError ignored) { }
        // Copy the boot logs while this process is still alive.
        if (DOOM && libraryLoaded) CrashLog.mirrorBootLogs(this);
        finishAndRemoveTask();
        System.exit(0);
    }

    /** Starts RestartActivity, which relaunches the game in a new process, and quits this one. */
    void restartGame() {
        Log.i("dm", "[java] restart asked");
        try {
            // The current pid goes along as the "pid" extra. A failure to start RestartActivity is
            // only logged, and quit still runs.
            startActivity(new Intent(this, RestartActivity.class)
                    .putExtra("pid", android.os.Process.myPid()));
        } catch (RuntimeException e) {
            Log.e("dm", "[java] restart: " + e);
        }
        quit();
    }

    @Override public String gameName() {
        return DOS2 ? "Divinity: Original Sin 2" : TL2 ? "Torchlight II" : "Diablo III";
    }
    @Override public int modeKind() { return 1; }
    @Override public boolean updates() { return updates != null; }
    @Override public void checkUpdates() { if (updates != null) updates.checkNow(); }

    /** The handheld/docked switch: live through the native side once the game runs,
     * the saved pref before that. */
    @Override public boolean docked() {
        try {
            // Once the game runs, the native mode decides, and any value other than 0 counts as
            // docked. Before that, or when the method is missing, the "handheld" pref decides,
            // with docked as the default.
            if (libraryLoaded && started) return nativeOpmode() != 0; // 0 = handheld
        } catch (UnsatisfiedLinkError ignored) { }
        return !doomPrefs().getBoolean("handheld", false);
    }
    @Override public boolean setDocked(boolean docked) {
        // The native switch goes first. If it is missing, false is returned and neither the pref
        // nor startedHandheld changes.
        try { nativeSetOpmode(docked ? 1 : 0); } // 0 = handheld, 1 = docked
        catch (UnsatisfiedLinkError e) { Log.e("dm", "nativeSetOpmode missing: " + e.getMessage()); return false; }
        doomPrefs().edit().putBoolean("handheld", !docked).apply();
        startedHandheld = !docked;
        Log.i("dm", "[java] Switch mode -> " + (docked ? "docked" : "handheld"));
        if (DOS2) Tl2Gear.dos2DrsLive(this, !docked, "pause menu mode switch");
        return true;
    }

    UpdateNotice updateNotice() { return updates; }

    /** A breadcrumb line: into the native log once it is up, else logcat and a small
     * queue that is flushed after nativeStart. */
    @Override public void crumb(String line) {
        // When nativeLog throws, the line still reaches logcat but is not queued, because
        // nativeLogReady is already true.
        if (nativeLogReady) {
            try { nativeLog(line); return; } catch (Throwable ignored) { }
        }
        Log.i("dm", "[java] " + line);
        // The queue stops at 64 lines; any later line reaches only logcat.
        if (!nativeLogReady && pendingCrumbs.size() < 64) pendingCrumbs.add(line);
    }

    private void flushCrumbs() {
        // Walks a copy and clears the list first, so crumb, which can append to pendingCrumbs,
        // never changes the list being walked.
        ArrayList<String> l = new ArrayList<>(pendingCrumbs);
        pendingCrumbs.clear();
        for (String s : l) crumb(s);
    }

    /** The file the current log lives in: the native log's or the boot log. */
    private static File currentLog(Context ctx) {
        // Uses the native log's path when the native log is up and the path is non-empty. Any
        // failure, including a missing method, falls back to the boot log.
        if (nativeLogReady) {
            try {
                String p = nativeLogPath();
                if (p != null && !p.isEmpty()) return new File(p);
            } catch (Throwable ignored) { }
        }
        return CrashLog.bootLog(ctx);
    }

    /** Once per process: installs the crash handler, reports a bad end of the previous
     * run and starts the live logcat capture. */
    private void checkLastRun() {
        Context app = getApplicationContext();
        // crashHandlerInstalled is static, so a recreated activity in the same process neither
        // chains a second handler nor checks the last run again.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            // The previous default handler is kept and called last, so normal crash handling still
            // happens. Without one, the process kills itself and exits with code 10.
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    // The whole report step is wrapped, so a failure while writing it still lets
                    // the original exception reach prev.
                    String what = "Java exception on thread \"" + t.getName() + "\": " + e;
                    if (nativeLogReady) {
                        try { nativeLog(what); } catch (Throwable ignored) { }
                    }
                    CrashLog.writeNow(app, what, CrashLog.stackTrace(e), currentLog(app));
                    CrashLog.sessionEnd(app);
                } catch (Throwable x) {
                    Log.e("dm", "crash log: " + x);
                }
                if (prev != null) prev.uncaughtException(t, e);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            });
            // The result is handled on the UI thread. A null file means no report was written, and
            // then nothing is shown.
            String last = CrashLog.checkPrevious(app, (f, why) -> runOnUiThread(() -> {
                if (f == null) return;
                crumb("crash report of the last run written: " + f.getAbsolutePath());
                Toast.makeText(app, d3Ui().getString(R.string.d3_toast_last_crash, f.getAbsolutePath()),
                        Toast.LENGTH_LONG).show();
            }));
            // A non-null summary of the previous run becomes the first crumb of this one.
            if (last != null) crumb(last);
            CrashLog.startLiveLogcat(app);
        }
    }

    /** Safer graphics settings after the phone rebooted during a run: each such reboot
     * raises the step (at most 2); DM_GPU_SAFE=0 clears it. Steps: 0 normal; 1 zero-copy off
     * and saves without RENAME_EXCHANGE; 2 also TU_DEBUG=sysmem,noubwc,nolrz. */
    private void gpuSafeEnv() {
        // The step lives in the shared "front" prefs and survives restarts. For example, it is 0
        // at first; a rebooted last run makes it 1 and shows "step 1 of 2"; another makes it 2;
        // later reboots leave it at 2 without a toast. DM_GPU_SAFE=0 resets a non-zero step to 0.
        SharedPreferences p = getSharedPreferences("front", MODE_PRIVATE);
        int step = p.getInt("gpu_safe_step", 0);
        if ("0".equals(System.getenv("DM_GPU_SAFE")) && step != 0) {
            step = 0;
            p.edit().putInt("gpu_safe_step", 0).commit(); // before nativeStart, so kill-safe
            crumb("gpu safe step cleared (DM_GPU_SAFE=0)");
        } else if (CrashLog.lastRunRebooted && step < 2) {
            step++;
            p.edit().putInt("gpu_safe_step", step).commit(); // before nativeStart, so kill-safe
            boolean ru = UpdateNotice.russianUi(Locale.getDefault().getLanguage());
            Toast.makeText(this, ru
                            ? "Телефон перезагрузился во время прошлого запуска: включены более безопасные настройки графики (шаг "
                                    + step + " из 2)"
                            : "The phone restarted during the last launch: safer graphics settings are on now (step "
                                    + step + " of 2)",
                    Toast.LENGTH_LONG).show();
        }
        // Cleared so a second call in the same process does not count the same reboot twice.
        CrashLog.lastRunRebooted = false;
        try {
            // Zero-copy is forced off from step 1 even if already set. The other two variables are
            // only added when absent, so values already in the environment win.
            if (step >= 1) Os.setenv("DM_GFX_ZEROCOPY", "0", true);
            if (step >= 1 && System.getenv("DM_FS_NO_EXCHANGE") == null)
                Os.setenv("DM_FS_NO_EXCHANGE", "1", true);
            if (step >= 2 && System.getenv("TU_DEBUG") == null)
                Os.setenv("TU_DEBUG", "sysmem,noubwc,nolrz", true);
        } catch (ErrnoException e) {
            crumb("gpu safe step: setenv failed: " + e);
        }
        crumb("gpu safe step " + step + (step == 0 ? " (normal)"
                : step == 1 ? " (zero-copy off, saves without RENAME_EXCHANGE)"
                        : " (zero-copy off, saves without RENAME_EXCHANGE, TU_DEBUG=sysmem,noubwc,nolrz)"));
    }

    /** Writes a report for a start-blocking error once per distinct message and returns
     * the report file shown on screen. */
    private File startErrorReport(String message) {
        // The report file is returned every time. Only the first showing of a given message writes
        // a crumb, ends the session and schedules the write.
        File f = CrashLog.report(this);
        if (message.equals(lastStartError)) return f;
        lastStartError = message;
        crumb("start error shown: " + message.replace('\n', ' '));
        Context app = getApplicationContext();
        File log = currentLog(this);
        CrashLog.sessionEnd(this);
        // The report is written on its own thread after a 300 ms pause, using the log file chosen
        // before the pause.
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            CrashLog.writeNow(app, "start error: " + message, null, log);
        }, "dm-crashlog").start();
        return f;
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above RUNNING_MODERATE are logged. DOS2 also passes every level to the
        // native side once the library is loaded.
        if ((DOOM || DOS2) && level >= TRIM_MEMORY_RUNNING_MODERATE) {
            crumb("trim memory level " + level + (started ? "" : " (game not started)"));
        }
        if (DOS2 && libraryLoaded) {
            try { nativeTrimMemory(level); } catch (UnsatisfiedLinkError ignored) { }
        }
    }

    private void immersiveBars() {
        // Hides the status and navigation bars; a swipe shows them for a moment. It is called
        // again on resume, on window focus and after dialogs close.
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** True with all-files access; otherwise shows a screen that leads to the settings. */
    private boolean ensureFileAccess() {
        // Returning false stops startHost. After the user grants access in settings, onResume
        // calls startHost again, and the check then passes.
        if (SaveTransfer.allFilesAccess(this)) return true;
        boolean legacy = false;
        if (legacy && !legacyStorageAsked) {
            legacyStorageAsked = true;
            requestPermissions(LEGACY_STORAGE, 1);
        }

        // This text replaces the whole content view; startHost puts gameFrame back once access is
        // granted.
        TextView t = new TextView(this);
        t.setText(D3 ? d3Ui().getString(R.string.d3_start_permission)
                      : getString(R.string.dmAndroidPermission));
        t.setTextSize(20);
        t.setPadding(64, 64, 64, 64);
        // A tap opens the system page for this package's all-files access.
        t.setOnClickListener(v -> {
            if (!legacy) startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                requestPermissions(LEGACY_STORAGE, 1);
            else startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        });
        setContentView(t);
        return false;
    }

    /**
     * Null on any read error, including a missing file, which ensureImported treats as no pack.
     */
    private static String readText(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
    }

    /** The PRODUCT= line of a pack_info.txt. */
    private static String packProduct(String info) {
        if (info != null) {
            for (String line : info.split("\n")) {
                if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
            }
        }
        return null;
    }

    /** True when the runtime copy of the game pack is current. A newer pack in the source
     * directory is imported on a thread, and the start resumes when it is done. */
    private boolean ensureImported(File source) {
        // While an import runs, this reports not ready, so startHost waits until the import thread
        // calls it again.
        if (importing) return false;
        File runtime = new File(getFilesDir(), "dm");
        String want = readText(new File(source, "pack_info.txt"));
        String have = readText(new File(runtime, "pack_info.txt"));
        // An import runs only when Download holds a pack_info.txt that differs from the runtime
        // copy. A missing source file skips straight to the runtime check.
        if (want != null && !want.equals(have)) {
            String product = packProduct(want);
            // A new pack whose PRODUCT value differs from the one this build expects is refused
            // before anything is copied.
            if (!"3.3.94012-r44".equals(product)) {
                showStartError(getString(R.string.dmAndroidImportVersion, product));
                return false;
            }
            importing = true;
            TextView t = new TextView(this);
            t.setTextSize(20);
            t.setPadding(64, 64, 64, 64);
            // The progress screen starts at 0 %; the import thread updates the same TextView on
            // the UI thread.
            t.setText(getString(R.string.dmAndroidImporting, 0));
            setContentView(t);
            new Thread(() -> {
                String error = null;
                try {
                    importPack(source, runtime, percent -> runOnUiThread(
                            () -> t.setText(getString(R.string.dmAndroidImporting, percent))));
                } catch (IOException e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                String failure = error;
                // importing is cleared on the UI thread, where startHost reads it. Then either the
                // error is shown or the start continues.
                runOnUiThread(() -> {
                    importing = false;
                    if (failure != null) showStartError(getString(R.string.dmAndroidImportFailed, failure));
                    else startHost();
                });
            }, "dm-import").start();
            return false;
        }
        // The runtime copy is checked as well. When it is absent, have is null and the check
        // passes.
        String product = packProduct(have);
        if (have != null && !"3.3.94012-r44".equals(product)) {
            showStartError(getString(R.string.dmAndroidImportVersion, product));
            return false;
        }
        return true;
    }

    /** Copies every import item into import.part first, then moves them into place. */
    private static void importPack(File source, File runtime, Progress progress) throws IOException {
        // Every item must exist before anything is deleted, so an incomplete pack leaves the
        // runtime copy untouched.
        for (String item : IMPORT_ITEMS) {
            if (!new File(source, item).exists()) throw new IOException("missing " + item);
        }
        File part = new File(runtime, "import.part");
        // Leftovers from an interrupted import are removed first.
        deleteTree(part);
        long sum = 0;
        for (String item : IMPORT_ITEMS) sum += treeSize(new File(source, item));
        long total = sum;
        // Single-element arrays, because the copy lambda can only capture effectively final locals
        // but must update these counters.
        long[] done = {0};
        int[] shown = {-1};
        byte[] buffer = new byte[1 << 20];
        for (String item : IMPORT_ITEMS) {
            copyTree(new File(source, item), new File(part, item), buffer, bytes -> {
                done[0] += bytes;
                // Percent of all bytes so far; Math.max avoids a division by zero for an empty
                // pack. For example, 50 MiB of 200 MiB gives 25, and the callback fires only when
                // the whole number changes.
                int p = (int) (done[0] * 100 / Math.max(1L, total));
                if (p != shown[0]) { shown[0] = p; progress.percent(p); }
            });
        }
        // Only after every item is fully copied are the old items replaced, one at a time: each
        // old one is deleted, and the new one is renamed out of import.part in the same directory.
        for (String item : IMPORT_ITEMS) {
            File from = new File(part, item);
            File to = new File(runtime, item);
            deleteTree(to);
            if (!from.renameTo(to)) throw new IOException("rename " + item);
        }
        deleteTree(part);
    }

    private static long treeSize(File f) {
        // A file counts its length. A directory sums its children recursively, and one that cannot
        // be listed counts 0.
        if (!f.isDirectory()) return f.length();
        long n = 0;
        File[] list = f.listFiles();
        if (list != null) for (File c : list) n += treeSize(c);
        return n;
    }

    static void copyTree(File from, File to, byte[] buffer, Copied copied) throws IOException {
        // Directories are created as needed and walked recursively. One buffer serves every file
        // of the walk.
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to.getName());
            File[] list = from.listFiles();
            if (list == null) throw new IOException("list " + from.getName());
            for (File c : list) copyTree(c, new File(to, c.getName()), buffer, copied);
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("mkdir " + parent.getName());
        // Both streams close even when a read or write fails. The callback gets the byte count of
        // each chunk written.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied.bytes(n);
            }
        }
    }

    static void deleteTree(File f) throws IOException {
        // Children are removed before their directory. A path that does not exist is left alone,
        // and any failed delete throws.
        File[] list = f.isDirectory() ? f.listFiles() : null;
        if (list != null) for (File c : list) deleteTree(c);
        if (f.exists() && !f.delete()) throw new IOException("delete " + f.getName());
    }

    /** Called from native code when the host fails after the start. */
    @SuppressWarnings("unused")
    private static void showNativeFailure(int code) {
        // The code is stored even when no activity is alive, so the next startHost shows the
        // failure instead of starting.
        bootFailure = code;
        DmActivity activity = current.get();
        if (activity != null) {
            // The failure screen is shown on the UI thread, unless the activity was destroyed
            // before then.
            activity.runOnUiThread(() -> {
                if (!activity.isDestroyed()) activity.showBootFailure();
            });
        }
    }

    /**
     * Native host failure code, 0 while there is none. showBootFailure treats -6 as a graphics
     * failure.
     */
    private static volatile int bootFailure;
    /**
     * Static, so the driver restart happens at most once per process.
     */
    private static boolean driverRestart;
    private static String lastStartError; // startErrorReport's de-duplication
    /** DOS2: Back acts as the pad's B (set from DM_DOS2_TOUCHUI / the UI mode). */
    static boolean dos2BackB;
    private SafeMode safe;
    private long dos2BackAt;
    /**
     * Reused buffer that frameStats hands to nativeFrameStats to fill.
     */
    private final float[] gearStats = new float[4];
    /** Devices that have sent real controller input. */
    private final Set<Integer> usedPads = new HashSet<>();
    private String lastInputDevices; // the device list is logged once per change

    /** DOS2: a physical controller is in use. */
    static volatile boolean dos2PadOn;
    private String dos2ShapeLogged; // last picture shape logged, so the line fires on change

    /**
     * Without a live activity, the request is answered at once as cancelled with an empty text.
     * Otherwise the dialog opens on the UI thread, and a non-zero nameRule turns on the name
     * rules.
     */
    private static void showNativeInput(long id, String title, String sub, String guide, String initial,
                                        int maxChars, int nameRule, int numericMax) {
        DmActivity a = current.get();
        if (a == null) {
            nativeTextResult(id, false, "");
            return;
        }
        a.runOnUiThread(() -> a.openInput(id, title, sub, guide, initial, maxChars, nameRule != 0, numericMax));
    }

    /** The text dialog the game asks for; the result always goes back through nativeTextResult. */
    private void openInput(long id, String title, String sub, String guide, String initial,
                           int maxChars, boolean nameRule, int numericMax) {
        // When the activity is paused, finishing or destroyed, or another dialog is already open,
        // the request is answered as cancelled, so the game still gets a result.
        if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
            nativeTextResult(id, false, "");
            return;
        }
        // Touches and pad presses in progress are released before the dialog takes input.
        releaseTouches();
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // A numericMax of 0 or more marks a quantity request and gets the number keyboard.
        // Otherwise the field is plain text without suggestions.
        input.setInputType(numericMax >= 0
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(nameRule ? getString(R.string.dmNameBlankRandom) : guide);
        input.setText(TextInputRules.normalize(initial, maxChars, nameRule, numericMax));
        input.setSelection(input.length());

        // Subtitle and guide are joined with a line break only when both are non-empty: "A" and
        // "B" give "A\nB", and an empty subtitle gives "B". Quantity requests replace the message
        // with the range text.
        String message = sub + (sub.isEmpty() || guide.isEmpty() ? "" : "\n") + guide;
        if (nameRule) message += (message.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule);
        if (numericMax >= 0) message = getString(R.string.dmAndroidQuantityRange, numericMax);
        if (title.isEmpty()) {
            title = getString(nameRule ? R.string.dmNameTitle
                    : numericMax >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle);
        }
        // Shared flag that lets exactly one nativeTextResult go out. The positive button sets it
        // before dismissing, and the dismiss listener sends a cancel only while it is unset.
        boolean[] finished = {false};
        // The positive button gets a null listener here and its real click handler in the show
        // listener. A handler set directly on the button leaves the dialog open when a name is
        // rejected.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.dmConfirm, null)
                .setNegativeButton(R.string.dmCancel, (d, w) -> { })
                .create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
                    // The field is cleared only if it still refers to this dialog.
                    if (inputDialog == dialog) inputDialog = null;
                    if (!finished[0]) {
                        finished[0] = true;
                        nativeTextResult(id, false, "");
                    }
                    if (resumed) immersiveBars();
                });
        dialog.setOnShowListener(d -> {
            Runnable check = () -> {
                // Only name requests are validated: error 1 means too short and 2 an edge problem,
                // each shown on the field. Confirm is enabled only with error 0.
                int error = nameRule ? TextInputRules.nameError(input.getText().toString()) : 0;
                String errorText = error == 1 ? getString(R.string.dmNameTooShort)
                        : error == 2 ? getString(R.string.dmNameEdge) : null;
                input.setError(errorText);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(error == 0);
            };
            // Normalizes the text only while no IME composition is in progress.
            Runnable settle = () -> {
                Editable text = input.getText();
                // During a composition the text is only checked. If normalizing changes the text,
                // setText fires afterTextChanged again, which then checks the normalized text.
                if (BaseInputConnection.getComposingSpanStart(text) >= 0) { check.run(); return; }
                String normalized = TextInputRules.normalize(text.toString(), maxChars, nameRule, numericMax);
                if (normalized.contentEquals(text)) check.run();
                else { input.setText(normalized); input.setSelection(input.length()); }
            };
            // Watches the composing span. When composing starts or stops, it posts settle, so the
            // text is normalized once the IME commits.
            class ComposingWatch implements SpanWatcher {
                boolean composing = BaseInputConnection.getComposingSpanStart(input.getText()) >= 0;
                private void changed(Spannable text) {
                    boolean now = BaseInputConnection.getComposingSpanStart(text) >= 0;
                    if (now != composing) {
                        composing = now;
                        // Deferred: this can run inside the span change itself.
                        input.post(settle);
                    }
                }
                @Override public void onSpanAdded(Spannable text, Object what, int start, int end) { changed(text); }
                @Override public void onSpanRemoved(Spannable text, Object what, int start, int end) { changed(text); }
                @Override public void onSpanChanged(Spannable t, Object w, int os, int oe, int ns, int ne) { changed(t); }
            }
            ComposingWatch composingWatch = new ComposingWatch();
            // Every new Editable the field creates (setText) gets the watch too.
            input.setEditableFactory(new Editable.Factory() {
                @Override public Editable newEditable(CharSequence source) {
                    Editable editable = super.newEditable(source);
                    // Covering the whole text, inclusive at both ends, keeps the watch over text
                    // inserted anywhere.
                    editable.setSpan(composingWatch, 0, editable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    return editable;
                }
            });
            input.getText().setSpan(composingWatch, 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
                @Override public void afterTextChanged(Editable s) { settle.run(); }
            });
            // Replaces the default handler, so the dialog closes only through the dismiss call
            // below.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                Editable editable = input.getText();
                if (BaseInputConnection.getComposingSpanStart(editable) >= 0) {
                    // Accept the visible text: end the composition and normalize it first.
                    BaseInputConnection.removeComposingSpans(editable);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.restartInput(input);
                    String normalized = TextInputRules.normalize(editable.toString(), maxChars, nameRule, numericMax);
                    if (!normalized.contentEquals(editable)) {
                        input.setText(normalized);
                        input.setSelection(input.length());
                    }
                    // A name that still breaks the rules after the composition ends keeps the
                    // dialog open, with its error shown.
                    if (nameRule && TextInputRules.nameError(input.getText().toString()) != 0) {
                        check.run();
                        return;
                    }
                }
                finished[0] = true;
                nativeTextResult(id, true, input.getText().toString());
                dialog.dismiss();
            });
            check.run();
            input.requestFocus();
            if (dialog.getWindow() != null) {
                // Shows the keyboard together with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    private void releaseTouches() {
        // Clears overlay touches and pad presses. If the game runs, it then sends a touch frame
        // with no pointers, so the game sees every finger lifted.
        if (touchOverlay != null) touchOverlay.cancelTouches();
        if (d3Pad != null) d3Pad.releaseAll();
        if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
    }

    private void updateRefresh() {
        if (!libraryLoaded) return;
        // Without an attached display the rate goes out as 0, and the rotation is not sent.
        Display d = view.getDisplay();
        nativeRefresh(d == null ? 0f : d.getRefreshRate());
        if (d != null) nativeRotation(d.getRotation());
    }

    /** A non-virtual gamepad, joystick or d-pad source. */
    private static boolean controller(InputDevice d, int source) {
        // A source matches only when all its bits are set, because the source constants share
        // class bits with other sources.
        if (d == null || d.isVirtual()) return false;
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // A non-controller Back acts as the pad's B where configured; it fires on the up.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && !controller(e.getDevice(), e.getSource())
                && dos2BackIsB()) {
            // Both down and up are consumed. Only an uncancelled up sends the B press, so a held
            // key sends it once.
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) dos2PadB();
            return true;
        }
        // The pause menu sees keys first and may consume them.
        if (front != null && front.key(e)) return true;
        if (DOOM && e.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("dm", "[input] java key " + e.getKeyCode() + " source 0x"
                    + Integer.toHexString(e.getSource()) + " device " + e.getDeviceId()
                    + " started " + started + " dialog " + (inputDialog != null));
        }
        // nativePadKey comes last in the condition, so it runs only for eligible events, and its
        // return value decides whether the key counts as handled. Unhandled keys fall through to
        // the default dispatch.
        if (started && inputDialog == null && (e.getAction() == KeyEvent.ACTION_DOWN || e.getAction() == KeyEvent.ACTION_UP)
                // Controllers, and for DOOM builds keyboard keys too (except Back and Scroll Lock).
                && (controller(e.getDevice(), e.getSource())
                    || (DOOM && ((e.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                            || e.getSource() == InputDevice.SOURCE_UNKNOWN)
                        && e.getKeyCode() != KeyEvent.KEYCODE_BACK
                        && e.getKeyCode() != KeyEvent.KEYCODE_SCROLL_LOCK))
                && nativePadKey(e.getDeviceId(), e.getKeyCode(), e.getAction() == KeyEvent.ACTION_DOWN)) {
            // Only joystick or gamepad sources mark the device as used.
            if (DOOM && controller(e.getDevice(), e.getSource())
                    && (e.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)) != 0)
                padUsed(e.getDeviceId());
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (front != null && front.motion(e)) return true;
        int source = e.getSource();
        // Only joystick move events from real devices reach the game, and only while it runs with
        // no text dialog open.
        if (started && inputDialog == null && e.getAction() == MotionEvent.ACTION_MOVE
                && e.getDevice() != null && !e.getDevice().isVirtual()
                && (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            // Each trigger sends the larger of its two axes, because devices report triggers as
            // either LTRIGGER/RTRIGGER or BRAKE/GAS.
            nativePadAxes(e.getDeviceId(), e.getAxisValue(MotionEvent.AXIS_X),
                    e.getAxisValue(MotionEvent.AXIS_Y), e.getAxisValue(MotionEvent.AXIS_Z),
                    e.getAxisValue(MotionEvent.AXIS_RZ),
                    Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)),
                    Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)),
                    e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y));
            // Only a clear stick or hat movement marks the device as used.
            if (DOOM && (Math.abs(e.getAxisValue(MotionEvent.AXIS_X)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_Z)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_RZ)) > 0.5f
                    || e.getAxisValue(MotionEvent.AXIS_HAT_X) != 0f
                    || e.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0f)) padUsed(e.getDeviceId());
            return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

        @Override public void onInputDeviceAdded(int id) { updatePadVisibility(); }

        @Override public void onInputDeviceChanged(int id) { updatePadVisibility(); }

        @Override public void onInputDeviceRemoved(int id) {
                // The native side forgets the device only once the library is loaded; usedPads is
                // cleaned up in any case.
                if (libraryLoaded) nativePadRemoved(id);
                usedPads.remove(id);
                updatePadVisibility();
        }

        /** Called by both the buttons and the sticks of a real device. */
        private void padUsed(int deviceId) {
                // Visibility is recomputed only the first time a device is used.
                if (usedPads.add(deviceId)) updatePadVisibility();
        }

    /** Hides the on-screen pad while a physical controller is in use, and logs the
     * device list when it changes. */
    void updatePadVisibility() {
        // Nothing to do before either pad view exists.
        if (doomPad == null && d3Pad == null) return;
        boolean any = false;
        StringBuilder inputDevices = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            // The on-screen pad hides if any device has been used and also looks like a
            // controller. For example, a connected controller that has sent no input keeps the pad
            // shown until its first button press or clear stick move.
            boolean usedController = physicalController(d);
            any |= usedController;
            inputDevices.append("\n  ").append(id).append(" \"").append(d.getName())
                    .append("\" sources 0x").append(Integer.toHexString(d.getSources()))
                    .append(d.isVirtual() ? " virtual" : "")
                    .append(d.isExternal() ? " external" : " built-in")
                    .append(looksLikeController(d) ? " controller-like" : "")
                    .append(usedPads.contains(id) ? " used" : "")
                    .append(usedController ? " -> controller" : "");
        }
        String line = inputDevices.toString();
        // The device list is logged only when its text differs from the last one logged.
        if (!line.equals(lastInputDevices)) {
            lastInputDevices = line;
            Log.i("dm", "[input] devices (on-screen pad " + (any ? "hidden: controller" : "shown")
                    + "):" + line);
        }
        if (doomPad != null) doomPad.setControllerMode(any);
        if (d3Pad != null) d3Pad.setControllerMode(any);
        // DOS2 resends the column state only when the controller state flips and the library is
        // loaded.
        if (DOS2 && dos2PadOn != any) {
            dos2PadOn = any;
            if (libraryLoaded) dos2ColumnApply();
        }
    }

    /** Gamepad or joystick source with face buttons and/or a stick: an external device
     * needs one of the two, a built-in device both. */
    private static boolean looksLikeController(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        // Example: an external gamepad with A and B but no X or Y passes through its stick axes. A
        // built-in device needs A, B, X or Y, and both stick axes.
        if ((s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
        boolean[] b = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        boolean buttons = b[0] && b[1] && (b[2] || b[3]);
        boolean axes = d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
        if (d.isExternal()) return buttons || axes;
        return buttons && axes;
    }

    /** A device that both has been used and looks like a controller. */
    private boolean physicalController(InputDevice d) {
        return d != null && usedPads.contains(d.getId()) && looksLikeController(d);
    }

    /**
     * Native entry points provided by the "dm" library; calling one before System.loadLibrary
     * succeeds throws UnsatisfiedLinkError.
     */
    static native void nativeTouch(int count, int[] pointerIds, float[] xs, float[] ys);
    static native void nativePadAxes(int deviceId, float leftX, float leftY, float rightX, float rightY,
                                     float leftTrigger, float rightTrigger,
                                     float dPadX, float dPadY);
    static native boolean nativePadKey(int deviceId, int keyCode, boolean down);
    static native void nativePadRemoved(int deviceId);
    static native float[] nativeDos2HudRects();
    static native boolean nativeTl2MenuOpen();
    static native boolean nativeTl2ToggleMap();
    static native boolean nativeTl2OpenPanel(int panel);
    static native boolean nativeTl2MapHit(float nx, float ny);
    static native boolean nativeTl2UiTab(int tab);
    static native boolean nativeTl2UiListHit(float nx, float ny);
    static native boolean nativeTl2UiDrag(float nx, float ny, float dy, int phase);
    static native boolean nativeTl2UiTap(float nx, float ny);
    static native boolean nativeSetDos2Res3d(int layer, int mode, int limit);
    static native boolean nativeLookDelta(float dx, float dy, float sens);
    static native boolean nativeSetDos2Drs(boolean enabled, int mode);
    static native void nativeSetDrs(boolean enabled);
    static native boolean nativeDos2Touch(int layer, int action, float xNorm, float yNorm);
    static native int nativeDos2UiState();
    static native int nativeDos2UiMode(int mode);
    static native int nativeDos2Back();
    static native boolean nativeSetDos2Column(int state);
    static native String nativeDriverStatus();
    int[] screenSize() { return GearDisplay.screenSize(this); }

    /** The render size the running game started with; null before the start. */
    int[] d3RenderSize() {
        // No size exists until startedAspect is set; aspect 2 means the wide picture.
        if (startedAspect < 0) return null;
        int[] s = screenSize();
        return d3RenderSize(startedAspect == 2, startedHandheld, s[0], s[1]);
    }

    /** The game's render size for the screen: wide pictures follow the panel's aspect
     * (16-aligned, capped); handheld mode scales down. */
    static int[] d3RenderSize(boolean wide, boolean handheld, int w, int h) {
        // DOS2 sizes come from dos2Size. For TL2, a 2400x1080 screen is wider than 16:9 (21600 >
        // 17280), so want = round(2400*1080/1080/16)*16 = 2400. Docked then gives 2400x1080, and
        // handheld gives ((1600+8)/16*16 = 1600)x720.
        if (DOS2) return dos2Size(dos2Base, wide, handheld, w, h);
        if (TL2) {
            int want = 1920;
            if (wide && w > 0 && h > 0 && w * 9L > h * 16L)
                want = (int) Math.min(3840L, Math.round(w * 1080.0 / h / 16) * 16);
            if (want <= 1920) return handheld ? new int[] { 1280, 720 } : new int[] { 1920, 1080 };
            return handheld ? new int[] { (want * 2 / 3 + 8) / 16 * 16, 720 } : new int[] { want, 1080 };
        }
        // Example for a wide 2400x1080 screen: bw = round(2000/8)*8 = 2000 and want = 2008/16*16 =
        // 2000. Docked gives 2000x900, and handheld gives (1608/16*16 = 1600)x720. Widths are
        // capped at 4096, then at 3200.
        int want = 1600;
        if (wide && w > 0 && h > 0 && w * 9L > h * 16L) {
            long bw = Math.round(w * 900.0 / h / 8) * 8;
            if (bw > 4096) bw = 4096;
            want = (int) Math.min(3200L, (8 + bw) / 16 * 16);
        }
        if (want <= 1600) return handheld ? new int[] { 1280, 720 } : new int[] { 1600, 900 };
        return handheld ? new int[] { (want * 4 / 5 + 8) / 16 * 16, 720 } : new int[] { want, 900 };
    }

    /** The DOS2 base height for the render size. */
    static int dos2Base = 720;
    /** The aspect from DM_DOS2_FAKE_SCREEN, or 0 or less when not set. */
    static double dos2Fake() { return Dos2Shape.fakeAspect(Os.getenv("DM_DOS2_FAKE_SCREEN")); }

    static int[] dos2Size(int baseH, boolean wide, boolean handheld, int w, int h) {
        // A positive fake aspect from the environment replaces the real screen aspect.
        double fake = dos2Fake();
        double aspect = fake > 0 ? fake : Dos2Shape.aspect(w, h);
        int[] s = Dos2Shape.window(wide ? 2 : 0, baseH, aspect, dos2NarrowMode());
        // When Dos2Shape gives no window, the standard 16:9 sizes are used.
        if (s == null) return handheld ? new int[] { 1280, 720 } : new int[] { 1600, 900 };
        // Above 2560x720 handheld mode scales to 4/5.
        if (s[1] <= 720 && s[0] <= 2560) return s;
        // Example: 3200x900 in handheld becomes ((2560+8)/16*16)x((720+8)/16*16) = 2560x720.
        // 2400x720 stays as it is in both modes.
        return handheld ? new int[] { (s[0] * 4 / 5 + 8) / 16 * 16, (s[1] * 4 / 5 + 8) / 16 * 16 } : s;
    }

    static int[] dos2WideSize(int w, int h) { return dos2WideSize(dos2Base, w, h); }
    static int[] dos2WideSize(int baseH, int w, int h) {
        return Dos2Shape.wideSize(baseH, Dos2Shape.aspect(w, h));
    }

    /** DM_DOS2_NARROW (DM_DOS2_WIDE_TALL as the older name): 0 bars, 1 letterbox, 2 tall. */
    static int dos2NarrowMode() {
        // The older variable name is passed along with the new one, and Dos2Shape.narrowMode
        // decides which one wins.
        return Dos2Shape.narrowMode(Os.getenv("DM_DOS2_NARROW"), Os.getenv("DM_DOS2_WIDE_TALL"));
    }

    /** Sizes the game surface in the frame for the picture shape and logs the result on change. */
    private void dos2FitSurface(int shape) {
        // Without a fake aspect, GearDisplay lays out the surface. With one, the rectangle is
        // computed here once the frame has a size.
        double fake = dos2Fake();
        int nm = dos2NarrowMode();
        int[] sc = screenSize();
        double a = fake > 0 ? fake : Dos2Shape.aspect(sc[0], sc[1]);
        boolean bars = Dos2Shape.bars(shape, a, nm);
        int fw = gameFrame.getWidth();
        int fh = gameFrame.getHeight();
        if (fake <= 0) {
            GearDisplay.fitSurface(view, gameFrame, bars);
        } else if (fw > 0 && fh > 0) {
            int[] r = Dos2Shape.surfaceRect(fw, fh, bars, fake);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r[2], r[3], android.view.Gravity.CENTER);
            FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Layout params are replaced only when they differ, so an unchanged shape causes no
            // new layout pass.
            if (cur == null || cur.width != lp.width || cur.height != lp.height || cur.gravity != lp.gravity)
                view.setLayoutParams(lp);
        }
        int[] r = Dos2Shape.surfaceRect(fw, fh, bars, fake);
        String msg = String.format(Locale.ROOT,
                "picture shape %d, screen %s %.3f:1%s, DM_DOS2_NARROW=%s: game view %s %dx%d at (%d,%d) in the frame %dx%d",
                shape,
                fake > 0 ? "DM_DOS2_FAKE_SCREEN=" + Os.getenv("DM_DOS2_FAKE_SCREEN") : sc[0] + "x" + sc[1],
                a,
                shape == 2 && Dos2Shape.narrower(a)
                        ? bars ? " narrower than 16:9 -> widescreen shown as 16:9 with black bars"
                                : " narrower than 16:9 (old way)"
                        : "",
                new String[] { "bars", "letterbox", "tall" }[nm],
                bars ? "16:9" : "full", r[2], r[3], r[0], r[1], fw, fh);
        // Logged only after the frame has a width, and only when the message changes.
        if (fw > 0 && !msg.equals(dos2ShapeLogged)) {
            dos2ShapeLogged = msg;
            crumb(msg);
        }
    }

    SurfaceView gameSurface() { return view; }

    /** Touches outside the pad's controls go to the game. */
    static boolean dos2Touch;
    /** 0 = switch, 1 = hybrid, 2 = touch. */
    static volatile int dos2UiMode = 1;
    /**
     * Column behaviour while a controller is in use: 0 forces state 2, 1 raises the state to at
     * least 1, and 2 leaves the base state.
     */
    static int dos2ColPad = 1;
    /**
     * Column state sent when no controller is in use.
     */
    static int dos2ColBase;
    static boolean dos2LStickOff = false;
    static boolean dos2RStickOff = true;

    /** "0", "1", "2", or a name starting with "switch" / "touch"; anything else is hybrid (1). */
    static int dos2UiModeParse(String s) {
        // Examples: " 2 " gives 2, "switch-pro" gives 0 and "touchscreen" gives 2, while null or
        // "3" give 1.
        if (s == null) return 1;
        String v = s.trim();
        if (v.equals("0") || v.equals("1") || v.equals("2")) return v.charAt(0) - '0';
        if (v.startsWith("switch")) return 0;
        if (v.startsWith("touch")) return 2;
        return 1;
    }

    /** The column state sent to the game; a controller in use changes it per dos2ColPad. */
    static int dos2ColumnState() {
        // Example: with base 0 and a controller in use, this gives 2 when dos2ColPad is 0, 1 when
        // it is 1, and 0 when it is 2. Without a controller, the base is sent.
        if (dos2PadOn && dos2ColPad != 2) {
            if (dos2ColPad == 0) return 2;
            return Math.max(dos2ColBase, 1);
        }
        return dos2ColBase;
    }

    static void dos2ColumnApply() {
        if (!DOS2) return;
        // Throwable is caught, so a missing native method or an early call never stops the caller.
        try { nativeSetDos2Column(dos2ColumnState()); } catch (Throwable ignored) { }
    }

    SharedPreferences doomPrefs() {
        // Per-game graphics prefs, also served as gamePrefs to the settings screen.
        return getSharedPreferences("doom_graphics", MODE_PRIVATE);
    }

    @Override public Activity activity() { return this; }
    @Override public String dataDirName() { return FRONT_DATA_DIR; }
    @Override public SharedPreferences gamePrefs() { return doomPrefs(); }
    @Override public FrontMenu.Pad pad() { return d3Pad != null ? d3Pad : doomPad; }
    @Override public FrontMenu front() { return front; }
    @Override public boolean libraryLoaded() { return libraryLoaded; }
    @Override public boolean started() { return started; }

    @Override public List<GearSettings.Section> gearSections(GearSettings g) {
        return Tl2Gear.sections(this, g);
    }
    @Override public String driverStatus() { return nativeDriverStatus(); }
    @Override public float[] frameStats() {
        // A failed native call sets only the first slot to 0; the rest keep their last values.
        try { nativeFrameStats(gearStats); } catch (Throwable t) { gearStats[0] = 0; }
        return gearStats;
    }
    @Override public boolean driverMultiPick() { return true; }
    @Override public VkDrivers drivers() { return drivers; }
    @Override public File logsDir() { return CrashLog.dir(this); }
    private VkDrivers drivers;

    @Override public SafeMode safeMode() { return safe; }
    @Override public String safeModeStatus() {
        if (!libraryLoaded) return null;
        try { return nativeSafeModeStatus(); } catch (UnsatisfiedLinkError e) { return null; }
    }
    @Override public String safeModeEvent() {
        if (!libraryLoaded) return null;
        try { return nativeSafeModeEvent(); } catch (UnsatisfiedLinkError e) { return null; }
    }
    static native String nativeSafeModeStatus();
    static native String nativeSafeModeEvent();

    void showDoomSettings() { new GearSettings(this).show(); }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or failed pick passes null data to DriverManager.
        if (req == DriverManager.REQUEST) DriverManager.picked(this, res == RESULT_OK ? data : null);
    }

    /** Moves the UI language from the old per-game prefs to the shared "front" prefs. */
    private void moveUiLang() {
        SharedPreferences p = doomPrefs();
        // Only an old value is moved. If the shared prefs already hold one, that value wins and
        // the old entry is just removed.
        if (!p.contains("ui_lang")) return;
        SharedPreferences frontPrefs = getSharedPreferences("front", MODE_PRIVATE);
        if (!frontPrefs.contains("ui_lang"))
            frontPrefs.edit().putString("ui_lang", p.getString("ui_lang", "")).apply();
        p.edit().remove("ui_lang").apply();
    }

    static String hardwareSummary() { return VkDrivers.hardwareSummary(); }
    static String readSmall(File f) throws IOException { return VkDrivers.readSmall(f); }

    /** A context in the chosen UI language. */
    Context d3Ui() {
        // An empty language follows the system. Otherwise a copy of the configuration with the
        // chosen locale yields a localized context.
        String lang = getSharedPreferences("front", MODE_PRIVATE).getString("ui_lang", "");
        if (lang.isEmpty()) return this; // follow the system
        Configuration c = new Configuration(getResources().getConfiguration());
        c.setLocale(Locale.forLanguageTag(lang));
        return createConfigurationContext(c);
    }

    private void applyPendingImport() {
        // A message that starts with "!" is shown without that mark.
        String msg = ((SaveTransfer) saves()).applyPending();
        if (msg != null) Toast.makeText(this, msg.startsWith("!") ? msg.substring(1) : msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Static and volatile, so the value survives activity recreation within the process and is
     * read across threads.
     */
    private static volatile int tl2ModsState; // TL2 only: 0 not asked, 1 preparing, 2 done
    /** Prepares the selected TL2 mods off the main thread, with a progress dialog, and
     * then starts the game; failures are shown as a toast. */
    private void prepareTl2Mods() {
        // State 1 blocks a second preparation while this one runs; startHost returns early until
        // the state becomes 2.
        tl2ModsState = 1;
        Context ui = d3Ui();
        Context app = getApplicationContext();
        SharedPreferences p = doomPrefs();
        int todo = Tl2Mods.pending(this, p);
        // No dialog appears when no mod needs preparing, but the thread still runs and starts the
        // host.
        AlertDialog dialog = todo == 0 ? null : new AlertDialog.Builder(this)
                .setTitle(ui.getString(R.string.tl2_mods_title))
                .setMessage(ui.getString(R.string.tl2_mods_preparing, 1, todo, ""))
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Tl2Mods.Outcome o = Tl2Mods.prepare(app, p, (done, total, name) -> {
                // The shown count is done+1, capped at total and at least 1: done 0 of 3 shows "1
                // of 3", and a total of 0 still shows 1.
                if (dialog != null) runOnUiThread(() -> dialog.setMessage(
                        ui.getString(R.string.tl2_mods_preparing, Math.min(done + 1, Math.max(1, total)), total, name)));
            });
            runOnUiThread(() -> {
                if (dialog != null) try { dialog.dismiss(); } catch (RuntimeException ignored) { }
                // At most 40 log lines become crumbs.
                for (int i = 0; i < Math.min(40, o.log.size()); i++) crumb("[tl2 mods] " + o.log.get(i));
                if (!o.failed.isEmpty())
                    Toast.makeText(app,
                            ui.getString(R.string.tl2_mods_failed, TextUtils.join("; ", o.failed)),
                            Toast.LENGTH_LONG).show();
                tl2ModsState = 2;
                // The live activity is looked up again, so a recreated instance continues the
                // start.
                DmActivity a = current.get();
                if (a != null) a.startHost();
            });
        }, "tl2-mods").start();
    }

    /** Lays out the game surface for the chosen aspect (XC2 and D3-family games). */
    void applyAspectLayout() {
        if (!XC2 && !D3) return;
        if (view == null || gameFrame == null) return;
        runOnUiThread(() -> {
            // Worked cases with XC2 false, D3 and TL2 true and the pref defaulting to 2: before
            // the start (startedAspect -1), a pref of 2 stays 2 and a pref of 1 stays 1. After a
            // start with aspect 0, a pref of 2 becomes 0, so a switch to wide waits for a restart.
            // A game started wide stays 2.
            int aspect = XC2 && startedAspect == 2 ? 2
                    : doomPrefs().getInt("aspect", XC2 ? 2 : D3_ASPECT_DEFAULT);
            if (D3) {
                aspect = startedAspect != 2 && (!TL2 || startedAspect >= 0 || aspect != 2)
                        ? (aspect == 2 ? 0 : aspect) : 2;
            }
            // DOS2 fits the surface to the picture shape. The other builds letterbox only when the
            // aspect is 0.
            if (DOS2) { dos2FitSurface(aspect); return; }
            GearDisplay.fitSurface(view, gameFrame, aspect == 0);
        });
    }

    /** Brings the game up step by step; called again from onResume, the surface callbacks
     * and the background steps until the game has started. */
    private void startHost() {
        // A native failure reported earlier takes precedence over any further start step.
        if (bootFailure != 0) { showBootFailure(); return; }
        // Each call stops here once the game has started, during an import, while paused, or while
        // file access is missing.
        if (started || importing || !resumed || !ensureFileAccess()) return;
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File importDir = new File(downloadDir, "S2X/D2R Mobile/android");
        if (!DOOM && !libraryLoaded && !ensureImported(importDir)) return;
        // Puts the game frame back after an error, permission or import screen replaced it.
        if (gameFrame.getParent() == null) setContentView(gameFrame);

        // TL2: the selected mods are prepared before the library loads.
        if (TL2 && !libraryLoaded && tl2ModsState != 2) {
            // Only the first call starts the preparation; later calls wait for state 2.
            if (tl2ModsState == 0) prepareTl2Mods();
            return;
        }

        if (!libraryLoaded) {
            File externalDir = getExternalFilesDir(null);
            File data = new File(getFilesDir(), "dm");
            // The runtime data lives in app files. If its patched binary is not readable there,
            // the copy in the external files directory is used.
            if (!new File(data, "out/main.patched.bin").canRead() && externalDir != null)
                data = new File(externalDir, "dm");
            // DM_DERIVED must be set before the library loads. A setenv failure ends the start
            // with the storage error.
            try { Os.setenv("DM_DERIVED", new File(data, "derived.tsv").getAbsolutePath(), true); }
            catch (ErrnoException e) {
                showStartError(getString(R.string.dmAndroidStorage));
                return;
            }
            // The environment is set before the library loads.
            if (DOOM) {
                applyPendingImport();
                GearSettings.applyEnv(this);
            }
            if (DOS2) gpuSafeEnv();
            if (DOS2) dos2TouchScaleEnv();
            if (DOOM) try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The value holds the package name, the version name and the version code in
                // parentheses, plus " debug" on debug builds.
                Os.setenv("DM_APP_VERSION", getPackageName() + " " + pi.versionName
                        + " (" + pi.getLongVersionCode() + ")" + (BuildConfig.DEBUG ? " debug" : ""), true);
            } catch (Exception ignored) { }
            // A load failure is logged and shown. libraryLoaded stays false, so a later call tries
            // again.
            try { System.loadLibrary("dm"); libraryLoaded = true; }
            catch (UnsatisfiedLinkError e) {
                crumb("loadLibrary(dm) failed: " + e.getMessage());
                showStartError(getString(R.string.dmAndroidLibrary));
                return;
            }
            // Gives the native side the application context right after loading.
            nativeContext(getApplicationContext());
        }

        if (D3 && d3Pad == null) {
            d3Pad = new D3PadView(this);
            if (DOS2) {
                // Debug extras: draw the pad on the window instead of its own surface, and a test stall.
                boolean hwui = getIntent().getBooleanExtra("dmPadHwui", false);
                // A negative dmPadStallMs is clamped to 0.
                PadSurface.stallMs = Math.max(0, getIntent().getIntExtra("dmPadStallMs", 0));
                // The pad's surface is added before the pad view, so the pad view lies above it.
                if (!hwui) gameFrame.addView(d3Pad.attachSurface(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                crumb("pad drawn " + (hwui ? "on the window (HWUI, dmPadHwui)" : "on its own surface (draw thread dm-pad-draw)")
                        + (PadSurface.stallMs > 0 ? ", test stall " + PadSurface.stallMs + " ms" : ""));
            }
            gameFrame.addView(d3Pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            updatePadVisibility();
        } else if (DOOM && !D3 && doomPad == null) {
            doomPad = new D3PadView(this);
            gameFrame.addView(doomPad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            updatePadVisibility();
        }
        // The pause menu attaches to a pad, so it is built only once either pad exists.
        if (front == null && (d3Pad != null || doomPad != null)) front = new FrontMenu(this, this, d3Pad != null ? d3Pad : doomPad, gameFrame);
        if (touchOverlay == null && !DOOM) {
            int[] game = {
                    R.string.dmAndroidAttack, R.string.dmAndroidSkill1, R.string.dmAndroidSkill2,
                    R.string.dmAndroidSkill3, R.string.dmAndroidSkill4, R.string.dmAndroidPortal,
                    R.string.dmAndroidPotion1, R.string.dmAndroidPotion2, R.string.dmAndroidPotion3,
                    R.string.dmAndroidPotion4, R.string.dmAndroidMenu, R.string.dmAndroidMap,
                    R.string.dmAndroidMove, R.string.dmAndroidSwap, R.string.dmAndroidDifficulty};
            int[] nav = {
                    R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction,
                    R.string.dmAndroidBind, R.string.dmAndroidNext};
            String[] gameLabels = new String[game.length];
            String[] navLabels = new String[nav.length];
            for (int i = 0; i < game.length; i++) gameLabels[i] = getString(game[i]);
            for (int i = 0; i < nav.length; i++) navLabels[i] = getString(nav[i]);
            // Labels are resolved here, so the overlay gets plain strings in this order.
            touchOverlay = new TouchOverlay(this, gameLabels, navLabels);
            // Keeps the buttons clear of the display cutout.
            touchOverlay.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets c = insets.getInsets(WindowInsets.Type.displayCutout());
                touchOverlay.setSafeInsets(c.left, c.right, c.bottom);
                return insets;
            });
            gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Asks for insets at once, so the cutout margins are known for the overlay's first
            // layout.
            touchOverlay.requestApplyInsets();
        }
        // Without a valid, laid-out surface the start waits; surfaceChanged calls startHost again.
        if (!view.getHolder().getSurface().isValid() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        File externalDir = getExternalFilesDir(null);
        // nativeStart needs the external files directory; without it the start stops with the
        // storage error.
        if (externalDir == null) {
            showStartError(getString(R.string.dmAndroidStorage));
            return;
        }

        nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
        updateRefresh();
        // The game data in Download; an older "data" folder directly in Download is used if present.
        File sharedData = new File(downloadDir, "S2X/D2R Mobile/data");
        File legacySharedData = new File(downloadDir, "data");
        // The newer S2X/D2R Mobile/data folder is preferred. The older Download/data folder is
        // used only when the newer one is missing.
        if (!sharedData.isDirectory() && legacySharedData.isDirectory()) sharedData = legacySharedData;
        String dataDir = DOOM ? new File(downloadDir, DATA_DIR).getAbsolutePath() : sharedData.getAbsolutePath();
        if (DOOM) CrashLog.session(this, "fg");
        if (DOS2) try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // DOS2 passes total memory and the low-memory threshold before the start; failures are
            // skipped.
            if (am != null) { am.getMemoryInfo(mi); nativeMemInfo(mi.totalMem, mi.threshold); }
        } catch (UnsatisfiedLinkError | RuntimeException ignored) { }
        if (DOS2) {
            // Both seed files are brought up to date before nativeStart reads them.
            dos2PipeSeed("dos2-pipe-seed.bin");
            dos2PipeSeed("dos2-vkn-seed.bin");
        }
        // This local startResult holds the native result, which is negative on
        // failure.
        int startResult = nativeStart(getFilesDir().getAbsolutePath(), externalDir.getAbsolutePath(), dataDir,
                Locale.getDefault().toLanguageTag());
        if (DOOM) {
            // From here on, crumbs go to the native log. The queued lines are replayed first, then
            // the start result is logged.
            nativeLogReady = true;
            flushCrumbs();
            crumb("nativeStart " + startResult);
        }
        if (D3) padSurfaceEnv();
        if (DOS2) applyAspectLayout();
        if (DOS2) {
            // The touch UI environment is read after the start. Column, frame-rate and sustained
            // settings are applied only when the start succeeded.
            dos2TouchUiEnv();
            if (startResult >= 0) { dos2ColumnApply(); Tl2Gear.dos2FpsApply(this); Tl2Gear.dos2SustainedApply(this); }
        }
        if (startResult < 0) {
            if (DOS2 && startResult == -11) { // damaged archives: name them
                String detail = "";
                try { detail = nativeStartDetail(); } catch (Throwable ignored) { }
                showStartError(d3Ui().getString(R.string.d3_start_damaged_archives, detail));
                return;
            }
            // Known codes map to specific messages, with D3 variants for -2 to -4. Any other
            // negative code, for example -7, shows the generic text with the number.
            int resource = startResult == -2 ? (D3 ? R.string.d3_start_missing_data : R.string.dmAndroidMissingData)
                    : startResult == -3 ? (D3 ? R.string.d3_start_missing_modules : R.string.dmAndroidMissingModules)
                    : startResult == -4 ? (D3 ? R.string.d3_start_missing_shaders : R.string.dmAndroidMissingShaders)
                    : startResult == -5 ? R.string.dmAndroidMissingConfig
                    : startResult == -9 ? R.string.dmAndroidMissingOverlay
                    : startResult == -10 ? R.string.dmAndroidInvalidOverlay : 0;
            showStartError(resource == 0 ? getString(R.string.dmAndroidStartFailed, startResult)
                    : (D3 ? d3Ui() : this).getString(resource));
            return;
        }
        // From here on, input is forwarded and the lifecycle callbacks send focus changes.
        this.started = true;
        GameStateHint.install(this, resumed);
        if (touchOverlay != null) touchOverlay.setInputEnabled(true);
        // Once the first frames are out, SafeMode and the update check are notified.
        drivers.gameStarted(view, () -> { if (safe != null) safe.firstFrames(); if (updates != null) updates.start(); });
        if (safe != null) safe.gameStarted(view);
        nativeFocus(3);
    }

    /** Shows a start error full-screen; DOOM builds add the path of the written report. */
    private void showStartError(String message) {
        // DOOM builds append the report path, and the report is written at most once per distinct
        // message.
        String text = DOOM
                ? message + "\n\n" + d3Ui().getString(R.string.d3_start_report)
                        + startErrorReport(message).getAbsolutePath()
                : message;
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(20);
        t.setPadding(64, 64, 64, 64);
        setContentView(t);
    }

    private void showBootFailure() {
        releaseTouches();
        // A graphics failure after the Vulkan driver fell back restarts once in a new process.
        if (bootFailure == -6 && (driverRestart || drivers.graphicsFailed())) {
            if (!driverRestart) {
                driverRestart = true;
                crumb("restart in a new process: the Vulkan driver fell back to the system driver");
                try {
                    startActivity(new Intent(this, RestartActivity.class)
                            .putExtra("pid", android.os.Process.myPid()));
                } catch (RuntimeException e) {
                    Log.e("dm", "[java] driver restart: " + e);
                    // The flag is reset, so the graphics error shows and a later failure may try
                    // the restart again.
                    driverRestart = false;
                    showStartError(getString(R.string.dmAndroidGraphicsFailed));
                    return;
                }
                if (DOOM) CrashLog.sessionEnd(this);
                finishAndRemoveTask();
                System.exit(0);
            }
            return;
        }
        // -6 shows the graphics error; any other code shows the host-stopped message.
        String message = getString(bootFailure == -6 ? R.string.dmAndroidGraphicsFailed : R.string.dmAndroidHostStopped);
        showStartError(message);
    }

    /** Copies a seed asset into app storage unless the stored copy has the same first
     * 32 bytes; written to a temporary file and renamed into place. On an I/O error the
     * stored copy is deleted. */
    private void dos2PipeSeed(String asset) {
        File pipes = new File(getFilesDir(), asset);
        // Only the first 32 bytes of the asset and the stored file are compared, and a matching
        // header skips the copy.
        byte[] want = new byte[32];
        try (InputStream hdr = getAssets().open(asset)) {
            int hn = 0, r;
            while (hn < want.length && (r = hdr.read(want, hn, want.length - hn)) > 0) hn += r;
            if (pipes.isFile()) {
                byte[] have = new byte[32];
                try (FileInputStream in = new FileInputStream(pipes)) {
                    int n = 0, q;
                    while (n < have.length && (q = in.read(have, n, have.length - n)) > 0) n += q;
                }
                if (Arrays.equals(want, have)) return;
            }
            // Writing to .tmp and then renaming keeps a copy that stops midway from ever sitting
            // under the real name.
            File tmp = new File(getFilesDir(), asset + ".tmp");
            try (InputStream in = getAssets().open(asset);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[1 << 16];
                int k;
                while ((k = in.read(buf)) > 0) out.write(buf, 0, k);
            }
            // If the rename fails, the temporary file is deleted.
            if (!tmp.renameTo(pipes)) tmp.delete();
        } catch (IOException e) {
            if (pipes.isFile()) pipes.delete();
        }
    }

    /** Sets DM_DOS2_TOUCH_MM_PER_1080 from the physical screen size, when the display
     * reports a believable DPI. */
    private void dos2TouchScaleEnv() {
        try {
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(m);
            int[] sc = screenSize();
            if (sc[0] <= 0 || sc[1] <= 0) return;
            // Example: 2400x1080 at 400 dpi on both axes gives a diagonal of 2631.8/400 = 6.58
            // inches, which passes.
            float dpi = (m.xdpi + m.ydpi) / 2f;
            String how = "xdpi " + m.xdpi + " / ydpi " + m.ydpi;
            double inch = Math.hypot(sc[0], sc[1]) / dpi;
            // Believable means 100 to 1000 dpi, x and y within 15 % of each other, and a diagonal
            // of 3.5 to 15 inches; the negated comparisons also reject NaN. Otherwise densityDpi
            // is tried with the same range checks.
            if (!(dpi >= 100f) || !(dpi <= 1000f) || Math.abs(m.xdpi - m.ydpi) > 0.15f * dpi || inch < 3.5
                    || inch > 15.0) {
                dpi = m.densityDpi;
                inch = Math.hypot(sc[0], sc[1]) / dpi;
                how = how + " not believable: densityDpi " + m.densityDpi;
                if (!(dpi >= 100f) || !(dpi <= 1000f) || inch < 3.5 || inch > 15.0) {
                    crumb("touch scale: no believable DPI (" + how
                            + "): DM_DOS2_TOUCH_MM_PER_1080 not set, the touch UI keeps the iPad's sizes");
                    return;
                }
            }
            double shortMm = sc[1] / dpi * 25.4;
            double longMm = 25.4 * (sc[0] / dpi);
            // The height of the largest 16:9 picture that fits the screen. For 2400x1080 at 400
            // dpi, the short side is 68.58 mm and 9/16 of 152.4 mm is 85.73 mm, so 68.6 is set.
            double mm = Math.min(shortMm, 9.0 * longMm / 16.0);
            Os.setenv("DM_DOS2_TOUCH_MM_PER_1080", String.format(Locale.ROOT, "%.1f", mm), true);
            crumb(String.format(Locale.ROOT,
                    "touch scale: window %dx%d px, %.0f dpi (%s), %.1f\" -> the game's picture %.1f mm high: DM_DOS2_TOUCH_MM_PER_1080=%.1f (dm/env wins)",
                    sc[0], sc[1], dpi, how, inch, mm, mm));
        } catch (Throwable t) {
            crumb("touch scale: " + t);
        }
    }

    /** Reads the UI mode and the touch UI switches from the environment after the start. */
    private void dos2TouchUiEnv() {
        try {
            // The environment overrides the UI mode taken from the gear's pref, and a change is
            // logged.
            int m = dos2UiModeParse(Os.getenv("DM_DOS2_UI_MODE"));
            boolean changed = m != dos2UiMode;
            if (changed) {
                crumb("DM_DOS2_UI_MODE: UI mode " + m + " (from the environment, the gear's pref was " + dos2UiMode
                        + ")");
            }
            dos2UiMode = m;
            // Touch mode also turns on touch-as-mouse; dos2Touch is only set here, never cleared.
            if (m == 2) dos2Touch = true;
            // The pad is told when the mode changed or is not hybrid.
            if (d3Pad != null && (changed || m != 1)) d3Pad.dos2UiModeChanged();
        } catch (Throwable ignored) { }
        try {
            String v = Os.getenv("DM_DOS2_TOUCHUI");
            String on = v == null ? "" : v.trim();
            if (!on.isEmpty() && !"0".equals(on) && !dos2Touch) {
                dos2Touch = true;
                crumb("DM_DOS2_TOUCHUI: touches off the pad's controls go to the game (touch as mouse)");
            }
            String b = Os.getenv("DM_DOS2_TOUCHUI_BACK");
            String back = b == null ? "" : b.trim();
            // Example: DM_DOS2_TOUCHUI=1 with no DM_DOS2_TOUCHUI_BACK makes Back act as B, while
            // DM_DOS2_TOUCHUI_BACK=0 keeps Back for the pause menu. In touch mode Back acts as B
            // unless either variable is "0".
            dos2BackB = !on.isEmpty() && !"0".equals(on) && !"0".equals(back);
            if (dos2UiMode == 2 && !"0".equals(back) && !"0".equals(on)) dos2BackB = true;
            if (dos2BackB) {
                crumb(dos2UiMode == 2
                        ? "UI mode touch: Back (gesture / key) = escape; the pause menu opens from the gear button (DM_DOS2_TOUCHUI_BACK=0: Back opens it)"
                        : "DM_DOS2_TOUCHUI: Back (gesture / key) = pad B; the pause menu opens from the pad's gear button (DM_DOS2_TOUCHUI_BACK=0: Back opens it)");
            }
        } catch (Throwable ignored) { }
    }

    /** Saves a new UI mode; a running game is offered a restart, since the mode applies at start. */
    void dos2UiModeChanged(int mode) {
        String[] ru = { "Switch", "\u0433\u0438\u0431\u0440\u0438\u0434", "\u043a\u0430\u0441\u0430\u043d\u0438\u0435" };
        String[] en = { "Switch", "hybrid", "touch" };
        // mode must be 0 to 2, because it indexes both name arrays.
        String name = Ui.t(this, ru[mode], en[mode]);
        // commit writes synchronously, so the pref is stored before a restart that ends the
        // process right away.
        getSharedPreferences("front", MODE_PRIVATE).edit().putInt("dos2_ui_mode", mode).commit();
        if (started && libraryLoaded) {
            crumb("UI mode -> " + mode + " (gear): restart asked");
            new AlertDialog.Builder(this)
                    .setTitle(Ui.t(this, "\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441: " + name,
                            "Interface: " + name))
                    .setMessage(Ui.t(this,
                            "\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u0441\u043c\u0435\u043d\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0441\u0435\u0439\u0447\u0430\u0441? \u041d\u0435\u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u043f\u0440\u043e\u043f\u0430\u0434\u0451\u0442.",
                            "The interface changes after the game restarts. Restart now? Unsaved progress will be lost."))
                    .setPositiveButton(Ui.t(this,
                            "\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c", "Restart"),
                            (d, w) -> {
                                crumb("UI mode -> " + mode + ": restarting");
                                restartGame();
                            })
                    .setNegativeButton(Ui.t(this, "\u041f\u043e\u0437\u0436\u0435", "Later"),
                            (d, w) -> Toast.makeText(this, Ui.t(this,
                                    "\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441: " + name
                                            + " \u2014 \u0441\u043e \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0433\u043e \u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b",
                                    "Interface: " + name + " - from the next launch"), Toast.LENGTH_LONG).show())
                    .show();
            return;
        }
        crumb("UI mode -> " + mode + " (gear, before the start: the start reads the pref)");
    }

    /** DM_PAD_SURFACE (0 window, 1 own surface) and DM_PAD_STALL_MS for the pad drawing. */
    private void padSurfaceEnv() {
        // Only a D3 pad has a surface to move.
        if (d3Pad == null) return;
        String on;
        String stall;
        try {
            String v = Os.getenv("DM_PAD_SURFACE");
            on = v == null ? "" : v.trim();
            String s = Os.getenv("DM_PAD_STALL_MS");
            stall = s == null ? "" : s.trim();
        } catch (Throwable e) {
            return;
        }
        // DM_PAD_SURFACE=0 moves drawing to the window. 1 moves it to its own surface, unless
        // dmPadHwui asked for window drawing or the pad is no longer in gameFrame.
        if ("0".equals(on) && d3Pad.drawsOnSurface()) {
            d3Pad.detachSurface();
            crumb("pad drawn on the window (HWUI, DM_PAD_SURFACE=0)");
        }
        if ("1".equals(on) && !d3Pad.drawsOnSurface() && !getIntent().getBooleanExtra("dmPadHwui", false)
                && d3Pad.getParent() == gameFrame) {
            // The surface is inserted at the pad's index, so it goes below the pad view.
            gameFrame.addView(d3Pad.attachSurface(), gameFrame.indexOfChild(d3Pad),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            crumb("pad drawn on its own surface (draw thread dm-pad-draw, DM_PAD_SURFACE=1)");
        }
        if (!stall.isEmpty()) {
            try {
                // Negative values become 0, and a value that is not a number is ignored.
                PadSurface.stallMs = Math.max(0, Integer.parseInt(stall));
                crumb("pad draw thread test stall " + PadSurface.stallMs + " ms (DM_PAD_STALL_MS)");
            } catch (NumberFormatException ignored) { }
        }
    }

    /**
     * Any display event resends the rate and rotation.
     */
    @Override public void onDisplayAdded(int id) { updateRefresh(); }
    @Override public void onDisplayRemoved(int id) { updateRefresh(); }
    @Override public void onDisplayChanged(int id) { updateRefresh(); }

    @Override protected void onResume() {
        super.onResume();
        // resumed must be true before startHost runs, because startHost returns while it is false.
        resumed = true;
        immersiveBars();
        startHost();
        updateRefresh();
        if (d3Pad != null) d3Pad.setHostResumed(true);
        // A running game gets full focus back. The overlay takes input again only when no boot
        // failure was reported.
        if (started) {
            nativeFocus(3);
            if (touchOverlay != null && bootFailure == 0) touchOverlay.setInputEnabled(true);
            if (safe != null) safe.onResume();
        }
    }

    @Override protected void onPause() {
        // Cleared first, so the text dialog's dismiss listener sees the activity as paused. Its
        // dismissal also sends the cancel result.
        resumed = false;
        if (d3Pad != null) d3Pad.setHostResumed(false);
        if (inputDialog != null) inputDialog.dismiss();
        releaseTouches();
        if (touchOverlay != null) touchOverlay.setInputEnabled(false);
        if (started) nativeFocus(0);
        super.onPause();
    }

    @Override protected void onStart() {
        super.onStart();
        if (started) {
            nativeFocus(2);
            // DOOM sessions are marked foreground and background as the activity starts and stops,
            // but not after a boot failure.
            if (DOOM && bootFailure == 0) CrashLog.session(this, "fg");
        }
    }

    @Override protected void onStop() {
        if (started) {
            nativeFocus(1);
            if (DOOM && bootFailure == 0) CrashLog.session(this, "bg");
        }
        if (DOOM && libraryLoaded) {
            Context app = getApplicationContext();
            // Boot logs are copied off the main thread on every stop.
            new Thread(() -> CrashLog.mirrorBootLogs(app), "dm-logcopy").start();
        }
        HeroWidgetProvider.requestUpdate(this);
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (updates != null) updates.dismiss();
        // Only a real finish ends the session; a recreation for a configuration change does not.
        if (DOOM && isFinishing()) {
            crumb("activity finishing");
            CrashLog.sessionEnd(this);
        }
        if (displays != null) displays.unregisterDisplayListener(this);
        if (inputs != null) inputs.unregisterInputDeviceListener(this);
        if (inputDialog != null) inputDialog.dismiss();
        // Cleared only if no newer activity has replaced it.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing window focus releases any touches still held.
        if (focused) immersiveBars();
        else releaseTouches();
    }

    /**
     * Nothing happens until surfaceChanged supplies the size.
     */
    @Override public void surfaceCreated(SurfaceHolder h) { }

    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {
        // Hands the new surface and size to the game, then retries the start, which may have been
        // waiting for a valid surface.
        if (libraryLoaded) nativeSurface(h.getSurface(), w, ht);
        updateRefresh();
        startHost();
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        releaseTouches();
        // Touches are released, and native code is told the surface is gone before it is
        // destroyed.
        if (libraryLoaded) nativeSurface(null, 0, 0);
    }

    static native void nativeContext(Object context);
    static native int nativeStart(String dataDir, String externalDir, String sharedDataDir,
                                  String languageTag);
    static native String nativeStartDetail();
    static native void nativeSurface(Object surface, int width, int height);
    /**
     * Focus levels sent by the lifecycle methods: 3 resumed, 2 started, 1 stopped, 0 paused.
     */
    static native void nativeFocus(int state);
    static native void nativeRefresh(float refreshRate);
    static native void nativeHold(boolean hold);
    static native void nativeLog(String line);
    static native String nativeLogPath();
    static native void nativeTrimMemory(int level);
    /** The handheld/docked switch; 0 = handheld, 1 = docked. */
    static native void nativeSetOpmode(int mode);
    static native int nativeOpmode();
    static native void nativeRotation(int rotation);
    static native void nativeQuit();
    static native void nativeMemInfo(long totalMem, long threshold);
    static native void nativeFrameStats(float[] out);
    static native void nativeTextResult(long id, boolean ok, String text);

    /** What the update notice needs from this activity. */
    private final class Updates implements UpdateNotice.Host {
        @Override public Activity activity() { return DmActivity.this; }
        @Override public String appName() { return "Divinity Original Sin 2 Mobile"; }
        @Override public String repoSlug() { return "example-owner/example-repo"; }
        @Override public String currentVersion() { return "0.3.5"; }
        @Override public int requiredGameFiles() { return 0; }
        @Override public File gameFilesStamp() { return null; }
        @Override public int gameFilesBaseline() { return 0; }
        @Override public String gameFilesFeatures(int have, int need) { return ""; }
        @Override public SharedPreferences prefs() { return DmActivity.this.getSharedPreferences("front", MODE_PRIVATE); }
        @Override public String text(String key, Object... args) { return GearText.s(DmActivity.this, key, args); }
        @Override public void crumb(String line) { DmActivity.this.crumb(line); }
        @Override public void immersive() { DmActivity.this.immersiveBars(); }
        /** Only over a running game with nothing else open. */
        @Override public boolean canShowNotice() {
            // The notice shows only over a running, focused, resumed game with no text dialog,
            // pause menu or pad editor open.
            return resumed && started && !isFinishing() && hasWindowFocus() && inputDialog == null
                    && (front == null || !front.isOpen())
                    && (d3Pad == null || !d3Pad.editing());
        }
        @Override public boolean holdGame(boolean on) {
            // Holding is refused while the pause menu is open, and pad presses are released first.
            // Releasing is always passed on to hold.
            if (on) {
                if (front != null && front.isOpen()) return false;
                if (d3Pad != null) d3Pad.releaseAll();
            }
            hold(on);
            return true;
        }
    }

    /**
     * Import progress in whole percent, reported from the import thread.
     */
    private interface Progress {
        void percent(int percent);
    }

    /**
     * Receives the byte count of each copied chunk.
     */
    interface Copied {
        void bytes(long bytes);
    }
}
