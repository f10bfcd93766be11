package com.elvinex.d2r;

import android.app.Activity;
import android.app.Application;
import android.app.GameManager;
import android.app.GameState;
import android.os.Build;
import android.os.Bundle;

/**
 * Tells the system's GameManager (API 33+) whether the game is in play: interruptible gameplay
 * while the activity is resumed, none while paused. Only a hint, so failures are ignored.
 */
final class GameStateHint {
    private GameStateHint() { }

    static void install(Activity a, boolean resumed) {
        if (Build.VERSION.SDK_INT < 33) return;
        GameManager gm = a.getSystemService(GameManager.class);
        if (gm == null) return;
        set(gm, resumed);
        try {
            a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity x) { set(gm, true); }
                @Override public void onActivityPaused(Activity x) { set(gm, false); }
                @Override public void onActivityDestroyed(Activity x) {
                    try { x.unregisterActivityLifecycleCallbacks(this); } catch (RuntimeException ignored) { }
                }
                @Override public void onActivityCreated(Activity x, Bundle b) { }
                @Override public void onActivityStarted(Activity x) { }
                @Override public void onActivityStopped(Activity x) { }
                @Override public void onActivitySaveInstanceState(Activity x, Bundle b) { }
            });
        } catch (RuntimeException ignored) { }
    }

    private static void set(GameManager gm, boolean play) {
        try {
            // DOS2 is turn-based, so play can be interrupted.
            gm.setGameState(new GameState(false, play
                    ? GameState.MODE_GAMEPLAY_INTERRUPTIBLE : GameState.MODE_NONE));
        } catch (RuntimeException ignored) { }
    }
}
