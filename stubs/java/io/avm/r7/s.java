package io.avm.r7;

import android.app.Activity;

/**
 * Stand-in for the outside update-check library that org.lorvolin.port135883.Entry calls. It
 * does nothing: no network, no interface, no callback.
 */
public final class s {
    private s() {}

    public static void g(Activity a) { }
}
