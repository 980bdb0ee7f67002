package com.sytanex.nebulos.core.mfusion;

public final class R {
    private R() {}
}
