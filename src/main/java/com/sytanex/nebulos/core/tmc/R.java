package com.sytanex.nebulos.core.tmc;

public final class R {

    private R() {}
}
