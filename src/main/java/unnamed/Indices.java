package unnamed;

import android.view.Window;

import androidx.core.view.WindowCompat;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf and AndroidX's WindowCompat.setDecorFitsSystemWindows, under the names the code uses. */
public final class Indices {
    private Indices() {}

    @SafeVarargs public static <K, V> Map<K, V> mapOf(Pair<K, V>... pairs) { return MapsKt.mapOf(pairs); }
    public static void setDecorFits(Window window, boolean fits) { WindowCompat.setDecorFitsSystemWindows(window, fits); }
}
