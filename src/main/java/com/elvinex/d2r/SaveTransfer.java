package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Copies saves between app storage and Download/&lt;game&gt;/saves. Export runs at once; import
 * waits for the next start, before the game opens its saves. A leading "!" marks an error.
 */
final class SaveTransfer implements FrontMenu.Saves {
    /** In the "front" prefs: an import waits for the next start. */
    private static final String PENDING = "saves_import_pending";

    private final Context app;
    private final File shared;
    private final String where;

    private SaveTransfer(Context app, File shared, String where) {
        this.app = app;
        this.shared = shared;
        this.where = where;
    }

    /** Never null and no I/O: the folders are only named here. */
    static SaveTransfer forGame(Context c, String dataDir) {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new SaveTransfer(c.getApplicationContext(), new File(download, dataDir + "/saves"),
                "Download/" + dataDir + "/saves");
    }

    static boolean allFilesAccess(Context c) {
        return Environment.isExternalStorageManager();
    }

    /** Where the native host writes its saves; null without external storage. */
    private File local() {
        File ext = app.getExternalFilesDir(null);
        return ext == null ? null : new File(ext, "saves");
    }

    @Override public String where() { return where; }

    @Override public String exportNow() {
        File from = local();
        if (from == null) return "!" + t("хранилище недоступно", "storage unavailable");
        if (!from.isDirectory()) return "!" + t("Сохранений пока нет", "No saves yet");
        try {
            DmActivity.copyTree(from, shared, new byte[65536], n -> { });
        } catch (IOException e) {
            return "!" + t("Экспорт не удался: ", "Export failed: ") + e.getMessage();
        }
        return t("Сохранения выгружены в ", "Saves exported to ") + where;
    }

    @Override public String importAtNextStart() {
        String[] list = shared.list();
        if (list == null || list.length == 0) return "!" + t("Нет сохранений в ", "No saves in ") + where;
        prefs().edit().putBoolean(PENDING, true).commit();
        return t("Сохранения из " + where + " будут загружены при следующем запуске; сохранения с теми же именами заменятся",
                "Saves from " + where + " will be imported at the next start; saves with the same names are replaced");
    }

    /**
     * Runs at start before the library loads. The flag is cleared first, so a failure does not
     * repeat. Everything is staged in saves.import, then moved in save by save (moveInto); a
     * failed copy leaves the live saves as they were. null = nothing pending.
     */
    String applyPending() {
        SharedPreferences p = prefs();
        if (!p.getBoolean(PENDING, false)) return null;
        p.edit().remove(PENDING).commit();
        File to = local();
        if (to == null) return "!" + t("хранилище недоступно", "storage unavailable");
        if (!shared.isDirectory()) return "!" + t("Нечего загружать: нет папки ", "Nothing to import: no folder ") + where;
        File stage = new File(to.getParentFile(), "saves.import");
        try {
            DmActivity.deleteTree(stage);
            DmActivity.copyTree(shared, stage, new byte[65536], n -> { });
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to.getName());
            moveInto(stage, to);
            DmActivity.deleteTree(stage);
        } catch (IOException e) {
            return "!" + t("Загрузка не удалась: ", "Import failed: ") + e.getMessage();
        }
        return t("Сохранения загружены из ", "Saves imported from ") + where;
    }

    /**
     * Moves from's entries into the folder to: a folder that holds folders is merged with its
     * namesake; a save (a folder of files only) or a file replaces its namesake whole.
     */
    private static void moveInto(File from, File to) throws IOException {
        File[] list = from.listFiles();
        if (list == null) throw new IOException("list " + from.getName());
        for (File f : list) {
            File dst = new File(to, f.getName());
            File[] sub = dst.isDirectory() ? f.listFiles(File::isDirectory) : null;
            if (sub != null && sub.length > 0) {
                moveInto(f, dst);
                continue;
            }
            DmActivity.deleteTree(dst);
            if (!f.renameTo(dst)) throw new IOException("rename " + f.getName());
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE);
    }

    private String t(String ru, String en) { return Ui.t(app, ru, en); }
}
