package com.sytanex.nebulos;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

/**
 * Under Robolectric libcore's native calls do nothing, so Os.setenv set no variable and Os.getenv
 * found none. This keeps the variables the app sets, as a process does, for whoever reads them
 * through Os.getenv (the native stand-ins do). Registered for every test in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ProcessEnv extends ShadowLinux {
    private static final Map<String, String> variables = Collections.synchronizedMap(new HashMap<>());

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) variables.put(name, value);
        else variables.putIfAbsent(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return variables.get(name);
    }

    @Resetter
    public static void reset() {
        variables.clear();
    }
}
