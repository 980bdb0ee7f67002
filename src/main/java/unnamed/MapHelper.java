package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf, under the name the code imports. */
public final class MapHelper {
    private MapHelper() {}

    public static <K, V> Map<K, V> of(Pair<K, V>[] pairs) { return MapsKt.mapOf(pairs); }
}
