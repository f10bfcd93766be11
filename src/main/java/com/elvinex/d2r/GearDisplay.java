package com.elvinex.d2r;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Window size, display modes and the fit of the game surface. */
final class GearDisplay {
    private GearDisplay() {}

    /** The window size, landscape-ordered {long, short}; {0, 0} when unknown. */
    static int[] screenSize(Activity a) {
        try {
            Rect b = a.getWindowManager().getCurrentWindowMetrics().getBounds();
            return new int[]{Math.max(b.width(), b.height()), Math.min(b.width(), b.height())};
        } catch (RuntimeException e) {
            return new int[]{0, 0};
        }
    }

    /**
     * Fills the frame, or with bars the largest centred 16:9 rect. Params are set only on change;
     * with bars and an unknown frame size nothing happens (the frame's layout listener calls again).
     */
    static void fitSurface(View view, View frame, boolean bars) {
        FrameLayout.LayoutParams lp;
        if (!bars) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            int fw = frame.getWidth(), fh = frame.getHeight();
            if (fw <= 0 || fh <= 0) return;
            int[] r = Dos2Shape.surfaceRect(fw, fh, true, 0);
            lp = new FrameLayout.LayoutParams(r[2], r[3], Gravity.CENTER);
        }
        ViewGroup.LayoutParams cur = view.getLayoutParams();
        if (cur instanceof FrameLayout.LayoutParams && cur.width == lp.width
                && cur.height == lp.height && ((FrameLayout.LayoutParams) cur).gravity == lp.gravity)
            return;
        view.setLayoutParams(lp);
    }

    static Display display(Activity a) {
        try {
            return a.getDisplay();
        } catch (RuntimeException e) {
            try {
                return a.getWindowManager().getDefaultDisplay();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    /**
     * The slowest mode at the current size whose rate is a whole multiple of target, or null.
     */
    static Display.Mode modeFor(Activity a, int target) {
        Display d = display(a);
        if (d == null || target <= 0) return null;
        Display.Mode cur = d.getMode(), pick = null;
        for (Display.Mode m : d.getSupportedModes()) {
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            // the same multiple test as Tl2Gear.dos2FpsApply
            double k = m.getRefreshRate() / target;
            if (Math.abs(k - Math.rint(k)) > 0.02 || Math.rint(k) < 1) continue;
            if (pick == null || m.getRefreshRate() < pick.getRefreshRate()) pick = m;
        }
        return pick;
    }

    /** 30 and 60 always; higher rates when the display has a mode for them. */
    static boolean fpsLimitAvailable(Activity a, int fps) {
        return fps <= 60 || modeFor(a, fps) != null;
    }
}
