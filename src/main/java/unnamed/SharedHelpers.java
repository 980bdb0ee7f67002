package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf(vararg pairs), under the name the code imports. */
public final class SharedHelpers {
    private SharedHelpers() {}

    public static <K, V> Map<K, V> pairsToMap(Pair<? extends K, ? extends V>[] pairs) { return MapsKt.mapOf(pairs); }
}
