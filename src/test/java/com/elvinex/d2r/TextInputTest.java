package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The game's text input dialog (DmActivity.showNativeInput) and TextInputRules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class TextInputTest {
    private DmActivity a;

    @Test
    public void confirmAndCancelEachAnswerOnce() {
        a = Game.start().get();
        AlertDialog d = ask(7, "Bob", 16, 1, -1);
        assertTrue(d.isShowing());
        ask(9, "", 16, 0, -1); // one dialog at a time: the second is cancelled at once
        input(d).setText("Rob");
        press(d, AlertDialog.BUTTON_POSITIVE);
        press(ask(8, "", 16, 0, -1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("nativeTextResult 9 false \nnativeTextResult 7 true Rob\nnativeTextResult 8 false \n",
                answers());
        assertFalse(d.isShowing());
    }

    @Test
    public void aOneLetterNameIsRefusedAndAQuantityKeptInRange() {
        a = Game.start().get();
        AlertDialog d = ask(1, "A", 16, 1, -1);
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertNotNull(input(d).getError());
        input(d).setText("Al");
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        d = ask(2, "150", 0, 0, 99);
        assertEquals("99", input(d).getText().toString());
        input(d).setText("0042");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(answers().endsWith("nativeTextResult 2 true 42\n"));
    }

    @Test
    public void textInputRules() {
        assertEquals("7", TextInputRules.normalize("007", 0, false, 99));
        assertEquals("99", TextInputRules.normalize("1x00", 0, false, 99));
        assertEquals("12", TextInputRules.normalize("123", 2, false, 999));
        assertEquals("99", TextInputRules.normalize("99999999999999999999", 0, false, 99));
        assertEquals("a b ", TextInputRules.normalize("  a\t \nb  ", 0, true, -1));
        assertEquals(" a  b", TextInputRules.normalize(" a\u0007 \nb", 0, false, -1));
        assertEquals("ab", TextInputRules.normalize("ab\uD83D\uDE00", 3, false, -1));
        for (String s : new String[]{"  a\t \nb  ", "ab\uD83D\uDE00c", "0012"})
            for (int max : new int[]{-1, 99}) {
                String once = TextInputRules.normalize(s, 3, true, max);
                assertEquals(once, TextInputRules.normalize(once, 3, true, max));
            }
        assertEquals(0, TextInputRules.nameError(""));
        assertEquals(0, TextInputRules.nameError("Al"));
        assertEquals(1, TextInputRules.nameError("A"));
        assertEquals(1, TextInputRules.nameError("\uD83D\uDE00"));
        assertEquals(2, TextInputRules.nameError("Al "));
    }

    /** As the native side calls it. */
    private AlertDialog ask(long id, String initial, int maxChars, int nameRule, int numericMax) {
        try {
            Method m = DmActivity.class.getDeclaredMethod("showNativeInput", long.class, String.class,
                    String.class, String.class, String.class, int.class, int.class, int.class);
            m.setAccessible(true);
            m.invoke(null, id, "", "", "", initial, maxChars, nameRule, numericMax);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Game.idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Game.idle(100);
    }

    private static EditText input(AlertDialog d) { return (EditText) PadTest.find(d.getWindow().getDecorView(), EditText.class::isInstance); }

    private String answers() {
        StringBuilder b = new StringBuilder();
        for (String l : Game.log(a).split("\n")) if (l.startsWith("nativeTextResult")) b.append(l).append('\n');
        return b.toString();
    }
}
