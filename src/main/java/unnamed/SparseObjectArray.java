/*
 * Maps int keys to objects in two parallel arrays kept sorted by key, so get and put find entries
 * by binary search over the first size slots. append takes a fast path when the key exceeds the
 * last key and otherwise defers to put, which overwrites a match, reuses a DELETED slot or shifts
 * the tail to insert. Growth picks the smallest (1 << shift) - 12 that covers four bytes per slot
 * and divides it by four.
 */
package unnamed;

import android.content.res.ColorStateList;

import java.util.Arrays;

public final class SparseObjectArray implements Cloneable {
    public int size;
    public int[] keys;
    public Object[] values;

    // The requested capacity is not used; a fixed initial size is allocated.
    public SparseObjectArray(final int initialCapacity)  {
        super();

        // Example: 16 - 12 and 32 - 12 are below 40 but 64 - 12 = 52 is not, so capacity becomes
        // 52 / 4 = 13 slots.
        int allocSize = 40;
        for (int shift = 4; shift < 32; ++shift) {
            int candidate = (1 << shift) - 12;
            if (40 <= candidate) {
                allocSize = candidate;
                break;
            }
        }

        final int capacity = allocSize / 4;

        keys = new int[capacity];

        values = new Object[capacity];
    }

    public void append(final int key, final ColorStateList value) {
        final int size = this.size;
        // A key not above the last one would break the sort order if appended, so put places it,
        // which also handles duplicate keys.
        if (size != 0 && key <= keys[size - 1]) {

            put(key, (Object) value);
            return;
        }

        if (size >= keys.length) {

            // Example: growing from size 13 needs 56, first covered by 128 - 12 = 116, giving 29
            // slots.
            int allocSize = (size + 1) * 4;
            for (int shift = 4; shift < 32; ++shift) {
                int candidate = (1 << shift) - 12;
                if (allocSize <= candidate) {
                    allocSize = candidate;
                    break;
                }
            }

            int capacity = allocSize / 4;

            keys = Arrays.copyOf(keys, capacity);

            values = Arrays.copyOf(values, capacity);
        }

        keys[size] = key;
        values[size] = (Object) value;
        this.size = size + 1;
    }

    @Override
    public SparseObjectArray clone() {
        try {
            final Object copy = super.clone();
            SparseObjectArray cloned = (SparseObjectArray) copy;
            // The arrays are cloned so later inserts into the copy don't write into this instance,
            // though the stored values themselves stay shared.
            cloned.keys = (int[]) keys.clone();
            cloned.values = (Object[]) values.clone();
            return cloned;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Object get(final int key) {
        final int index = SearchUtils.binarySearch(keys, size, key);
        // Absent keys map to the DELETED sentinel, so absent and deleted entries both come back as
        // null.
        final Object result = index >= 0 ? values[index] : SearchUtils.DELETED;
        return result == SearchUtils.DELETED ? null : result;
    }

    public void put(final int key, final Object value) {
        final int index = SearchUtils.binarySearch(keys, size, key);
        if (index >= 0) {

            values[index] = value;
        } else {

            // A negative search result is the complement of the insertion point; e.g. with keys
            // [2, 5, 9], key 7 gives i = 2, 9 shifts to slot 3 and 7 lands in slot 2.
            final int i = ~index;
            // A DELETED slot at the insertion point can be overwritten directly, because the new
            // key still falls between its neighbors.
            if (i < size && values[i] == SearchUtils.DELETED) {

                keys[i] = key;
                values[i] = value;
            } else {

                if (size >= keys.length) {

                    int allocSize = (size + 1) * 4;
                    for (int shift = 4; shift < 32; ++shift) {
                        int candidate = (1 << shift) - 12;
                        if (allocSize <= candidate) {
                            allocSize = candidate;
                            break;
                        }
                    }

                    int capacity = allocSize / 4;

                    this.keys = Arrays.copyOf(this.keys, capacity);

                    this.values = Arrays.copyOf(this.values, capacity);
                }

                if (this.size - i != 0) {
                    // shift the tail one slot to the right
                    ArrayExtensions.copyInto(this.keys, this.keys, i + 1, i, this.size);
                    ArrayExtensions.copyInto(this.values, this.values, i + 1, i, this.size);
                }

                keys[i] = key;
                values[i] = value;
                size = size + 1;
            }
        }
    }

    public Object valueAt(final int index) {
        if (index >= values.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return values[index];
    }

    public String toString() {
        if (this.size <= 0) {
            return "{}";
        } else {
            final StringBuilder buffer = new StringBuilder(this.size * 28);
            buffer.append('{');
            final int count = size;

            for (int i = 0; i < count; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                final int key = keys[i];
                buffer.append(key);
                buffer.append('=');
                final Object value = valueAt(i);
                // Guards against infinite recursion when the map holds itself as a value.
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
            }

            return buffer
                .append('}')
                .toString();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
