package com.sytanex.nebulos.core.eow;

final public class R {
    private R() {}
}
