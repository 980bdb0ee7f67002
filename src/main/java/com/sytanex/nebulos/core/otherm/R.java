package com.sytanex.nebulos.core.otherm;

public final class R {
   private R() {
   }
}
