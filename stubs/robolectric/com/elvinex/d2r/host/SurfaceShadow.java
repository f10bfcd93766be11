package com.elvinex.d2r.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in (Robolectric): the surfaces of SurfaceViews. Robolectric's holder has no Surface;
 * here each SurfaceView gets a valid one, a canvas over a bitmap of its size, and the
 * surfaceCreated / surfaceChanged calls once it is attached and laid out, as Android makes them.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    private final Holder holder = new Holder();
    private boolean created;
    private int w, h;
    /** What was last posted on the surface; null before the first post. */
    public Bitmap posted;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() { return holder; }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // As on Android, the callbacks come after the layout pass that gave the size.
        realView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.post(() -> sized(r - l, b - t)));
    }

    private void sized(int width, int height) {
        if (width <= 0 || height <= 0 || (created && width == w && height == h)) return;
        w = width;
        h = height;
        if (!created) {
            created = true;
            for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
                c.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
    }

    /** A valid Surface in either graphics mode: the native one needs an ImageReader's. */
    private static Surface surface() {
        Surface s = new Surface(new SurfaceTexture(false));
        return s.isValid() ? s : ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).getSurface();
    }

    private final class Holder extends FakeSurfaceHolder {
        private final Surface surface = surface();
        private Bitmap buffer;

        @Override public Surface getSurface() { return surface; }

        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, w, h); }

        @Override public synchronized Canvas lockCanvas() {
            if (w <= 0 || h <= 0) return null;
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return new Canvas(buffer);
        }

        @Override public synchronized void unlockCanvasAndPost(Canvas canvas) { posted = buffer; }
    }
}
