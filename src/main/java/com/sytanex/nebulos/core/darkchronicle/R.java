package com.sytanex.nebulos.core.darkchronicle;

public final class R {
    private R() {
    }
}
