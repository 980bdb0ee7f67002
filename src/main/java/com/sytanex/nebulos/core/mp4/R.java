package com.sytanex.nebulos.core.mp4;

public final class R {
    private R() {}
}
