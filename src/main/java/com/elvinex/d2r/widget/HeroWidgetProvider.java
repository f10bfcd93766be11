package com.elvinex.d2r.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The home-screen hero widget. This build's manifest registers none, so there is normally
 * nothing to refresh. */
public final class HeroWidgetProvider extends AppWidgetProvider {
    /** Asks every placed widget of this provider to refresh. Never throws. */
    public static void requestUpdate(Context c) {
        try {
            ComponentName me = new ComponentName(c, HeroWidgetProvider.class);
            int[] ids = AppWidgetManager.getInstance(c).getAppWidgetIds(me);
            if (ids == null || ids.length == 0) return;
            c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(me)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        } catch (RuntimeException ignored) {
            // No widget service (or none on this device): nothing to refresh.
        }
    }
}
