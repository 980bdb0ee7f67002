package com.sytanex.nebulos.core.st;

public final class R {
    private R() {}

}
