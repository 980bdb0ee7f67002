/*
 * Growable char buffer: chars is the storage, length the used count, and build returns a copy
 * trimmed to length.
 */
package unnamed;

import java.util.Arrays;

public final class CharArrayBuilder extends ArrayBuilderBase
{
    public char[] chars;

    public int length;

    @Override
    public final Object build() {
        char[] array = this.chars;

        return Arrays.copyOf(array, this.length);
    }

    @Override
    public final void ensureCapacity(int i) {
        char[] array = this.chars;

        // Grows only when too small, to double the old size or to i if that is larger. For
        // example, size 8 with i 20 gives 20, and with i 10 gives 16.
        if (array.length < i) {
            int length = array.length * 2;
            if (i >= length) {
                length = i;
            }

            char[] copyOf = Arrays.copyOf(array, length);

            this.chars = copyOf;
        }
    }

    @Override
    public final int getPosition() {
        return this.length;
    }
}
