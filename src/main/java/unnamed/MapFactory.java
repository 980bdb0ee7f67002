package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf, under the name the code imports. */
public final class MapFactory {
    private MapFactory() {}
    @SafeVarargs public static <K, V> Map<K, V> of(Pair<K, V>... pairs) { return MapsKt.mapOf(pairs); }
    public static <K, V> Map<K, V> ofOne(Pair<K, V> pair) { return MapsKt.mapOf(pair); }
}
