package com.sytanex.nebulos.core.shipwright;

public final class R { private R() {} }
