/*
 * Orders File objects by length, largest first, by comparing the second argument's length to the
 * first's; for files of 5 and 9 bytes, the 9-byte one sorts ahead.
 */
package com.sytanex.nebulos.core.dread;

import java.io.File;
import java.util.Comparator;

public final class DreadXciDump$dump$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object o, Object o1) {
        return Long.valueOf(((File) o1).length()).compareTo(((File) o).length());
    }
}
