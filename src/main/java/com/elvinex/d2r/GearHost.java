package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

/** What the settings dialog and its pages need from the activity. */
interface GearHost {
    Activity activity();
    String dataDirName();
    /** The game prefs ("doom_graphics"). */
    SharedPreferences gamePrefs();
    /** Null until the pad exists. */
    FrontMenu.Pad pad();
    FrontMenu front();
    boolean libraryLoaded();
    boolean started();
    /** A fresh list on each call. */
    List<GearSettings.Section> gearSections(GearSettings g);
    String driverStatus();
    float[] frameStats();
    boolean driverMultiPick();
    VkDrivers drivers();
    File logsDir();
    SafeMode safeMode();
    String safeModeStatus();
    String safeModeEvent();
    void crumb(String line);
}
