/*
 * Orders File objects by length, largest first, by comparing b's length against a's.
 */
package com.sytanex.nebulos.core.las;

import java.io.File;
import java.util.Comparator;

// largest first, so largest=base, second=update
public final class FileSizeComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return Long.valueOf(((File) b).length()).compareTo(((File) a).length());
    }
}
