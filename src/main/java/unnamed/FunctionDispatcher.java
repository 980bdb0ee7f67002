/*
 * Two-argument function whose behaviour is picked by a fixed opcode. It covers coroutine-context
 * folding steps, formatting calls and many saver steps that turn state objects into lists, maps or
 * plain values. Every case casts its arguments to the types that opcode expects, and any
 * throwable, including a failed cast, passes through unchanged.
 */
package unnamed;

import com.sytanex.nebulos.core.otherm.OthermSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FunctionDispatcher implements Function2 {
    public final int opcode;

    /**
     * The int argument is ignored; these instances always run opcode 8.
     */
    public FunctionDispatcher(int unused) {
        this.opcode = 8;
    }

    /**
     * marker only picks this constructor; it is not stored.
     */
    public FunctionDispatcher(int opcode, byte marker) {
        this.opcode = opcode;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        try {
            switch (this.opcode) {
                case 0:
                    String accumulator = (String) arg1;
                    ContextElement element = (ContextElement) arg2;
                    accumulator.getClass();
                    element.getClass();
                    // Joins elements with ", ": "" and A give "A", then "A" and B give "A, B".
                    if (accumulator.length() == 0) {
                        return element.toString();
                    }
                    return accumulator + ", " + element;

                case 1:
                    CoroutineContext acc = (CoroutineContext) arg1;
                    ContextElement elem = (ContextElement) arg2;
                    acc.getClass();
                    elem.getClass();
                    // Drops any element with the same key from the accumulator, so the new element
                    // replaces the old one instead of sitting next to it.
                    CoroutineContext minusKey = acc.minusKey(elem.getKey());
                    EmptyCoroutineContext expectedEmpty = EmptyCoroutineContext.INSTANCE;
                    if (minusKey != expectedEmpty) {
                        JobKey jobKey = JobKey.INSTANCE;
                        CoroutineElement jobElement = (CoroutineElement) minusKey.get(jobKey);
                        // With no job element left, the new element is simply wrapped together
                        // with the rest.
                        if (jobElement == null) {
                            return new CombinedContext(elem, minusKey);
                        }
                        CoroutineContext minusJob = minusKey.minusKey(jobKey);
                        // When a job element exists it is moved outward: with the job and one
                        // other element, the result nests the job outermost, then the new element,
                        // then the rest.
                        return minusJob == expectedEmpty ? new CombinedContext(jobElement, elem) : new CombinedContext(jobElement, new CombinedContext(elem, minusJob));
                    }
                    // An accumulator holding only this key's element collapses to the element
                    // alone.
                    return elem;

                case 2:
                    Boolean sign = (Boolean) arg1;
                    sign.booleanValue();
                    ContextElement elem2 = (ContextElement) arg2;
                    // Returns the flag unchanged; the element is read but not used.
                    return sign;

                case 3:
                    return ((CoroutineContext) arg1).plus((ContextElement) arg2);

                case 4:
                    return ((CoroutineContext) arg1).plus((ContextElement) arg2);

                case 5:
                    java.io.File file = (java.io.File) arg1;
                    java.io.IOException exception = (java.io.IOException) arg2;
                    file.getClass();
                    exception.getClass();
                    // The IOException passed in is thrown again as is, so this case never returns.
                    throw exception;

                case 6:
                    Serializer serializer = (Serializer) arg1;
                    Integer[] values = new Integer[2];
                    LayoutInfo layoutInfo = (LayoutInfo) arg2;
                    values[0] = layoutInfo.getStart();
                    values[1] = layoutInfo.getEnd();
                    // Saves the layout info as a two-item mutable list, start first, then end.
                    return ArrayUtils.mutableListOf(values);

                case 7:
                    Serializer serializer2 = (Serializer) arg1;
                    Map map = ((MapSource) arg2).toMap();
                    // An empty map saves as null instead of an empty map.
                    if (map.isEmpty()) {
                        return null;
                    }
                    return map;

                case 8:
                    Cancellable cancellable = (Cancellable) arg1;
                    int iconId = ((Integer) arg2).intValue();
                    GameLibraryKt.AppIcon(Indices.changedFlags(7), cancellable);
                    return Unit.INSTANCE;

                case 9:
                    return OthermSetupActivity.Companion.formatValue((Float) arg1, (String) arg2);

                case 10:
                    return OthermSetupActivity.Companion.formatLabel((Float) arg1, (String) arg2);

                case 11:
                    Serializer serializer3 = (Serializer) arg1;
                    DeferredValue deferredValue = (DeferredValue) arg2;
                    return (Float) deferredValue.state.getValue();

                case 12:
                    int v = ((Integer) arg1).intValue();
                    ContextElement elem3 = (ContextElement) arg2;
                    return v + 1;

                case 13:
                    Serializer serializer4 = (Serializer) arg1;
                    MapState mapState = (MapState) arg2;
                    // Writes straight into the map state's own savedStates map, so the result and
                    // the state share one map.
                    Map snapshot = mapState.savedStates;
                    MetadataTable table = mapState.registries;
                    Object[] keys = table.keys;
                    Object[] values2 = table.values;
                    long[] ctrl = table.metadata;
                    // The scan runs over the control longs from index 0 up to length minus 2.
                    int lastIndex = ctrl.length - 2;
                    if (lastIndex >= 0) {
                        int idx = 0;
                        // walks the occupied slots of the table, eight control bytes per long
                        while (true) {
                            long slot = ctrl[idx];
                            // Skips a control long when this combined bit test matches the mask
                            // exactly, and looks at its bytes one by one only otherwise.
                            if ((((~slot) << 7) & slot & (-9187201950435737472L)) != -9187201950435737472L) {
                                // Gives 8 bytes for each long before the last scanned one and 7
                                // for the last: when idx equals lastIndex, ~0 is -1 and -1 >>> 31
                                // is 1.
                                int limit = 8 - (~(idx - lastIndex) >>> 31);
                                for (int i = 0; i < limit; i++) {
                                    // A byte below 128 marks an occupied slot; its position is
                                    // idx*8 plus the byte offset, so byte 2 of long 3 is slot 26.
                                    if ((255 & slot) < 128) {
                                        int pos = (idx << 3) + i;
                                        Object k = keys[pos];
                                        MapValue tree = (MapValue) values2[pos];
                                        Map entries = tree.toMap();
                                        // A registry that now produces no entries removes its key
                                        // from the snapshot, so old saved data does not stay
                                        // behind.
                                        if (!entries.isEmpty()) {
                                            snapshot.put(k, entries);
                                        } else {
                                            snapshot.remove(k);
                                        }
                                    }
                                    slot >>= 8;
                                }
                                // Stops after a partial long, which happens only at lastIndex.
                                if (limit != 8) {
                                    break;
                                }
                            }
                            if (idx == lastIndex) {
                                break;
                            }
                            idx++;
                        }
                    }
                    if (snapshot.isEmpty()) {
                        return null;
                    }
                    return snapshot;

                case 14:
                    Serializer serializer5 = (Serializer) arg1;
                    return arg2;

                case 15:
                    Serializer serializer6 = (Serializer) arg1;
                    MapEntryData entry = (MapEntryData) arg2;
                    Object[] pair = new Object[2];
                    pair[0] = entry.key;
                    // Saves the entry as [key, saved value], with the value going through the
                    // entry saver.
                    pair[1] = SerializerFactory.save(entry.value, SerializerFactory.entryValueSaver, serializer6);
                    return ArrayUtils.listOf(pair);

                case 16:
                    Serializer serializer7 = (Serializer) arg1;
                    IntState intState = (IntState) arg2;
                    return intState.value;

                case 17:
                    Serializer serializer8 = (Serializer) arg1;
                    FloatPair pair2 = (FloatPair) arg2;
                    Float[] floats = new Float[2];
                    floats[0] = pair2.first;
                    floats[1] = pair2.second;
                    return ArrayUtils.listOf(floats);

                case 18:
                    Serializer serializer9 = (Serializer) arg1;
                    LongPair longPair = (LongPair) arg2;
                    Object[] longs = new Object[2];
                    long part1 = longPair.first;
                    LongWrapper wrapper1 = new LongWrapper(part1);
                    LongSerializer helper1 = SerializerFactory.longWrapperSaver;
                    // Both longs are wrapped and saved with the same saver, giving a two-item
                    // list.
                    longs[0] = SerializerFactory.save(wrapper1, helper1, serializer9);
                    long part2 = longPair.second;
                    LongWrapper wrapper2 = new LongWrapper(part2);
                    longs[1] = SerializerFactory.save(wrapper2, helper1, serializer9);
                    return ArrayUtils.listOf(longs);

                case 19:
                    Serializer serializer10 = (Serializer) arg1;
                    ValueHolder holder = (ValueHolder) arg2;
                    return holder.value;

                case 20:
                    Serializer serializer12 = (Serializer) arg1;
                    IndexedData indexedData = (IndexedData) arg2;
                    Object[] indexPair = new Object[2];
                    indexPair[0] = indexedData.index;
                    indexPair[1] = SerializerFactory.save(indexedData.data, SerializerFactory.indexedDataSaver, serializer12);
                    return ArrayUtils.listOf(indexPair);

                case 21:
                    Serializer serializer13 = (Serializer) arg1;
                    ValueBox box = (ValueBox) arg2;
                    return box.value;

                case 22:
                    Serializer serializer14 = (Serializer) arg1;
                    List entries2 = (List) arg2;
                    ArrayList list = new ArrayList(entries2.size());
                    int i = 0;
                    int size = entries2.size();
                    while (i < size) {
                        ListItem item = (ListItem) entries2.get(i);
                        list.add(SerializerFactory.save(item, SerializerFactory.listItemSaver, serializer14));
                        i++;
                    }
                    return list;

                case 23:
                    Serializer serializer15 = (Serializer) arg1;
                    PackedLong packedLong = (PackedLong) arg2;
                    Integer[] halves = new Integer[2];
                    long raw = packedLong.packedValue;
                    // Splits the packed long into high and low 32-bit halves; a value of (5L <<
                    // 32) | 3 gives [5, 3].
                    halves[0] = (int) (raw >> 32);
                    halves[1] = (int) (raw & 4294967295L);
                    return ArrayUtils.listOf(halves);

                case 24:
                    Serializer serializer16 = (Serializer) arg1;
                    TripleData tripleData = (TripleData) arg2;
                    Object[] triple = new Object[3];
                    long first = tripleData.first;
                    // The three parts are saved as a time value, a duration value and the third
                    // field as is, in that order.
                    triple[0] = SerializerFactory.save(new TimeValue(first), SerializerFactory.timeValueSaver, serializer16);
                    long second = tripleData.second;
                    triple[1] = SerializerFactory.save(new DurationValue(second), SerializerFactory.durationValueSaver, serializer16);
                    triple[2] = tripleData.third;
                    return ArrayUtils.listOf(triple);

                case 25:
                    Serializer serializer17 = (Serializer) arg1;
                    ObjectBox box2 = (ObjectBox) arg2;
                    return box2.value;

                case 26:
                    Serializer serializer18 = (Serializer) arg1;
                    IntBox intBox = (IntBox) arg2;
                    return intBox.value;

                case 27:
                    Serializer serializer19 = (Serializer) arg1;
                    StringBox stringBox = (StringBox) arg2;
                    return stringBox.value;

                case 28:
                    Serializer serializer20 = (Serializer) arg1;
                    FloatBox box3 = (FloatBox) arg2;
                    return box3.value;

                // Any opcode not listed above, including those past 28, is treated as a
                // DefaultBox.
                default:
                    Serializer serializer21 = (Serializer) arg1;
                    DefaultBox defaultBox = (DefaultBox) arg2;
                    return defaultBox.value;
            }
        } catch (Throwable e) {
            // Throws the original throwable, so callers see the real exception type instead of a
            // wrapper.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without being declared; the return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
