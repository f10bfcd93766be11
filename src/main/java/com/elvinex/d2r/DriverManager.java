package com.elvinex.d2r;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Adds driver packages from the system file picker: each zip becomes one package, and the bare
 * .so files of one pick together form one. Nothing is chosen here; the driver page saves.
 */
final class DriverManager {
    static final int REQUEST = 4712;

    private DriverManager() { }

    static void pick(Activity a, boolean multiple) {
        // zip and .so MIME types vary, so any file is offered.
        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple), REQUEST);
    }

    /** The picker's result; data is null when nothing was picked. */
    static void picked(Activity a, Intent data) {
        if (data == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData c = data.getClipData();
        if (c != null) for (int i = 0; i < c.getItemCount(); i++) uris.add(c.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        DmActivity d = (DmActivity) a;
        VkDrivers v = d.drivers();
        new Thread(() -> install(d, v, uris), "dm-driver-install").start();
    }

    private static void install(DmActivity a, VkDrivers v, List<Uri> uris) {
        File root = v.dir();
        File so = new File(root, ".part-so");
        VkDrivers.delete(so);
        for (Uri u : uris) {
            String n = name(a, u);
            String l = n.toLowerCase(Locale.ROOT);
            File part = new File(root, ".part-" + id(n));
            try (InputStream in = a.getContentResolver().openInputStream(u)) {
                if (l.endsWith(".zip")) {
                    VkDrivers.delete(part);
                    part.mkdirs();
                    unzip(in, part);
                    done(a, v, part, id(n));
                } else if (l.endsWith(".so")) {
                    so.mkdirs();
                    Files.copy(in, new File(so, n.substring(n.lastIndexOf('/') + 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    report(a, n, a.d3Ui().getString(R.string.d3_drv_no_library));
                }
            } catch (IOException | RuntimeException e) {
                VkDrivers.delete(part);
                report(a, n, String.valueOf(e.getMessage()));
            }
        }
        if (so.isDirectory()) {
            // The id comes from the main library.
            VkDrivers.Pkg k = VkDrivers.pkg(so);
            done(a, v, so, k.lib != null ? id(k.lib.getName()) : "driver");
        }
        a.runOnUiThread(() -> { if (v.changed != null) v.changed.run(); });
    }

    /** Puts the unpacked folder in place as drivers/id (replacing it); an unfit one is deleted. */
    private static void done(DmActivity a, VkDrivers v, File part, String id) {
        File dest = new File(v.dir(), id);
        VkDrivers.delete(dest);
        if (!part.renameTo(dest)) {
            VkDrivers.delete(part);
            report(a, id, "rename failed");
            return;
        }
        VkDrivers.Pkg p = VkDrivers.pkg(dest);
        String why = v.unfit(p);
        if (why != null) {
            VkDrivers.delete(dest);
            report(a, p.name, why);
        } else {
            a.runOnUiThread(() -> a.crumb("vulkan driver installed: " + id + " (" + p.lib + ")"));
        }
    }

    private static void unzip(InputStream in, File part) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.contains("..")) continue;
            // Flat: a zip whose files sit in one subfolder gives the same package.
            Files.copy(z, new File(part, n.substring(n.lastIndexOf('/') + 1)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** An unfit or failed file: toast and crumb. */
    private static void report(DmActivity a, String name, String why) {
        a.runOnUiThread(() -> {
            Toast.makeText(a, a.d3Ui().getString(R.string.d3_toast_driver_unfit, name, why),
                    Toast.LENGTH_LONG).show();
            a.crumb("vulkan driver " + name + " not installed: " + why);
        });
    }

    private static String name(Activity a, Uri u) {
        try (Cursor c = a.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException ignored) { }
        String s = u.getLastPathSegment();
        return s != null ? s : "driver";
    }

    /** The file name without its extension, in [A-Za-z0-9._-]. */
    private static String id(String n) {
        int dot = n.lastIndexOf('.');
        return (dot > 0 ? n.substring(0, dot) : n).replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
