/*
 * Picks Russian or English UI text: a saved "ui_lang" of "ru" or "en" wins, otherwise the system
 * language decides.
 */
package com.elvinex.d2r;

import android.content.Context;

import java.util.Locale;

final class Ui {
  static final String PREFS = "front";

  static boolean ru(Context c) {
    String lang = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("ui_lang", "");
    if (lang.equals("ru")) return true;
    if (lang.equals("en")) return false;
    // Any other saved value falls through here, where Ukrainian and Belarusian systems also get
    // Russian.
    String sys = Locale.getDefault().getLanguage();
    return sys.equals("ru") || sys.equals("uk") || sys.equals("be");
  }

  static String t(Context c, String ru, String en) {
    return ru(c) ? ru : en;
  }
}
