package com.sytanex.nebulos.core.jak;

public final class R {
    private R() {}
}
