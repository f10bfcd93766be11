package com.elvinex.d2r;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.widget.Toast;

/**
 * Safe mode: a start with safer native settings (DM_SAFE_MODE=1) after two starts in a row that
 * showed no frames, or when the user keeps it on. State lives in the "front" prefs:
 * safe_pending (a start without frames yet), safe_fails, safe_on (sticky) and safe_event.
 */
final class SafeMode {
    // Decided once per process; a recreated activity keeps the decision.
    private static boolean decided;
    private static boolean active;

    private final DmActivity a;
    private final SharedPreferences p;

    SafeMode(DmActivity a) {
        this.a = a;
        p = a.getSharedPreferences(Ui.PREFS, Context.MODE_PRIVATE);
    }

    void atStart(Intent i) {
        if (decided) return;
        decided = true;
        // once kept on, the count that turned it on stays until the page turns it off
        int fails = fails() + (!kept() && p.getBoolean("safe_pending", false) ? 1 : 0);
        boolean on = kept() || fails >= 2;
        active = i.getBooleanExtra("dmSafeMode", false) || on;
        // commit: the process may die before first frames.
        p.edit().putInt("safe_fails", fails).putBoolean("safe_on", on).putBoolean("safe_pending", true).commit();
        try {
            Os.setenv("DM_SAFE_MODE", active ? "1" : "0", true);
        } catch (ErrnoException e) {
            a.crumb("safe mode: setenv failed: " + e);
        }
        a.crumb("safe mode " + (active ? "on" : "off") + " (starts without frames: " + fails
                + (on ? ", kept on" : "") + ")");
    }

    void firstFrames() {
        boolean kept = kept();
        SharedPreferences.Editor e = p.edit().putBoolean("safe_pending", false);
        if (!kept) e.putInt("safe_fails", 0);
        e.apply();
        a.crumb("safe mode: first frames" + (kept ? "" : ", failed starts reset"));
    }

    void gameStarted(View v) {
        v.post(() -> {
            a.crumb("safe mode status: " + a.safeModeStatus());
            if (active) toast(GearText.s(a, "safe_toast"));
        });
    }

    /** Shows a new native safe-mode event, which may have come while in the background. */
    void onResume() {
        String e = a.safeModeEvent();
        if (e == null || e.isEmpty() || e.equals(p.getString("safe_event", ""))) return;
        p.edit().putString("safe_event", e).apply();
        a.crumb("safe mode event: " + e);
        toast(GearText.s(a, "safe_event_toast", e));
    }

    /** There is a reason to show the safe-mode page. */
    boolean eligible() {
        return active || kept() || fails() > 0 || !p.getString("safe_event", "").isEmpty();
    }

    boolean active() { return active; }

    int fails() { return p.getInt("safe_fails", 0); }

    boolean kept() { return p.getBoolean("safe_on", false); }

    /** Keeps safe mode on for later starts, as asked: forgets the failures; off also the event. */
    void keep(boolean on) {
        SharedPreferences.Editor e = p.edit().putBoolean("safe_on", on).putInt("safe_fails", 0);
        if (!on) e.putString("safe_event", "");
        e.commit();
    }

    private void toast(String s) { Toast.makeText(a, s, Toast.LENGTH_LONG).show(); }
}
