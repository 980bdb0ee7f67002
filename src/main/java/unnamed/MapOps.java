package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Kotlin's mapCapacity and putAll, under the name the code imports. */
public final class MapOps {
    private MapOps() {}
    public static int capacity(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }
    public static <K, V> void putAll(Map<? super K, ? super V> map, Pair<? extends K, ? extends V>[] pairs) { MapsKt.putAll(map, pairs); }
}
