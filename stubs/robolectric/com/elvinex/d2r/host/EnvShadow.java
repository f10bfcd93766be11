package com.elvinex.d2r.host;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host stand-in (Robolectric): the process environment. Robolectric leaves Os.setenv, getenv and
 * unsetenv empty, while the app hands its settings to the game through the environment; this
 * shadow of libcore.io.Linux keeps them in a map seeded from the JVM's environment; a
 * test starts a new process with reset(). The libdm stand-in reads it through Os.getenv.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class EnvShadow extends ShadowLinux {
    public static final Map<String, String> ENV = new HashMap<>(System.getenv());

    @Implementation
    protected String getenv(String name) {
        synchronized (ENV) { return ENV.get(name); }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (ENV) { if (overwrite || !ENV.containsKey(name)) ENV.put(name, value); }
    }

    @Implementation
    protected void unsetenv(String name) {
        synchronized (ENV) { ENV.remove(name); }
    }

    /** A new process's environment: the JVM's. */
    public static void reset() {
        synchronized (ENV) { ENV.clear(); ENV.putAll(System.getenv()); }
    }
}
