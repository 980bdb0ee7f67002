package com.sytanex.nebulos.core.smb1;

public final class R {
    private R() {
    }
}
