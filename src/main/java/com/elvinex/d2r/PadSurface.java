package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The pad's own surface, above the game and below the window. A thread (dm-pad-draw) paints the
 * Painter's latest frame on request, so a busy UI thread does not hold the pad back.
 */
final class PadSurface extends SurfaceView implements SurfaceHolder.Callback {
    interface Painter {
        /** Held around paintSignature() and paint(). */
        Object paintLock();
        /** The frame paint() will draw; Long.MIN_VALUE = none (paint draws nothing). */
        long paintSignature();
        void paint(Canvas c);
    }

    /** Debug: a sleep before each paint, taken outside every lock (dmPadStallMs, DM_PAD_STALL_MS). */
    static volatile int stallMs;

    private final Painter painter;
    // wake guards requested, force and thread; surfaceLock is held while painting.
    private final Object wake = new Object(), surfaceLock = new Object();
    private boolean requested, force;
    private volatile boolean hasSurface;
    private Thread thread;
    private long drawnSig = Long.MIN_VALUE;

    PadSurface(Context c, Painter p) {
        super(c);
        painter = p;
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    /** The cap for the pad's recordings, in frames per second. */
    static int maxHz() { return 60; }

    /** Asks for a paint of the newest frame; cheap, and safe before the surface exists. */
    void request() {
        synchronized (wake) {
            requested = true;
            wake.notifyAll();
        }
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        synchronized (surfaceLock) { hasSurface = true; }
        synchronized (wake) {
            force = true;
            if (thread == null) {
                thread = new Thread(this::loop, "dm-pad-draw");
                thread.setDaemon(true);
                thread.start();
            }
            wake.notifyAll();
        }
    }

    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {
        // A new buffer has undefined content, so it is painted even with the same frame.
        synchronized (wake) {
            force = true;
            wake.notifyAll();
        }
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // Waits at most for the paint in progress; after that nothing touches the surface.
        synchronized (surfaceLock) { hasSurface = false; }
        synchronized (wake) {
            thread = null;
            wake.notifyAll();
        }
    }

    /** Runs until surfaceDestroyed replaces or clears the thread. */
    private void loop() {
        Thread me = Thread.currentThread();
        while (true) {
            boolean all;
            synchronized (wake) {
                try {
                    while (thread == me && !(hasSurface && (requested || force))) wake.wait();
                } catch (InterruptedException e) {
                    return;
                }
                if (thread != me) return;
                requested = false;
                all = force;
                force = false;
            }
            int st = stallMs;
            if (st > 0) try {
                Thread.sleep(st);
            } catch (InterruptedException e) {
                return;
            }
            draw(all);
        }
    }

    private void draw(boolean all) {
        synchronized (surfaceLock) {
            if (!hasSurface) return;
            synchronized (painter.paintLock()) {
                // paint() draws exactly the frame this call reports.
                long sig = painter.paintSignature();
                if (!all && sig == drawnSig) return;
                SurfaceHolder h = getHolder();
                Canvas c = null;
                try {
                    c = h.lockCanvas();
                    if (c == null) return;
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
                    painter.paint(c);
                    drawnSig = sig;
                } catch (RuntimeException e) {
                    Log.w("dm", "[java] pad paint failed", e);
                } finally {
                    if (c != null) try {
                        h.unlockCanvasAndPost(c);
                    } catch (RuntimeException e) {
                        Log.w("dm", "[java] pad post failed", e);
                    }
                }
            }
        }
    }
}
