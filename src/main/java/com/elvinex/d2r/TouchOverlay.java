package com.elvinex.d2r;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * The touch overlay of builds without DOOM. This build has neither its controls nor its art:
 * it draws nothing, lets touches through, and the debug art dump fails with a message.
 */
final class TouchOverlay extends View {
    /** The labels may be null. */
    TouchOverlay(Context c, String[] gameLabels, String[] navLabels) {
        super(c);
    }

    void dumpArt(File dir) throws IOException {
        throw new IOException("no touch overlay art in the " + BuildConfig.DM_GAME + " build");
    }

    void cancelTouches() { }

    void setSafeInsets(int left, int right, int bottom) { }

    void setInputEnabled(boolean on) { }
}
