package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf, under the name the code uses. */
public final class Indices {
    private Indices() {}

    public static <K, V> Map<K, V> mapOf(Pair<K, V>[] pairs) { return MapsKt.mapOf(pairs); }
}
