/*
 * Offers two dialogs, one to pick a button label from a list and one to rename a label, plus
 * helpers that shrink text to a width and tidy a label string. Each dialog first turns the Context
 * into a live Activity through activity() and does nothing if there is none. It is then shown
 * through show(), which hides the system bars again once the dialog closes. rename reports its
 * result to done, where null means the default label.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Диалоги редактора капель: добавление кнопки и переименование подписи. */
final class PadEdit {

    /** Лимит длины подписи. */
    static final int MAX_LABEL = 8;

    /** Получатель подписи из [rename]. */
    interface Sink extends Consumer<String> { void use(String t); default void accept(String t) { use(t); } }

    private PadEdit() {}

    /** Список кнопок [labels]; [pick] получает индекс выбранной. Пустой список — Toast [none]. */
    static void addMenu(Context c, String title, String[] labels, String none,
                        IntConsumer pick) {
        Activity a = activity(c);
        if (a == null) return;
        // The labels array must be non-null. An empty one gets a Toast instead of a dialog with no
        // items.
        if (labels.length == 0) {
            Toast.makeText(a, none, Toast.LENGTH_SHORT).show();
            return;
        }
        show(a, new AlertDialog.Builder(a)
                .setTitle(title)
                .setItems(labels, (d, i) -> pick.accept(i))
                .setNegativeButton(cancelText(c), null)
                .create());
    }

    /** Поле подписи; пустой ввод или тот же текст, что [defLabel], → null (авто). */
    static void rename(Context c, String title, String message, String current,
                       String defLabel, String ok, String reset, String cancel,
                       Consumer<String> done) {
        Activity a = activity(c);
        if (a == null) return;
        EditText in = new EditText(a);
        in.setSingleLine(true);
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // LengthFilter stops typing at MAX_LABEL characters, so the OK handler never sees a longer
        // string.
        in.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_LABEL) });
        in.setHint(defLabel);
        in.setText(current != null ? current : "");
        // Puts the cursor after the existing text so typing appends to it.
        in.setSelection(in.length());
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(message)
                .setView(in)
                .setPositiveButton(ok, (dd, w) -> {
                    String t = in.getText().toString().trim();
                    // Input that is blank or equal to defLabel after trimming becomes null, so a
                    // typed default is not stored as a custom label. For example, defLabel "A"
                    // with input " A " gives null.
                    done.accept(t.isEmpty() || t.equals(defLabel) ? null : t);
                })
                .setNeutralButton(reset, (dd, w) -> done.accept(null))
                .setNegativeButton(cancel, null)
                .create();
        show(a, d);
    }

    /** Подгоняет шрифт под [maxW] px. Возвращает итоговый размер. */
    static float fit(Paint p, String s, float maxW) {
        float ts = p.getTextSize();
        float w = p.measureText(s);
        // Only shrinks, never enlarges, and scales in proportion. Size 40 measuring 200 px with
        // maxW 100 becomes 40 × 100/200 = 20.
        if (w > maxW && w > 0f) {
            ts *= maxW / w;
            p.setTextSize(ts);
        }
        return ts;
    }

    /** Подпись не длиннее MAX_LABEL; переводы строк и табы заменяем пробелами, пустая → null. */
    static String clean(String s) {
        if (s == null) return null;
        // "ab\ncdefghij" becomes "ab cdefghij", which is 11 characters, and is then cut to "ab
        // cdefg".
        s = s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        if (s.isEmpty()) return null;
        return s.length() > MAX_LABEL ? s.substring(0, MAX_LABEL) : s;
    }

    private static String cancelText(Context c) {
        return Ui.t(c, "Отмена", "Cancel");
    }

    private static Activity activity(Context c) {
        // Unwraps nested ContextWrapper layers until it reaches an Activity or a context that is
        // not a wrapper.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        Activity a = (c instanceof Activity) ? (Activity) c : null;
        // A finishing or destroyed Activity counts as none, so no dialog is shown on it.
        return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
    }

    /** После закрытия диалога снова прячем системные панели. */
    private static void show(Activity a, AlertDialog d) {
        // The listener is attached before show() so that every way of closing the dialog restores
        // immersive mode.
        d.setOnDismissListener(dd -> immersive(a));
        d.show();
    }

    static void immersive(Activity a) {
        WindowInsetsController ic = a.getWindow().getInsetsController();
        // With no insets controller, the bars are left as they are.
        if (ic != null) {
            ic.hide(WindowInsets.Type.systemBars());
            ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
