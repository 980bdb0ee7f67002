package com.sytanex.nebulos.core.msr;

public final class R {
  private R() {}
}
