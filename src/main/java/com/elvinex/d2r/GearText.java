/*
 * A fixed table of setting, safe-mode and update texts, each key holding a Russian and an English
 * form, is filled once in the static block and read only through s(). s() picks the form on every
 * call and formats it with positional arguments when any are given.
 */
package com.elvinex.d2r;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Key-based texts (Russian, English) of the settings pages, safe mode and the update notice. */
final class GearText {
    /**
     * Each value is a two-element array, Russian at index 0 and English at index 1. It is written
     * only during class initialization.
     */
    private static final Map<String, String[]> T = new HashMap<>();

    private GearText() {}

    /**
     * A repeated key replaces the earlier pair.
     */
    private static void put(String key, String ru, String en) {
        T.put(key, new String[]{ru, en});
    }

    static {
        put("gear_save", "Сохранить", "Save");
        put("gear_cancel", "Отмена", "Cancel");
        put("gear_fps_limit", "Ограничение FPS", "Frame rate limit");
        put("gear_driver_add", "Добавить драйвер…", "Add driver…");

        put("safe_title", "Безопасный режим", "Safe mode");
        // Both forms use positional placeholders such as %1$s, because s() passes the same
        // arguments to whichever form it picks.
        put("safe_on_fails", "Включён: запусков подряд без картинки — %1$s",
                "On: %1$s starts in a row showed no picture");
        put("safe_on_asked", "Включён по запросу", "On, as requested");
        put("safe_off", "Выключен", "Off");
        put("safe_status", "Игра сообщает: %1$s", "The game reports: %1$s");
        put("safe_event", "Последнее событие: %1$s", "Last event: %1$s");
        put("safe_next", "Оставить безопасный режим включённым", "Keep safe mode on");
        put("safe_toast", "Безопасный режим включён: игра запущена с более надёжными настройками",
                "Safe mode is on: the game runs with safer settings");
        put("safe_event_toast", "Безопасный режим: %1$s", "Safe mode: %1$s");

        put("upd_checking", "Проверка обновлений…", "Checking for updates…");
        put("upd_latest", "Установлена последняя версия (%1$s)",
                "You have the latest version (%1$s)");
        put("upd_failed", "Не удалось проверить обновления: %1$s",
                "Could not check for updates: %1$s");
        put("upd_title", "%1$s: доступна версия %2$s", "%1$s: version %2$s is available");
        put("upd_message", "Установлена версия %1$s, вышла версия %2$s.",
                "You have version %1$s; version %2$s is out.");
        put("upd_open", "Открыть страницу", "Open page");
        put("upd_later", "Позже", "Later");
        // Callers pass three arguments here: the installed version, the needed version and a
        // trailing text.
        put("upd_files", "Файлы игры устарели: версия %1$s, нужна %2$s. %3$s",
                "The game files are out of date: version %1$s, %2$s needed. %3$s");
        put("upd_page", "Обновления", "Updates");
        put("upd_version", "Версия приложения: %1$s", "App version: %1$s");
        put("upd_check", "Проверить обновления", "Check for updates");
    }

    /** The text in the UI language, formatted when args are given; an unknown key returns itself. */
    static String s(Context c, String key, Object... args) {
        String[] t = T.get(key);
        if (t == null) return key;
        // The language is chosen per call, so a changed UI language applies from the next call.
        String text = Ui.ru(c) ? t[0] : t[1];
        // Locale.ROOT keeps formatting independent of the device locale. For example, "upd_latest"
        // with "1.2" gives "You have the latest version (1.2)". Without arguments, the
        // placeholders stay as written.
        return args != null && args.length > 0 ? String.format(Locale.ROOT, text, args) : text;
    }
}
