/*
 * Passes the activity to s.g, logging any RuntimeException it throws as a warning instead of
 * propagating it.
 */
package org.lorvolin.port135883;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException error) {
            // Errors and other non-runtime throwables still reach the caller.
            Log.w("AV-PORT-135883", "Update check unavailable", error);
        }
    }
}
