/*
 * Two shared string keys, for a data directory and a fresh-start flag.
 */
package com.sytanex.nebulos.api;

public final class ContractKt {
   public static final String EXTRA_DATA_DIR = "nebulos.data_dir";
   public static final String EXTRA_FRESH_START = "nebulos.fresh_start";
}
