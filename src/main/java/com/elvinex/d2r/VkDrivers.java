package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Custom Vulkan driver packages: one folder each under {@link #dir}, a check whether a package
 * fits this phone, and handing the chosen one to the game (DM_VK_DRIVER) before the start.
 * A start that dies before first frames with a driver falls back to the system driver.
 */
final class VkDrivers {
    /** An installed package; lib is the main library or null. name is the label. */
    static final class Pkg {
        final String id;
        final File dir;
        final File lib;
        final String name;
        final String vendor;

        Pkg(String id, File dir, File lib, String name, String vendor) {
            this.id = id;
            this.dir = dir;
            this.lib = lib;
            this.name = name;
            this.vendor = vendor;
        }
    }

    // The GPU's device nodes, in the order of the vendor keywords and texts below.
    private static final String[] NODES = {"/dev/kgsl-3d0", "/dev/mali0", "/dev/pvr_sync", "/dev/dri/renderD128"};
    private static final Pattern[] VENDORS = {
            Pattern.compile("turnip|freedreno|adreno|qualcomm|vulkan\\.ad"),
            Pattern.compile("mali|panvk|panfrost"),
            Pattern.compile("powervr|pvr|imagination"),
            Pattern.compile("xclipse|sgpu|radv|samsung")};
    private static final int[] NOT_HERE = {R.string.d3_drv_no_adreno, R.string.d3_drv_no_mali,
            R.string.d3_drv_no_powervr, R.string.d3_drv_no_xclipse};
    private static volatile int gpu = -2; // -2 = not looked at yet, -1 = unknown
    // The crash check of the last start runs once per process, not per activity.
    private static boolean startChecked;

    private final DmActivity a;
    /** The driver page's refresh hook, run after an install. */
    Runnable changed;
    // The package handed to the game at this start; null = system driver.
    private Pkg handed;

    VkDrivers(DmActivity a) {
        this.a = a;
        File[] l = dir().listFiles();
        if (l != null) for (File f : l) if (f.getName().startsWith(".part-")) delete(f);
    }

    /** Reads a small file as UTF-8 up to EOF (sysfs files report length 0), at most 64 KiB. */
    static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n = 0;
            for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r;
            return new String(b, 0, n, StandardCharsets.UTF_8);
        }
    }

    /** The GPU from its device node: 0 Adreno, 1 Mali, 2 PowerVR, 3 Xclipse, -1 unknown. */
    private static int gpu() {
        if (gpu == -2) {
            int g = -1;
            for (int i = 0; i < 3 && g < 0; i++) if (new File(NODES[i]).exists()) g = i;
            if (g < 0 && new File(NODES[3]).exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && String.valueOf(Build.SOC_MANUFACTURER).toLowerCase(Locale.ROOT).contains("samsung")) g = 3;
            gpu = g;
        }
        return gpu;
    }

    /** An Adreno GPU (Qualcomm kgsl) is present. */
    static boolean kgsl() { return gpu() == 0; }

    static String hardwareSummary() {
        switch (gpu()) {
            case 0: return "Adreno (kgsl)" + model("/sys/class/kgsl/kgsl-3d0/gpu_model");
            case 1: return "Mali (mali0)" + model("/sys/class/misc/mali0/device/gpuinfo");
            case 2: return "PowerVR (pvr_sync)";
            case 3: return "Xclipse (dri)";
            default: return "unknown GPU (no kgsl/mali/pvr/dri node)";
        }
    }

    private static String model(String path) {
        try {
            String m = readSmall(new File(path)).trim();
            return m.isEmpty() ? "" : " " + m;
        } catch (IOException e) {
            return "";
        }
    }

    static void delete(File f) {
        File[] l = f.listFiles();
        if (l != null) for (File c : l) delete(c);
        f.delete();
    }

    File dir() { return new File(a.getFilesDir(), "drivers"); }

    List<Pkg> packages() {
        List<Pkg> l = new ArrayList<>();
        File[] ds = dir().listFiles();
        if (ds == null) return l;
        Arrays.sort(ds);
        for (File d : ds) if (d.isDirectory() && !d.getName().startsWith(".")) l.add(pkg(d));
        return l;
    }

    /** Reads a package folder: meta.json (adrenotools layout) if any, and its main library. */
    static Pkg pkg(File d) {
        JSONObject m = new JSONObject();
        try {
            m = new JSONObject(readSmall(new File(d, "meta.json")));
        } catch (IOException | JSONException ignored) { }
        File lib = null;
        String ln = m.optString("libraryName", "");
        if (!ln.isEmpty()) {
            if (new File(d, ln).isFile()) lib = new File(d, ln);
        } else {
            // The single libvulkan*.so / vulkan.*.so, else the only .so.
            File[] so = d.listFiles((x, n) -> n.endsWith(".so"));
            List<File> vk = new ArrayList<>();
            if (so != null) for (File f : so)
                if (f.getName().startsWith("libvulkan") || f.getName().startsWith("vulkan.")) vk.add(f);
            if (vk.size() == 1) lib = vk.get(0);
            else if (so != null && so.length == 1) lib = so[0];
        }
        String name = m.optString("name", "");
        String ver = m.optString("driverVersion", "");
        if (!name.isEmpty() && !ver.isEmpty()) name += " " + ver;
        return new Pkg(d.getName(), d, lib, name.isEmpty() ? d.getName() : name, m.optString("vendor", ""));
    }

    /** null when the package fits this phone, else the reason text. */
    String unfit(Pkg p) {
        Context ui = a.d3Ui();
        if (p.lib == null || !p.lib.isFile()) return ui.getString(R.string.d3_drv_no_library);
        try {
            // A desktop-Linux (glibc) build names libc.so.6; Bionic's libc is unversioned.
            if (new String(Files.readAllBytes(p.lib.toPath()), StandardCharsets.ISO_8859_1).contains("libc.so.6"))
                return ui.getString(R.string.d3_drv_glibc);
        } catch (IOException e) {
            return ui.getString(R.string.d3_drv_no_library);
        }
        String v = (p.vendor + " " + p.name + " " + p.lib.getName()).toLowerCase(Locale.ROOT);
        // The first vendor named decides; an unknown vendor is not checked.
        for (int i = 0; i < VENDORS.length; i++)
            if (VENDORS[i].matcher(v).find()) return gpu() == i ? null : ui.getString(NOT_HERE[i]);
        return null;
    }

    /** The "driver" pref; "" = system. */
    String chosen() { return a.doomPrefs().getString("driver", ""); }

    private Pkg find(String id) {
        File d = new File(dir(), id);
        return d.isDirectory() ? pkg(d) : null;
    }

    private void toast(String s) { Toast.makeText(a, s, Toast.LENGTH_LONG).show(); }

    /** Sets or unsets DM_VK_DRIVER before the library loads (the driver page's env step). */
    void env() throws ErrnoException {
        if (a.libraryLoaded()) return;
        SharedPreferences p = a.doomPrefs();
        Context ui = a.d3Ui();
        if (!startChecked) {
            startChecked = true;
            // A trial left over means the last process died between hand-over and first frames.
            String trial = p.getString("driver_trial", null);
            if (trial != null) {
                p.edit().putString("driver", "").remove("driver_trial").commit();
                Pkg k = find(trial);
                toast(ui.getString(R.string.d3_toast_driver_crashed, k != null ? k.name : trial));
                a.crumb("vulkan driver " + trial + ": the last start did not reach first frames; system driver now");
            }
            String fell = p.getString("driver_fell_back", null);
            if (fell != null) {
                String[] f = (fell + "\t").split("\t", -1);
                toast(ui.getString(R.string.d3_toast_driver_fallback, f[0], f[1]));
                p.edit().remove("driver_fell_back").apply();
            }
        }
        String id = chosen();
        SafeMode sm = a.safeMode();
        handed = null;
        if (id.isEmpty() || (sm != null && sm.active())) {
            Os.unsetenv("DM_VK_DRIVER");
            a.crumb("vulkan driver: system" + (id.isEmpty() ? "" : " (safe mode; chosen " + id + ")"));
            return;
        }
        Pkg k = find(id);
        String why = k == null ? ui.getString(R.string.d3_drv_no_library) : unfit(k);
        if (why != null) {
            toast(ui.getString(R.string.d3_toast_driver_unfit, k != null ? k.name : id, why));
            p.edit().putString("driver", "").apply();
            Os.unsetenv("DM_VK_DRIVER");
            a.crumb("vulkan driver " + id + " does not fit (" + why + "): system");
            return;
        }
        Os.setenv("DM_VK_DRIVER", k.lib.getAbsolutePath(), true);
        handed = k;
        // commit: the process may die in nativeStart.
        p.edit().putString("driver_trial", id).commit();
        a.crumb("vulkan driver: " + id + " (" + k.lib + ")");
    }

    /** nativeDriverStatus split into words ("system", "active <path>", "fallback <reason> <detail>"),
     * null when not known. */
    private String[] status() {
        try {
            String s = a.libraryLoaded() ? a.driverStatus() : null;
            return s == null || s.isEmpty() ? null : s.split(" ", 3);
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /** The reason text of a fallback status, else null. */
    private String reason(String[] st) {
        if (st == null || st.length < 2 || !st[0].equals("fallback")) return null;
        Context ui = a.d3Ui();
        return st[1].equals("load_failed") ? ui.getString(R.string.d3_drv_load_failed)
                : st[1].equals("not_taken_over") ? ui.getString(R.string.d3_drv_not_taken_over) : st[1];
    }

    /** Polls the frame stats every 500 ms; at the first frames it settles the driver trial and
     * runs firstFrames once. */
    void gameStarted(View view, Runnable firstFrames) {
        long t0 = SystemClock.uptimeMillis();
        float[] buf = new float[4];
        view.postDelayed(new Runnable() {
            @Override public void run() {
                if (a.isDestroyed()) return;
                // Without the stats method the frames cannot be seen; they count as shown.
                try { DmActivity.nativeFrameStats(buf); } catch (UnsatisfiedLinkError e) { buf[0] = 1; }
                if (!(buf[0] > 0)) { view.postDelayed(this, 500); return; }
                a.doomPrefs().edit().remove("driver_trial").apply();
                if (handed != null) {
                    String[] st = status();
                    String why = reason(st);
                    a.crumb("vulkan driver status: " + (st == null ? "unknown" : String.join(" ", st)));
                    if (why != null) {
                        toast(a.d3Ui().getString(R.string.d3_toast_driver_fallback, handed.name, why));
                        a.doomPrefs().edit().putString("driver", "").apply();
                    }
                }
                a.crumb("first frames " + (SystemClock.uptimeMillis() - t0) + " ms after the start");
                firstFrames.run();
            }
        }, 500);
    }

    /** After a graphics failure: true (once) when a custom driver was handed over; the next
     * process then starts with the system driver. */
    boolean graphicsFailed() {
        if (handed == null) return false;
        String why = reason(status());
        if (why == null) why = "graphics failed";
        // commit: the caller ends the process right after.
        a.doomPrefs().edit().putString("driver", "").remove("driver_trial")
                .putString("driver_fell_back", handed.name + "\t" + why).commit();
        a.crumb("vulkan driver " + handed.id + ": graphics failed (" + why + ")");
        handed = null;
        return true;
    }

    /** The driver in use, for the page; empty before the library is loaded. */
    String statusLine() {
        if (!a.libraryLoaded()) return "";
        String[] st = status();
        if (st == null) return "";
        Context ui = a.d3Ui();
        if (st[0].equals("system"))
            return ui.getString(R.string.d3_driver_active, ui.getString(R.string.d3_driver_system_short));
        if (st[0].equals("active") && st.length > 1)
            return ui.getString(R.string.d3_driver_active, handed != null ? handed.name : st[1]);
        String why = reason(st);
        if (why != null)
            return ui.getString(R.string.d3_driver_active_fallback, handed != null ? handed.name : chosen(), why);
        return String.join(" ", st);
    }
}
