/*
 * Starts DmActivity the way a user does, with all-files access and the data folder each switched
 * off by a system property set to "false". It prints the result, the texts on screen and the game
 * log, then saves a screenshot to target/launch.png. NATIVE graphics mode lets the decor view
 * really render into the bitmap. SurfaceView content is not part of that render, so drawSurfaces
 * pastes each posted surface bitmap over it afterwards. Nothing here asserts.
 */
package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elvinex.d2r.host.SurfaceShadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: DmActivity run in the host (Robolectric), as a user starts the app. Not part of
 * `mvn test`; run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Daccess=false] [-Ddata=false]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws IOException {
        // Any value other than "false", including no property at all, counts as on.
        boolean access = !"false".equals(System.getProperty("access"));
        boolean data = !"false".equals(System.getProperty("data"));
        DmActivity a = Game.launch(access, data).get();
        System.out.println("== all-files access " + access + ", data folder " + (data ? Game.dataDir() : "missing"));
        System.out.println("== game started: " + a.ready());
        System.out.println("== on screen:");
        for (String t : Game.texts(a)) if (!t.isEmpty()) System.out.println(t);
        System.out.println("== stand-in's log (" + new File(a.getFilesDir(), "dm/boot.log") + "):");
        System.out.print(Game.log(a));
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        // There are 100 ms of idle time between drawing the window and copying the surfaces.
        Game.idle(200);
        drawSurfaces(root, c);
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** SurfaceViews show what was posted on their surfaces (the pad's PadSurface). */
    private static void drawSurfaces(View v, Canvas c) {
        // An invisible view hides its whole subtree, so none of its surfaces are pasted.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof SurfaceView && ((SurfaceShadow) Shadow.extract(v)).posted != null) {
            int[] at = new int[2];
            // The bitmap covers the decor view, so window coordinates are also bitmap coordinates.
            v.getLocationInWindow(at);
            c.drawBitmap(((SurfaceShadow) Shadow.extract(v)).posted, at[0], at[1], null);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawSurfaces(((ViewGroup) v).getChildAt(i), c);
    }
}
