package com.elvinex.d2r;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Writes crash reports: native crashes, ANRs, signals and system kills. A report joins
 * version/device data, the head and tail of the native boot.log and the logcat of the
 * process, and is stored as {@code crash.txt} in {@link #dir}; the previous report becomes
 * {@code crash.prev.txt}.<br>
 * A tiny session marker ({@code dm-session.txt}) runs next to it; on the next launch
 * {@link #checkPrevious} enters the process exit reason ({@code ApplicationExitInfo}:
 * native crash vs ANR vs OOM kill) in the report.
 */
final class CrashLog {
    /** Number of logcat lines taken into a report. */
    static final int LOGCAT_LINES = 4000;
    /** Largest boot log copied whole; a bigger one keeps its head and this much of its tail. */
    static final long MIRROR_MAX = 8L * 1024 * 1024;
    /** Size of the initialization part of the boot.log (log head). */
    static final int HEAD_BYTES = 48 * 1024;
    /**
     * Size of the log tail kept in a report, read from the end of the boot.log.
     */
    static final int TAIL_BYTES = 512 * 1024;
    /** Marker left by the native crash handler. */
    static final String NATIVE_MARK = "dm-crash.txt";
    /** Session marker: pid, state and start time of the running process. */
    static final String SESSION = "dm-session.txt";
    /** Set when the previous run ended with a restart of the phone rather than a death of the process. */
    static volatile boolean lastRunRebooted;

    private CrashLog() {}

    /** Where the report lands: the public log folder under Downloads once all-files access is
     *  granted, otherwise the app's external files dir, and the internal files dir as the last
     *  fallback. */
    static File dir(Context c) {
        // The public folder is tried only with all-files access, and used only when it exists or
        // can be made and is writable. Threads may make a folder at once, so each is checked after
        // mkdirs rather than by its answer.
        File pub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.FRONT_DATA_DIR + "/logs");
        try {
            if (SaveTransfer.allFilesAccess(c)) {
                pub.mkdirs();
                if (pub.isDirectory() && pub.canWrite()) return pub;
            }
        } catch (RuntimeException ignored) {}
        File ext = c.getExternalFilesDir(null);
        File d = ext != null ? new File(ext, "logs") : new File(c.getFilesDir(), "logs");
        // If the external logs folder cannot be made, the internal files dir is the last choice.
        d.mkdirs();
        if (!d.isDirectory())
            d = new File(c.getFilesDir(), "logs");
        // The result is not checked here; callers find out when they open a file in this folder.
        d.mkdirs();
        return d;
    }

    static File report(Context c) { return new File(dir(c), "crash.txt"); }

    /** Copies the native boot logs into {@link #dir}, each cut to its head and a
     *  {@link #MIRROR_MAX} tail. */
    static void mirrorBootLogs(Context c) {
        File log = bootLog(c);
        File d = dir(c);
        if (sameFile(log.getParentFile(), d)) return;   // the logs already live there
        copyLog(log, new File(d, "boot.log"));
        copyLog(new File(log.getParentFile(), "boot.prev.log"), new File(d, "boot.prev.log"));
    }

    private static void copyLog(File from, File to) {
        try {
            if (!from.isFile()) return;
            try (RandomAccessFile in = new RandomAccessFile(from, "r");
                 OutputStream out = new FileOutputStream(to)) {
                long n = in.length();
                byte[] buf = new byte[64 * 1024];
                // A log larger than MIRROR_MAX + HEAD_BYTES keeps its first 48 KB, a note on the
                // gap and its last 8 MB. For a 20 MB log the note reports 20 MB - 48 KB - 8 MB
                // left out. A smaller log is copied whole by the loop below.
                if (n > MIRROR_MAX + HEAD_BYTES) {
                    byte[] head = new byte[HEAD_BYTES];
                    in.readFully(head);
                    out.write(head);
                    out.write(("\n---- [" + (n - HEAD_BYTES - MIRROR_MAX)
                            + " bytes left out] ----\n").getBytes(StandardCharsets.UTF_8));
                    // Jump to the start of the kept tail; the copy loop then runs from here to the
                    // end.
                    in.seek(n - MIRROR_MAX);
                }
                for (int k; (k = in.read(buf)) > 0; ) out.write(buf, 0, k);
            }
        } catch (IOException e) {
            Log.w("dm", "crash log: copy " + from + ": " + e);
        }
    }

    /** The log currently receiving this run's output: the most recently modified of the
     *  candidates, the internal one when none exists. */
    static File bootLog(Context c) {
        File a = new File(c.getFilesDir(), "dm/boot.log");
        File ext = c.getExternalFilesDir(null);
        File b = ext == null ? null : new File(ext, "dm/boot.log");
        File pub = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.FRONT_DATA_DIR + "/logs"), "boot.log");
        File best = null;
        for (File f : new File[]{ a, b, pub }) {
            // The comparison is strict, so on equal times the earlier candidate wins, with the
            // internal log first. A null external dir is skipped.
            if (f != null && f.isFile() && (best == null || f.lastModified() > best.lastModified())) best = f;
        }
        // If no candidate exists, the internal path is returned even though the file is absent.
        return best != null ? best : a;
    }

    static boolean sameFile(File x, File y) {
        try {
            // Canonical paths make symlinked or relative paths to one folder compare equal. On
            // IOException the folders count as different, so the logs are copied.
            return x != null && y != null && x.getCanonicalPath().equals(y.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** Size cap of the live logcat file, in KB. */
    static final int LIVE_LOGCAT_KB = 8 * 1024;

    private static Process liveLogcat;

    /** Streams this process's logcat into its own rolling file during the whole run.
     *  Idempotent. */
    static synchronized void startLiveLogcat(Context c) {
        // The null check under the class lock makes repeated calls start only one logcat. If the
        // start failed, the field stays null and a later call retries.
        if (liveLogcat != null) return;
        File d = dir(c);
        File f = new File(d, "logcat.txt");
        File prev = new File(d, "logcat.prev.txt");
        if (f.isFile()) {   // keep the previous run's log
            prev.delete();
            if (!f.renameTo(prev)) f.delete();
        }
        new File(d, "logcat.txt.1").delete();   // rotated part of an earlier run
        try {
            // logcat rotates the file at LIVE_LOGCAT_KB (8 MB) and keeps one rotated part,
            // logcat.txt.1. A run therefore holds up to about 16 MB on disk.
            liveLogcat = new ProcessBuilder("logcat", "-v", "threadtime",
                    "-b", "main,system,crash", "--pid=" + android.os.Process.myPid(),
                    "-f", f.getAbsolutePath(), "-r", String.valueOf(LIVE_LOGCAT_KB), "-n", "1")
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.w("dm", "live logcat: " + e);
        }
    }

    static synchronized void stopLiveLogcat() {
        // The field is cleared, so a later startLiveLogcat starts a new logcat.
        if (liveLogcat != null) { liveLogcat.destroy(); liveLogcat = null; }
    }

    /** Session marker for the exit-reason report, see the class doc. */
    static void session(Context c, String state) {
        try (FileOutputStream os = new FileOutputStream(new File(c.getFilesDir(), SESSION))) {
            os.write(("pid=" + android.os.Process.myPid() + "\nstate=" + state
                    + "\ntime=" + System.currentTimeMillis() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The marker is synced to storage so it survives a phone restart; the reboot check in
            // checkPrevious relies on its start time.
            try { os.getFD().sync(); } catch (IOException ignored) {}
        } catch (IOException e) {
            Log.w("dm", "crash log: session marker: " + e);
        }
    }

    /** Normal end: the next start must not inherit a stale marker. */
    static void sessionEnd(Context c) { new File(c.getFilesDir(), SESSION).delete(); }

    /** Writes a report right away, on the calling thread. */
    static File writeNow(Context c, String reason, String details, File log) {
        return write(c, reason, details, log, snapshot(log), android.os.Process.myPid(), null);
    }

    /** Callback for {@link #checkPrevious} once the (possibly slow) report was written. */
    interface Done {
        void written(File report, String reason);
    }

    /** Called on the next launch: picks up the native crash report and/or the previous
     *  run's exit reason from the system; runs the (possibly expensive) writing on a
     *  background thread and calls back when done. Returns the notice line for this launch. */
    static String checkPrevious(Context c, Done done) {
        File marker = new File(c.getFilesDir(), NATIVE_MARK);
        File sess = new File(c.getFilesDir(), SESSION);
        // An unreadable marker reads as "" rather than null, so it still counts as present and
        // still leads to a report.
        String mark = readSmall(marker);
        String session = readSmall(sess);
        // Both markers are deleted before anything is evaluated, so each death is reported at most
        // once, even if writing the report fails later.
        marker.delete();
        sess.delete();
        if (mark == null && session == null) return null;

        // pid stays 0 when the session marker is missing or unparsable. The system then returns
        // the latest exit of any pid of this package.
        int pid = 0;
        String state = "?";
        long started = 0;
        if (session != null) {
            for (String l : session.split("\n")) {
                try {
                    if (l.startsWith("pid=")) pid = Integer.parseInt(l.substring(4).trim());
                    else if (l.startsWith("state=")) state = l.substring(6).trim();
                    else if (l.startsWith("time=")) started = Long.parseLong(l.substring(5).trim());
                } catch (NumberFormatException ignored) {}
            }
        }
        int reason = -1, status = 0;
        String exit = null, trace = null;
        try {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            List<ApplicationExitInfo> l = am == null ? null
                    : am.getHistoricalProcessExitReasons(c.getPackageName(), pid, 1);
            // With a known pid, an exit record for another process is ignored rather than reported
            // as this run's end.
            if (l != null && !l.isEmpty() && (pid == 0 || l.get(0).getPid() == pid)) {
                ApplicationExitInfo x = l.get(0);
                reason = x.getReason();
                status = x.getStatus();
                // getPss and getRss are in KB; the shift by 10 turns them into MB.
                exit = "exit reason " + exitName(reason) + " (" + reason + "), status " + status
                        + ", importance " + x.getImportance()
                        + ", pss " + (x.getPss() >> 10) + " MB, rss " + (x.getRss() >> 10) + " MB"
                        + (x.getDescription() != null ? ", \"" + x.getDescription() + "\"" : "");
                if (reason == ApplicationExitInfo.REASON_ANR) trace = readTrace(x);
            }
        } catch (RuntimeException | LinkageError e) {
            exit = "exit reason unavailable: " + e;
        }

        // A marker with the 'external' flag records a signal sent by another process, not a crash.
        String why;
        // Only the explicit state "bg" counts as background. A missing session leaves state "?",
        // which counts as in front.
        boolean front = !"bg".equals(state);   // game in foreground when it died
        if (mark != null && mark.contains(" external="))
            why = "external signal, not a crash: another process sent it (kill; e.g. the developer run script's thread dump)"
                    + " (" + mark.trim().replace('\n', ' ') + ")";
        else if (mark != null)
            why = "native crash (" + mark.trim().replace('\n', ' ') + ")";
        else if (reason >= 0) {
            // Crashes always count; kills, low memory and failed self-exits only while in front.
            boolean bad = reason == ApplicationExitInfo.REASON_ANR
                    || reason == ApplicationExitInfo.REASON_CRASH
                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                    || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                    || reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED
                    || front && (reason == ApplicationExitInfo.REASON_SIGNALED
                            || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                            || reason == ApplicationExitInfo.REASON_UNKNOWN
                            || reason == ApplicationExitInfo.REASON_EXIT_SELF && status != 0);
            // Deaths that are not counted return here without writing a report, and the callback
            // is not called.
            if (!bad) return "last run (pid " + pid + ", " + state + ") ended normally: " + exit;
            why = "the app was ended while the game was " + (front ? "in front" : "in the background")
                    + ": " + exit;
        } else {
            // No exit reason from the system: only a death while in front is reported.
            if (!front) return "last run (pid " + pid + ") ended in the background (Android 10: no exit reason), not reported";
            why = "the app ended while the game was in front (state " + state + "; "
                    + (exit != null ? exit : "no exit reason from the system") + ")";
        }
        if (started > 0) why += "; that run started " + stamp(started);
        // A run that started before the current boot died with the phone, not with the process.
        long bootAt = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
        // This only applies when there is no native marker; a marker means the process itself
        // crashed.
        if (mark == null && started > 0 && bootAt > started) lastRunRebooted = true;
        if (mark == null && started > 0 && bootAt > started)
            why = "the phone restarted while the game was running (booted " + stamp(bootAt)
                    + ": a system or kernel crash took the whole phone down, not only the app); " + why;
        String reasonText = why;
        String details = trace == null ? null : "ANR trace:\n" + trace;
        File log = bootLog(c);
        // The snapshot is taken here on the calling thread, before the background write starts.
        byte[][] snap = snapshot(log);

        // The lambda needs effectively final copies of these values.
        int fpid = pid;
        String exitText = exit;
        // The thread holds the application context, not the caller's, so a finished activity is
        // not kept alive while the report is written.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            File f = write(app, reasonText, details, log, snap, fpid, exitText);
            if (done != null) done.written(f, reasonText);
        }, "dm-crashlog").start();
        return "last run: " + why;
    }

    private static File write(Context c, String reason, String details,
                              File log, byte[][] snap, int pid, String exit) {
        File f = report(c);
        File prev = new File(f.getParentFile(), "crash.prev.txt");
        // 1 << 20 characters of initial capacity: enough for a 560 KB log snapshot and part of the
        // logcat before the builder grows.
        StringBuilder sb = new StringBuilder(1 << 20);
        sb.append(DmActivity.DOS2 ? "Divinity Original Sin 2 Mobile"
                : DmActivity.TL2 ? "Torchlight II Mobile" : DmActivity.D3 ? "Diablo III Mobile"
                : DmActivity.XC2 ? "Xenoblade 2 Mobile" : DmActivity.ETERNAL ? "DOOM Eternal Mobile" : "DOOM Mobile")
                .append(" crash report\n")
                .append("reason: ").append(reason).append('\n');
        // The exit line is only added when the reason text does not already contain it, so it does
        // not appear twice.
        if (exit != null && !reason.contains(exit)) sb.append("exit: ").append(exit).append('\n');
        sb.append("written: ").append(stamp(System.currentTimeMillis())).append('\n');
        header(c, sb);
        if (details != null) sb.append("\n---- details ----\n").append(details).append('\n');
        sb.append("\n---- native log ").append(log.getAbsolutePath())
                .append(" (").append(log.length()).append(" bytes) ----\n");
        if (snap == null) {
            sb.append("(no log)\n");
        } else {
            // Head and tail are cut at byte offsets, so a multi-byte character split at either cut
            // decodes as a replacement character.
            sb.append(new String(snap[0], StandardCharsets.UTF_8));
            if (snap[1] != null) sb.append("\n...\n---- native log, last ")
                    .append(snap[1].length >> 10).append(" KB ----\n")
                    .append(new String(snap[1], StandardCharsets.UTF_8));
        }
        sb.append("\n---- logcat of the process").append(pid > 0 ? " " + pid : "")
                .append(" (main + crash buffers, last ").append(LOGCAT_LINES)
                .append(" lines) ----\n");
        sb.append(logcat(pid));
        try {
            if (f.isFile()) {   // one crash.prev.txt deep history suffices
                prev.delete();
                if (!f.renameTo(prev)) f.delete();
            }
            // The report is written only after the old one was renamed, so crash.prev.txt always
            // holds the previous report.
            try (OutputStream os = new FileOutputStream(f)) {
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Let the media scanner index the report so it shows up over USB and in file managers.
            try {
                android.media.MediaScannerConnection.scanFile(c,
                        new String[]{ f.getAbsolutePath() }, null, null);
            } catch (RuntimeException ignored) {}
            Log.w("dm", "crash log: " + reason + " -> " + f.getAbsolutePath());
            return f;
        } catch (IOException | RuntimeException e) {
            Log.e("dm", "crash log: cannot write " + f + ": " + e);
            return null;
        }
    }

    static void header(Context c, StringBuilder sb) {
        String ver = "?";
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Any failure leaves the version as "?" so the header is still written.
            ver = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Exception ignored) {}
        sb.append("app: ").append(c.getPackageName()).append(' ').append(ver)
                .append(", product ").append(BuildConfig.DM_PRODUCT)
                .append(BuildConfig.DEBUG ? ", debug build" : "").append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.PRODUCT).append(")\n");
        sb.append("SoC: ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + ", " : "")
                .append("hardware ").append(Build.HARDWARE)
                .append(", board ").append(Build.BOARD).append('\n');
        sb.append("GPU: ").append(DmActivity.hardwareSummary()).append('\n');
        String drv = c.getSharedPreferences("doom_graphics", android.content.Context.MODE_PRIVATE)
                .getString("driver", "(default)");
        // A stored empty string means the system driver; a missing key prints "(default)".
        sb.append("Vulkan driver setting: ").append(drv.isEmpty() ? "system" : drv).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append("), patch " + Build.VERSION.SECURITY_PATCH)
                .append(", build ").append(Build.DISPLAY).append('\n');
        sb.append("fingerprint: ").append(Build.FINGERPRINT).append('\n');
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append("memory: ").append(mi.totalMem >> 20).append(" MB, available now ")
                    .append(mi.availMem >> 20).append(" MB").append(mi.lowMemory ? " (low)" : "").append('\n');
        }
        sb.append("ABI: ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
                .append('\n');
    }

    /** Head and tail of the log, or the whole log when it is small; null when it is absent
     *  or unreadable. */
    static byte[][] snapshot(File log) {
        if (log == null || !log.isFile()) return null;
        try (RandomAccessFile r = new RandomAccessFile(log, "r")) {
            long n = r.length();
            // Up to 48 KB + 512 KB = 560 KB is read whole, so the int cast cannot overflow.
            if (n <= HEAD_BYTES + TAIL_BYTES) {
                byte[] all = new byte[(int) n];
                r.readFully(all);
                return new byte[][]{ all, null };
            }
            byte[] head = new byte[HEAD_BYTES];
            r.readFully(head);
            byte[] tail = new byte[TAIL_BYTES];
            // For a 1 MB log the tail starts at 1048576 - 524288 = 524288, so the middle 475136
            // bytes are left out.
            r.seek(n - TAIL_BYTES);
            r.readFully(tail);
            return new byte[][]{ head, tail };
        } catch (IOException e) {
            return null;
        }
    }

    /** Snapshot of the logcat window for one pid (bounded by time and size so that no hung
     *  logcat delays a crash report). */
    static String logcat(int pid) {
        List<String> cmd = new ArrayList<>();
        cmd.addAll(List.of("logcat", "-d", "-v", "threadtime", "-b", "main", "-b", "crash",
                "-t", String.valueOf(LOGCAT_LINES)));
        if (pid > 0) cmd.add("--pid=" + pid);
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = p.getInputStream()) {
                // Reading stops once 4 << 20 = 4 MB are buffered; the last read may overshoot by
                // up to one 64 KB buffer.
                for (int k; (k = in.read(buf)) > 0 && bytes.size() < 4 << 20; )
                    bytes.write(buf, 0, k);
            }
            // The process gets at most 3 s to exit after its output is read; finally destroys it
            // either way.
            p.waitFor(3, TimeUnit.SECONDS);
            String s = bytes.toString("UTF-8");
            return s.isEmpty() ? "(no lines of this process left in the log buffer)\n" : s;
        } catch (IOException | InterruptedException e) {
            return "(logcat failed: " + e + ")\n";
        } finally {
            if (p != null) p.destroy();
        }
    }

    private static String readTrace(ApplicationExitInfo x) {
        try (InputStream in = x.getTraceInputStream()) {
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            // An ANR trace is capped at about 256 KB, plus up to one buffer.
            for (int k; (k = in.read(buf)) > 0 && bytes.size() < 256 * 1024; )
                bytes.write(buf, 0, k);
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static String exitName(int code) {
        // Codes not listed here, REASON_UNKNOWN among them, print as "UNKNOWN"; the number is
        // printed next to the name.
        return switch (code) {
            case ApplicationExitInfo.REASON_ANR -> "ANR";
            case ApplicationExitInfo.REASON_CRASH -> "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER -> "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER -> "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED";
            default -> "UNKNOWN";
        };
    }

    static String stamp(long ms) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and
        // reports are written on a background thread. Locale.ROOT keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date(ms));
    }

    /** Tolerant small-file read: null = absent, "" = unreadable. */
    static String readSmall(File f) {
        if (!f.isFile()) return null;
        try {
            return DmActivity.readSmall(f);
        } catch (IOException e) {
            return "";
        }
    }

    static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
