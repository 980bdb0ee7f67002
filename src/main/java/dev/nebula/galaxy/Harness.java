package dev.nebula.galaxy;

import android.app.Activity;

import java.io.File;

// Harness lookups; this build has none, so both answer null.
final class Harness
{
    public static File data(Activity activity)
    {
        return null;
    }

    public static String[] arguments(Activity activity)
    {
        // Null, not an empty array, so callers must check before use.
        return null;
    }

    private Harness()
    {
    }
}
