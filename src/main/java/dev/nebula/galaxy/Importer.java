/*
 * Binds native functions from the nebula_import library, which is loaded when the class first
 * initializes, before any of them can run.
 */
package dev.nebula.galaxy;

// Native bindings to the import library.
final class Importer
{
    static
    {
        // If the library cannot load, class initialization fails and no native call is reached.
        System.loadLibrary("nebula_import");
    }

    public static native int storeVersion();

    public static native String identify(int flashMode);

    public interface Progress
    {
        boolean update(long done, long total);
    }

    public static native String build(int flashMode, String storeKey,
            Progress progress);

    private Importer()
    {
    }
}
