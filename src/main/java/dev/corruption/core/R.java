package dev.corruption.core;

public final class R {
  private R() {}
}
