package com.sytanex.nebulos.core.supermetroid;

public final class R {
    private R() {}
}
