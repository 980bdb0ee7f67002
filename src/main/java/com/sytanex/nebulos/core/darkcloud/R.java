package com.sytanex.nebulos.core.darkcloud;

public final class R {
    private R() {
    }
}
