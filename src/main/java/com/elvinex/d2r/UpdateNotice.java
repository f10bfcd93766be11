package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Tells the player about a newer release: after the first frames at most once a day and once
 * per version, or at once from the pause menu. The API base is the "front" pref
 * update_api_base (tests point it at a local server).
 */
final class UpdateNotice {
    /** What the notice needs from the activity. */
    interface Host {
        Activity activity();
        String appName();
        /** owner/repo on GitHub. */
        String repoSlug();
        String currentVersion();
        /** The game-files version this build needs; 0 or less turns that check off. */
        int requiredGameFiles();
        File gameFilesStamp();
        int gameFilesBaseline();
        String gameFilesFeatures(int have, int need);
        SharedPreferences prefs();
        String text(String key, Object... args);
        void crumb(String line);
        void immersive();
        /** True only over a running game with nothing else open. */
        boolean canShowNotice();
        /** Pauses (true) or resumes (false) the game; false when it can't be paused now. */
        boolean holdGame(boolean on);
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000, RETRY_MS = 5000;

    /** One notice; tag is null for the game-files notice. */
    private static final class Notice {
        final String title, message, url, tag;
        Notice(String title, String message, String url, String tag) {
            this.title = title; this.message = message; this.url = url; this.tag = tag;
        }
    }

    /** A check's outcome: failure, or release = {tag, url, notes} when newer, or both null. */
    private interface Done { void done(String failure, String[] release); }

    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Notice> queue = new ArrayList<>();
    private final Runnable retry = this::tryShow;
    private AlertDialog dialog;
    private boolean dead;

    UpdateNotice(Host host) { this.host = host; }

    String version() { return host.currentVersion(); }

    /** The Russian texts go to these system languages. */
    static boolean russianUi(String lang) {
        return "ru".equals(lang) || "uk".equals(lang) || "be".equals(lang);
    }

    /** After the first frames: the game-files notice, then a silent check once a day. */
    void start() {
        if (dead) return;
        filesCheck();
        SharedPreferences p = host.prefs();
        long now = System.currentTimeMillis(), last = p.getLong("update_checked_at", 0);
        if (last <= now && now - last < DAY_MS) {
            host.crumb("update check skipped (last one less than 24 h ago)");
            tryShow();
            return;
        }
        p.edit().putLong("update_checked_at", now).apply();
        check((failure, rel) -> {
            if (rel != null && !rel[0].equals(p.getString("update_shown", ""))) queue.add(notice(rel));
            tryShow();
        });
    }

    /** From the pause menu: no gating and no hold, the result is always shown. */
    void checkNow() {
        if (dead) return;
        toast(host.text("upd_checking"));
        check((failure, rel) -> {
            if (failure != null) toast(host.text("upd_failed", failure));
            else if (rel == null) toast(host.text("upd_latest", host.currentVersion()));
            else if (dialog == null) show(notice(rel), false);
        });
    }

    /** At onDestroy: pending results and retries are dropped and the dialog is closed. */
    void dismiss() {
        dead = true;
        main.removeCallbacks(retry);
        queue.clear();
        if (dialog != null) dialog.dismiss();
    }

    private void filesCheck() {
        int need = host.requiredGameFiles();
        if (need <= 0) return;
        int have = host.gameFilesBaseline();
        File f = host.gameFilesStamp();
        if (f != null) try {
            have = Integer.parseInt(DmActivity.readSmall(f).trim());
        } catch (IOException | NumberFormatException ignored) { }
        host.crumb("game files " + have + ", this build needs " + need);
        if (have < need)
            queue.add(new Notice(host.appName(),
                    host.text("upd_files", have, need, host.gameFilesFeatures(have, need)), null, null));
    }

    private Notice notice(String[] rel) {
        String notes = rel[2].trim();
        if (notes.length() > 600) notes = notes.substring(0, 600) + "…";
        String msg = host.text("upd_message", host.currentVersion(), rel[0]);
        return new Notice(host.text("upd_title", host.appName(), rel[0]),
                notes.isEmpty() ? msg : msg + "\n\n" + notes, rel[1], rel[0]);
    }

    /** Shows the next queued notice, or tries again in 5 s while the game is busy. */
    private void tryShow() {
        main.removeCallbacks(retry);
        if (dead || dialog != null || queue.isEmpty()) return;
        if (!host.canShowNotice() || !host.holdGame(true)) {
            main.postDelayed(retry, RETRY_MS);
            return;
        }
        show(queue.remove(0), true);
    }

    private void show(Notice n, boolean held) {
        Activity a = host.activity();
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(n.title).setMessage(n.message)
                .setNegativeButton(host.text("upd_later"), null);
        if (n.url != null) b.setPositiveButton(host.text("upd_open"), (d, w) -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(n.url)));
            } catch (ActivityNotFoundException e) {
                host.crumb("update: nothing opens " + n.url);
            }
        });
        AlertDialog d = b.create();
        d.setOnDismissListener(x -> {
            dialog = null;
            // Each version is shown once by the daily check.
            if (n.tag != null) host.prefs().edit().putString("update_shown", n.tag).apply();
            if (dead) return;
            if (held) host.holdGame(false);
            host.immersive();
            tryShow();
        });
        dialog = d;
        d.show();
        host.crumb("update notice shown: " + n.title);
    }

    private void toast(String s) { Toast.makeText(host.activity(), s, Toast.LENGTH_LONG).show(); }

    /** Asks for the latest release on a thread; done runs on the main thread unless dismissed. */
    private void check(Done done) {
        String base = host.prefs().getString("update_api_base", "https://api.github.com");
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String url = base + "/repos/" + host.repoSlug() + "/releases/latest";
        String ua = host.appName() + "/" + host.currentVersion(), current = host.currentVersion();
        Activity a = host.activity();
        host.crumb("update check " + url);
        new Thread(() -> {
            String failure = null;
            String[] rel = null;
            try {
                rel = fetch(url, ua);
                if (rel != null && !newer(rel[0], current)) rel = null;
            } catch (IOException | JSONException e) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String f = failure;
            String[] r = rel;
            a.runOnUiThread(() -> {
                if (dead) return;
                host.crumb("update check: " + (f != null ? "failed, " + f
                        : r != null ? "newer " + r[0] : "up to date (" + current + ")"));
                done.done(f, r);
            });
        }, "dm-update").start();
    }

    /** {tag, url, notes} of the latest release, or null when there is none (HTTP 404). */
    private static String[] fetch(String url, String ua) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("User-Agent", ua);
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            JSONObject j = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return new String[] { j.getString("tag_name"),
                    j.isNull("html_url") ? "" : j.optString("html_url"),
                    j.isNull("body") ? "" : j.optString("body") };
        } finally {
            c.disconnect();
        }
    }

    /** True when tag is a later version than current, e.g. "v0.3.10" after "0.3.5". */
    private static boolean newer(String tag, String current) {
        int[] a = parts(tag), b = parts(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** Strips a leading v, then the leading digits of each dotted part ("3rc1" is 3). */
    private static int[] parts(String v) {
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        String[] p = v.split("\\.");
        int[] n = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            long x = 0;
            for (int k = 0; k < p[i].length() && p[i].charAt(k) >= '0' && p[i].charAt(k) <= '9'; k++)
                x = Math.min(x * 10 + (p[i].charAt(k) - '0'), Integer.MAX_VALUE);
            n[i] = (int) x;
        }
        return n;
    }
}
