package unnamed;

import android.content.pm.PackageManager;

/** The PackageManager flags for a package query that lists its services. */
public final class PackageQueryFlags {
    private PackageQueryFlags() {}

    public static int forServices() { return PackageManager.GET_SERVICES; }
}
