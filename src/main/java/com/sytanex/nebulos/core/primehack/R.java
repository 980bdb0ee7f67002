package com.sytanex.nebulos.core.primehack;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int Theme_NebulosPH         = 2132083443;
    }
}
