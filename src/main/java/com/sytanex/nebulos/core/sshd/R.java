package com.sytanex.nebulos.core.sshd;

public final class R {
    private R() {}
}
