/*
 * Tests the update check against a JDK HttpServer on a free local port, with the "front"
 * preference update_api_base pointed at it. serve fixes one status and body for all requests,
 * records the last path and releases one semaphore permit for each answered request. await waits
 * for a permit and then for a shown result. The tests cover the automatic check after the first
 * frames, the check from the pause menu, a server error, the once-a-day limit kept in
 * update_checked_at, and UpdateNotice.newer.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against a local release server (the "front" pref update_api_base). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class UpdateNoticeTest {
    /**
     * Created and started by serve, then stopped after each test; null when a test never calls
     * serve.
     */
    private HttpServer server;
    /**
     * Gets one permit after each response is written, so tests can count requests by their
     * permits.
     */
    private final Semaphore requests = new Semaphore(0);
    /**
     * The last request path, written on the server's thread.
     */
    private String path;

    /** Serves status and body for every request and points the app at this server. */
    private String serve(int status, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", x -> {
            path = x.getRequestURI().getPath();
            byte[] b = body.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            try (OutputStream out = x.getResponseBody()) { out.write(b); }
            // Released only after the body is written and closed, so a permit means the response
            // was sent in full.
            requests.release();
        });
        server.start();
        // The path assertions expect /repos/<UPDATE_REPO>/releases/latest under the base that ends
        // in a slash.
        prefs().edit().putString("update_api_base", base + "/").commit();
        return base;
    }

    @After public void stop() { if (server != null) server.stop(0); }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("front", 0);
    }

    private static String release(String tag) {
        // The smallest release JSON the tests need: tag_name, html_url on this server, and body.
        return "{\"tag_name\":\"" + tag + "\",\"html_url\":\"BASE/releases/" + tag + "\",\"body\":\"Notes\"}";
    }

    /** Runs past the first frames, waits for the server's request, then runs the main looper
     * until the result shows. */
    private void await(BooleanSupplier shown) throws InterruptedException {
        // The automatic check follows the first frames, hence the idle. tryAcquire fails the test
        // if no request arrives within 10 s, and Game.until must then see shown become true.
        Game.idle(600);
        assertTrue("no request", requests.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue("no result shown", Game.until(shown));
    }

    /** Opens the pause menu with Back and taps its Check for updates row. */
    private static void checkFromMenu(DmActivity a) {
        a.onBackPressed();
        row(a.getWindow().getDecorView()).performClick();
    }

    /**
     * Depth-first search for the view whose text is exactly "Check for updates", or null when
     * there is none.
     */
    private static View row(View v) {
        if (v instanceof TextView && "Check for updates".equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    private static void checkedToday() {
        // The current time in update_checked_at holds back the automatic check, so the only
        // request comes from the menu.
        prefs().edit().putLong("update_checked_at", System.currentTimeMillis()).commit();
    }

    @Test
    public void newerReleaseShowsTheNoticeAfterTheFirstFrames() throws Exception {
        String base = serve(200, release("v0.3.6"));
        ActivityController<DmActivity> c = Game.start();
        // The system gives the resumed game's window the focus.
        c.windowFocusChanged(true);
        DmActivity a = c.get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The notice has the tag in its title, and the game is held (nativeHold true) while it
        // shows. The positive button opens html_url in a VIEW intent, and the later nativeHold
        // false must follow the hold; update_shown records the tag.
        assertEquals("/repos/" + DmActivity.UPDATE_REPO + "/releases/latest", path);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(Shadows.shadowOf(d).getTitle().toString().contains("v0.3.6"));
        assertTrue(Game.log(a).contains("nativeHold true"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle(100);
        Intent open = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(base + "/releases/v0.3.6", open.getDataString());
        assertFalse(d.isShowing());
        String log = Game.log(a);
        assertTrue("the game goes on", log.lastIndexOf("nativeHold false") > log.lastIndexOf("nativeHold true"));
        assertEquals("v0.3.6", prefs().getString("update_shown", null));
    }

    @Test
    public void currentReleaseFromThePauseMenuIsUpToDate() throws Exception {
        // The up-to-date toast names 0.3.5, so this tag equals the app's own version and no dialog
        // appears.
        serve(200, release("v0.3.5"));
        checkedToday();
        DmActivity a = Game.start().get();
        checkFromMenu(a);
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        await(() -> "You have the latest version (0.3.5)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("/repos/" + DmActivity.UPDATE_REPO + "/releases/latest", path);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverErrorGivesTheFailureToast() throws Exception {
        // A 500 answer gives the failure toast with the status code.
        serve(500, "oops");
        checkedToday();
        DmActivity a = Game.start().get();
        checkFromMenu(a);
        await(() -> "Could not check for updates: HTTP 500".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAutomaticCheckRunsOnceADay() throws Exception {
        serve(200, release("0.3.5"));
        ActivityController<DmActivity> first = Game.start();
        // The first start's single permit is used up by await, so zero permits at the end means
        // the second start sent no request. The 300 ms sleep leaves time for a late request to be
        // answered.
        await(() -> prefs().getLong("update_checked_at", 0) > 0);
        Game.idle(200);
        first.pause().stop().destroy();
        DmActivity again = Game.start().get();
        Game.idle(1000);
        Thread.sleep(300);
        assertTrue(Game.log(again).contains("update check skipped"));
        assertEquals(0, requests.availablePermits());
    }

    @Test
    public void versionRule() throws Exception {
        // newer(candidate, current) is private and reached by reflection. A leading v is ignored
        // on either side, parts compare as numbers (10 > 5 gives 0.3.10 over 0.3.5, and 0.4 wins
        // on its second part), and an equal version is not newer.
        Method newer = UpdateNotice.class.getDeclaredMethod("newer", String.class, String.class);
        newer.setAccessible(true);
        assertTrue((boolean) newer.invoke(null, "0.3.10", "0.3.5"));
        assertTrue((boolean) newer.invoke(null, "v0.3.6", "0.3.5"));
        assertTrue((boolean) newer.invoke(null, "0.4", "0.3.5"));
        assertFalse((boolean) newer.invoke(null, "v0.3.5", "0.3.5"));
        assertFalse((boolean) newer.invoke(null, "0.3.5", "v0.3.5"));
        assertFalse((boolean) newer.invoke(null, "0.3.4", "0.3.5"));
    }
}
