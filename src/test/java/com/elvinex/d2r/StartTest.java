/*
 * Checks what the first screen shows under each start condition, using Game.launch with two flags
 * and Game.content to read the activity's content view. With both flags true, the log records
 * nativeStart returning 0 and a pad sits directly in the content view. Otherwise the content is a
 * TextView: an access prompt that opens the system setting, or an error chosen from the start
 * result.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The start, as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class StartTest {
    @Test
    public void withoutAccessThePromptLeadsToTheSetting() {
        // Tapping the prompt must open the all-files-access settings screen for this app's
        // package, and nativeStart must never appear in the log.
        DmActivity a = Game.launch(false, true).get();
        TextView prompt = (TextView) Game.content(a);
        assertEquals(a.getString(R.string.d3_start_permission), prompt.getText().toString());
        prompt.performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, next.getAction());
        assertEquals("package:org.dos2.port", next.getDataString());
        assertTrue(!Game.log(a).contains("nativeStart"));
    }

    @Test
    public void withAccessAndDataTheGameStartsWithItsPad() {
        // The log shows that the native start returned 0 and that focus was passed on; the pad is
        // a D3PadView whose view is a direct child of the content.
        DmActivity a = Game.start().get();
        assertTrue(a.ready());
        assertTrue(Game.log(a).contains("nativeStart -> 0"));
        assertTrue(Game.log(a).contains("nativeFocus 3"));
        assertTrue(a.pad() instanceof D3PadView);
        assertTrue(a.pad().view().getParent() == Game.content(a));
    }

    @Test
    public void withoutTheDataFolderTheMissingDataErrorNamesTheReport() {
        // The text starts with the missing-data message and contains the report label directly
        // followed by the crash report's absolute path; ready() stays false.
        DmActivity a = Game.launch(true, false).get();
        String shown = ((TextView) Game.content(a)).getText().toString();
        assertTrue(shown, shown.startsWith(a.getString(R.string.d3_start_missing_data)));
        assertTrue(shown, shown.contains(a.getString(R.string.d3_start_report) + CrashLog.report(a).getAbsolutePath()));
        assertTrue(!a.ready());
    }

    @Test
    public void otherStartErrorsMapFromTheResult() {
        // The start runs with DM_STUB_START set to -3, and that result maps to the missing-modules
        // message.
        DmActivity a = Game.launch(true, true, "DM_STUB_START", "-3").get();
        assertTrue(((TextView) Game.content(a)).getText().toString().startsWith(a.getString(R.string.d3_start_missing_modules)));
    }
}
