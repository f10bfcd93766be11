package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Launcher-owned mod management for TL2.
 *
 * <p>Mods are the {@code .mod} files in the mods directory under Downloads. The
 * launcher lists them, lets the user turn mods on or off, and on Enable converts
 * every active {@code .mod} into its own {@code .PAK} under
 * {@code files/tl2mods/overlay/PAKS}. Conversion results are cached per mod file
 * so only changed mods are converted again.
 */
final class Tl2Mods {

  static final String PREF = "tl2_mods";              // enabled list: "name\t0|1\n"
  /**
   * Bumping CONVERTER_VERSION changes every stamp, so all cached packs count as stale and are
   * converted again.
   */
  static final int CONVERTER_VERSION = 1;             // last field of each cache stamp

  /**
   * Decodes mod texture sources for {@link Tl2ModConv} through the stock Android
   * decoder. Returns the ARGB pixels prefixed by width/height in two extra ints,
   * or {@code null} when the decoder rejects the bytes. Alpha is kept.
   */
  static final Tl2ModConv.ImageDecoder BITMAPS = (data) -> {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inPremultiplied = false; // decode straight alpha
    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // No density scaling, so the reported width and height match the source image.
    o.inScaled = false;
    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
    if (b == null) return null;
    int w = b.getWidth(), h = b.getHeight();
    // Layout is {w, h, pixels...} with row stride w; a 4x2 image gives 4*2+2 = 10 ints, with
    // pixels starting at index 2.
    int[] px = new int[w * h + 2];
    px[0] = w;
    px[1] = h;
    b.getPixels(px, 2, w, 0, 0, w, h);
    // Pixels are already copied out, so the bitmap's memory is released right away.
    b.recycle();
    return px;
  };

  private Tl2Mods() {}

  static File modsDir() {
    return new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        DmActivity.DATA_DIR + "/mods");
  }

  static File workDir(Context c) {
    return new File(c.getFilesDir(), "tl2mods");
  }

  /** One mod row. {@code info} is null when the container is unreadable. */
  static final class Mod {
    final File file;
    boolean on;
    Tl2ModConv.Info info;
    String error;

    Mod(File f, boolean on) {
      this.file = f;
      this.on = on;
    }
  }

  /**
   * The mods present on disk, with known {@code .mod}s first in their saved order
   * and new files appended, sorted by name, as available but OFF.
   */
  static List<Mod> list(SharedPreferences p) {
    File dir = modsDir();
    // The suffix match ignores case, so "a.Mod" and "a.MOD" both count.
    File[] fs = dir.listFiles((d, n) -> n.toUpperCase(Locale.ROOT).endsWith(".MOD"));
    Map<String, File> present = new HashMap<String, File>();
    // listFiles returns null when the directory is missing or unreadable; that yields an empty
    // list.
    if (fs != null) for (File f : fs) if (f.isFile()) present.put(f.getName(), f);

    List<Mod> out = new ArrayList<Mod>();
    java.util.Set<String> placed = new java.util.HashSet<String>();
    for (String line : p.getString(PREF, "").split("\n")) {
      // Splits at the last tab; empty lines and lines with an empty name (tab at 0) are skipped.
      int tab = line.lastIndexOf('\t');
      if (tab <= 0) continue;
      String name = line.substring(0, tab);
      File f = present.get(name);
      if (f == null || !placed.add(name)) continue; // gone from disk, or duplicate entry
      // Only an exact trailing "\t1" means on; any other flag loads as off.
      out.add(new Mod(f, line.endsWith("\t1")));
    }
    List<String> newNames = new ArrayList<String>(present.keySet());
    newNames.removeAll(placed);
    // New files go after all saved entries, ordered case-insensitively.
    java.util.Collections.sort(newNames, String.CASE_INSENSITIVE_ORDER);
    for (String n : newNames) out.add(new Mod(present.get(n), false));

    // An unreadable container keeps info null and records the exception message in error.
    for (Mod m : out) {
      try {
        m.info = Tl2ModConv.readInfo(m.file);
      } catch (IOException e) {
        m.error = e.getMessage();
      }
    }
    return out;
  }

  /** Persist the list (order + enabled flags). */
  static void save(SharedPreferences p, List<Mod> mods) {
    StringBuilder s = new StringBuilder();
    for (Mod m : mods) {
      s.append(m.file.getName()).append('\t').append(m.on ? '1' : '0').append('\n');
    }
    p.edit().putString(PREF, s.toString()).apply();
  }

  /** How many saved entries are enabled and still present on disk. */
  static int enabledCount(SharedPreferences p) {
    int n = 0;
    for (String l : p.getString(PREF, "").split("\n")) {
      // Drops the trailing "\t1" to get the file name; the container is not read here.
      if (l.endsWith("\t1") && new File(modsDir(), l.substring(0, l.length() - 2)).isFile()) n++;
    }
    return n;
  }

  /** Cache key for one mod's conversion: size, mtime, and the converter version. */
  private static String stamp(File f) {
    // Example: a 2048-byte file with mtime 123456 gives "2048\t123456\t1".
    return f.length() + "\t" + f.lastModified() + "\t" + CONVERTER_VERSION;
  }

  /**
   * Reconcile what is on disk against what is enabled, without converting
   * anything: how many enabled mods still lack a current PAK.
   */
  static int pending(Context c, SharedPreferences p) {
    Map<String, String[]> cache = readCache(c);
    File paks = new File(workDir(c), "overlay/PAKS");
    int n = 0;
    for (Mod m : list(p)) {
      if (!m.on || m.info == null) continue;
      String[] e = cache.get(m.file.getName());
      // Only the .PAK is checked here; prepare also requires the .PAK.MAN.
      boolean have =
          e != null && e[1].equals(stamp(m.file)) && new File(paks, e[0] + ".PAK").isFile();
      if (!have) n++;
    }
    return n;
  }

  /** Outcome of {@link #prepare}: pack count, failures and a log, for the UI. */
  static final class Outcome {
    int packs; // mod packs now in the overlay
    final List<String> failed = new ArrayList<String>();
    final List<String> log = new ArrayList<String>();
  }

  /** Progress callback: {@code done} of {@code total} mods handled. */
  interface Progress {
    void step(int done, int total, String name);
  }

  /**
   * Make the overlay match the enabled set: keep up-to-date PAKs from the cache,
   * build the rest, and drop packs of mods that are off or gone. Call it off the
   * UI thread. Sets {@code DM_TL2_MODS} (and {@code DM_TL2_MODS_DIR}) for the game.
   *
   * <p>Cached packs are first moved to KEEP names, every other pack is deleted,
   * and the kept ones are then renamed to their final numbered names.
   */
  static Outcome prepare(Context c, SharedPreferences p, Progress progress) {
    Outcome out = new Outcome();
    File work = workDir(c);
    File overlay = new File(work, "overlay");
    File paks = new File(overlay, "PAKS");
    paks.mkdirs();

    Map<String, String[]> cache = readCache(c); // name -> {packName, stamp}
    Map<String, String[]> next = new HashMap<String, String[]>();

    List<Mod> enabled = new ArrayList<Mod>();
    for (Mod m : list(p)) {
      if (!m.on) continue;
      if (m.info == null) {
        out.failed.add(m.file.getName() + ": " + m.error);
        continue;
      }
      enabled.add(m);
    }

    Map<String, String> keep = new HashMap<String, String>(); // final -> keep name
    int todo = 0;
    for (int i = 0; i < enabled.size(); i++) {
      Mod m = enabled.get(i);
      // The pack name depends on the position i, so turning off or reordering an earlier mod
      // renames every later pack.
      String want = Tl2ModConv.packName(i, m.info, m.file);
      String[] e = cache.get(m.file.getName());
      boolean have =
          e != null
              && e[1].equals(stamp(m.file))
              && new File(paks, e[0] + ".PAK").isFile()
              && new File(paks, e[0] + ".PAK.MAN").isFile();
      if (have) {
        // Moving kept packs to KEEP_i first frees their old names for the sweep. Two mods can also
        // swap numbers without overwriting each other.
        String tmp = "KEEP_" + i;
        // If the move fails, the mod is not in keep and is converted below.
        if (renamePack(paks, e[0], tmp)) keep.put(want, tmp);
      } else {
        todo++;
      }
    }
    // Used only to count failures in the final log line.
    java.util.Set<String> wanted = new java.util.HashSet<String>();
    for (int i = 0; i < enabled.size(); i++) {
      wanted.add(Tl2ModConv.packName(i, enabled.get(i).info, enabled.get(i).file));
    }
    // Anything that is not a kept pack is last run's pack at a now-wrong (or
    // no-longer-enabled) number: delete it.
    File[] old = paks.listFiles();
    // Removes every non-KEEP_ file, including stale .tmp leftovers from an interrupted run.
    if (old != null)
      for (File f : old) {
        String n = f.getName();
        if (n.startsWith("KEEP_")) continue;
        // log only what was actually deleted
        if (f.delete()) out.log.add("removed " + n);
      }
    // The final names are free only after the sweep, so this must follow it.
    for (Map.Entry<String, String> k : keep.entrySet()) {
      renamePack(paks, k.getValue(), k.getKey());
    }

    // Convert every enabled mod that has no kept pack.
    int done = 0;
    for (int i = 0; i < enabled.size(); i++) {
      Mod m = enabled.get(i);
      String want = Tl2ModConv.packName(i, m.info, m.file);
      if (keep.containsKey(want)) {
        next.put(m.file.getName(), new String[] {want, stamp(m.file)});
        out.packs++;
        out.log.add("kept " + want + " (" + m.file.getName() + ")");
        continue;
      }
      if (progress != null)
        progress.step(done, todo, m.info.title.isEmpty() ? m.file.getName() : m.info.title);
      long t0 = System.nanoTime();
      try {
        Tl2ModConv.Result r = Tl2ModConv.convert(m.file, overlay, i, BITMAPS);
        next.put(m.file.getName(), new String[] {r.pack, stamp(m.file)});
        out.packs++;
        out.log.add(
            String.format(
                Locale.ROOT,
                "converted %s -> %s: %d files, %d textures (%d converted), "
                    + "%d deleted, %d failed, %.1f s",
                m.file.getName(),
                r.pack,
                r.files,
                r.textures,
                r.converted,
                r.deleted,
                r.failed.size(),
                (System.nanoTime() - t0) / 1e9));
        // At most 20 texture failures are listed per mod.
        for (int k = 0; k < Math.min(20, r.failed.size()); k++) {
          out.log.add("  texture kept as PC bytes: " + r.failed.get(k));
        }
      } catch (IOException | RuntimeException | OutOfMemoryError e) {
        // One failed mod does not stop the rest; drop its partial pack files.
        out.failed.add(m.file.getName() + ": " + e.getMessage());
        out.log.add("FAILED " + m.file.getName() + ": " + e);
        // A failed mod gets no entry in next, so it is retried on the next run.
        new File(paks, want + ".PAK.tmp").delete();
        new File(paks, want + ".PAK.MAN.tmp").delete();
      }
      done++;
    }
    if (progress != null) progress.step(done, todo, "");

    // Only mods whose pack exists now are written; cache entries for off or removed mods are
    // dropped.
    writeCache(c, next);
    try {
      if (out.packs > 0) {
        Os.setenv("DM_TL2_MODS", "1", true);
        Os.setenv("DM_TL2_MODS_DIR", overlay.getAbsolutePath(), true);
      } else {
        Os.setenv("DM_TL2_MODS", "0", true);
      }
    } catch (ErrnoException e) {
      out.log.add("setenv: " + e);
    }
    out.log.add(
        out.packs
            + " mod pack(s) active"
            + (wanted.size() != out.packs ? " (" + (wanted.size() - out.packs) + " failed)" : ""));
    return out;
  }

  private static boolean renamePack(File paks, String from, String to) {
    File pak = new File(paks, from + ".PAK");
    File man = new File(paks, from + ".PAK.MAN");
    File toPak = new File(paks, to + ".PAK");
    File toMan = new File(paks, to + ".PAK.MAN");
    // Same name: nothing to move, and success means both files exist.
    if (from.equals(to)) return pak.isFile() && man.isFile();
    // Clearing the targets first keeps the rename from depending on overwrite behaviour.
    toPak.delete();
    toMan.delete();
    return pak.renameTo(toPak) && man.renameTo(toMan);
  }

  private static Map<String, String[]> readCache(Context c) {
    Map<String, String[]> m = new HashMap<String, String[]>();
    try {
      File f = new File(workDir(c), "cache.tsv");
      for (String l : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
        // Limit 3 keeps the tab-containing stamp whole. For example, "a.mod\tP\t2048\t123456\t1"
        // gives the key "a.mod", "P" and "2048\t123456\t1".
        String[] t = l.split("\t", 3);
        if (t.length == 3) m.put(t[0], new String[] {t[1], t[2]});
      }
    } catch (IOException ignored) {
    }
    return m;
  }

  private static void writeCache(Context c, Map<String, String[]> m) {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, String[]> e : m.entrySet()) {
      s.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t')
          .append(e.getValue()[1]).append('\n');
    }
    File f = new File(workDir(c), "cache.tsv");
    File t = new File(workDir(c), "cache.tsv.tmp");
    // Writing to a temp file and renaming leaves the old cache intact if the write fails.
    try (FileOutputStream o = new FileOutputStream(t)) {
      o.write(s.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      return; // an un-cached list only costs a re-convert next time
    }
    // If the rename fails while the target exists, it is retried after deleting the target.
    if (!t.renameTo(f)) {
      f.delete();
      t.renameTo(f);
    }
  }

  /** Friendly label for a mod row. */
  static String describe(Mod m) {
    if (m.info == null || m.info.title.isEmpty()) return m.file.getName();
    return m.info.title;
  }

}
