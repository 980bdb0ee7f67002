package com.sytanex.nebulos.core.zelda1;

public final class R {

    private R() {
    }
}
