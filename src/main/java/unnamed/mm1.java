package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapOf(pair), under its minified name. */
public final class mm1 {
    private mm1() {}

    public static <K, V> Map<K, V> o(Pair<K, V> pair) { return MapsKt.mapOf(pair); }
}
