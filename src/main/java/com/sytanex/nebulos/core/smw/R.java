package com.sytanex.nebulos.core.smw;

public final class R {
   private R() {
   }
}
