package com.sytanex.nebulos.core.zelda2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.PadButtons;
import kotlin.jvm.functions.Function0;

/**
 * `CoreSessionBase` for the bundled zelda2 core. Input, pause and save states go through
 * `Zelda2Native`; a missing native library is ignored instead of thrown.
 */
public final class Zelda2Session extends CoreSessionBase {

  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());

  public Zelda2Session(Activity activity, Context context, String romPath) {
    super(context, "zelda2", romPath);
    this.activity = activity;
  }

  // One press per button at a time: a tap is held at least MIN_PRESS_MS so the core sees it,
  // and a fast tap's release is deferred until that time has passed.
  private final HashMap<Integer, Long> downAt = new HashMap<>();
  private final HashMap<Integer, Object> tokens = new HashMap<>();

  // Shortest time a press is held before it is released.
  public static final long MIN_PRESS_MS = 50L;

  // A, B/Y, Start, Select and the D-pad go through the hold path below.
  private void injectDigital(Pad pad, boolean down) {
    Integer b;
    switch (pad) {
      case A:
        b = 0;
        break;
      case B:
      case Y:
        b = 2;
        break;
      case START:
      case SELECT:
      case DPAD_UP:
      case DPAD_DOWN:
      case DPAD_LEFT:
      case DPAD_RIGHT:
        b = PadButtons.toButton(pad);
        break;
      default:
        b = null;
        break;
    }
    if (b != null) hold(b, pad, down);
  }

  // L1 and R1 go to the second pad: PAD2_SAVE while both are held, otherwise 0.
  private final java.util.Set<Pad> shoulders = new java.util.LinkedHashSet<>();

  @Override
  public void injectButton(Pad pad, boolean down) {
    if (pad == Pad.L1 || pad == Pad.R1) {
      // A set, so a repeated down of one shoulder still counts once. The save value goes out only
      // when both are held.
      if (down) shoulders.add(pad); else shoulders.remove(pad);
      try { Zelda2Native.nativePad2(shoulders.size() == 2 ? PAD2_SAVE : 0); } catch (UnsatisfiedLinkError ignored) { }
      return;
    }
    injectDigital(pad, down);
  }

  // Second-pad value sent while L1 and R1 are both held.
  public static final int PAD2_SAVE = 136;

  // Left stick directions, held through the same path as the buttons.
  public static final float STICK_THRESHOLD = 0.5f;

  @Override
  public void injectAxis(Pad pad, float v) {
    int b;
    switch (pad) {
      case LS_UP:
        b = 11;
        break;
      case LS_DOWN:
        b = 12;
        break;
      case LS_LEFT:
        b = 13;
        break;
      case LS_RIGHT:
        b = 14;
        break;
      default:
        return;
    }
    // A reading at or above 0.5 holds the direction. Anything lower, including negative values,
    // releases it.
    hold(b, pad, v >= STICK_THRESHOLD);
  }

  // Shared by buttons and axes: a code stays pressed while any source holds it. Press at once;
  // on release wait until MIN_PRESS_MS has passed since the press.
  private final HashMap<Integer, Set<Pad>> held = new HashMap<>();

  private void hold(int b, Pad src, boolean down) {
    // A code is sent only when it changes between no holder and some holder. B and Y share code 2,
    // so releasing Y while B is down keeps it pressed, and a repeated down from the same source is
    // ignored.
    Set<Pad> sources = held.computeIfAbsent(b, k -> new LinkedHashSet<>());
    boolean wasDown = !sources.isEmpty();
    if (down) sources.add(src); else sources.remove(src);
    boolean isDown = !sources.isEmpty();
    if (wasDown == isDown) return;
    Object t = tokens.computeIfAbsent(b, k -> new Object());
    // Cancels a release still pending from an earlier quick tap, so a re-press inside MIN_PRESS_MS
    // is not cut short by that stale task.
    main.removeCallbacksAndMessages(t); // token scopes this button's release tasks
    if (isDown) {
      downAt.put(b, SystemClock.uptimeMillis());
      try { Zelda2Native.nativeButton(b, true); } catch (UnsatisfiedLinkError ignored) { }
    } else {
      // Earliest release time (0 if no press on record).
      long upAt = downAt.getOrDefault(b, 0L) + MIN_PRESS_MS;
      if (upAt <= SystemClock.uptimeMillis()) { // old enough → release now
        try { Zelda2Native.nativeButton(b, false); } catch (UnsatisfiedLinkError ignored) { }
      } else {
        // postAtTime uses the uptimeMillis clock, the same one used to record downAt.
        main.postAtTime(() -> { try { Zelda2Native.nativeButton(b, false); } catch (UnsatisfiedLinkError ignored) { } }, t, upAt);
      }
    }
  }

  @Override public boolean readState(int slot, File file) { return state(file, false); }

  @Override
  public boolean writeState(int slot, File file) {
    File parent = file.getParentFile();
    // Creates missing folders so the native side can write the file. Only the core's result
    // decides the return value.
    if (parent != null) parent.mkdirs();
    return state(file, true);
  }

  private boolean state(File file, boolean save) {
    try {
      return Zelda2Native.nativeState(file.getAbsolutePath(), save);
    } catch (UnsatisfiedLinkError ignored) {
      return false;
    }
  }

  @Override
  public void close() {
    // Release all input and pause, then finish the task and kill the process shortly after.
    releaseAll();
    try { Zelda2Native.nativeSetPaused(true); } catch (UnsatisfiedLinkError ignored) { }
    // The task is finished at 250 ms and the process killed at 500 ms, in that order.
    main.postDelayed(() -> finishTask(this), 250);
    main.postDelayed(() -> exitProcess(), 500); // after the task has had time to finish
  }

  private static void finishTask(Zelda2Session s) {
	if (s.activity.isFinishing()) return;
    s.activity.finishAndRemoveTask();
  }

  @Override
  public void pause() {
    // Cleared on pause so a button let go while paused does not stay pressed after resume.
    releaseAll();
    try { Zelda2Native.nativeSetPaused(true); } catch (UnsatisfiedLinkError ignored) { }
  }

  @Override
  public void resume() {
    try { Zelda2Native.nativeSetPaused(false); } catch (UnsatisfiedLinkError ignored) { }
  }

  private static void exitProcess() { android.os.Process.killProcess(android.os.Process.myPid()); }

  public void releaseAll() {
    // With held emptied, the next down of any code counts as a fresh press.
    held.clear();
    shoulders.clear();
    for (Object t : tokens.values()) main.removeCallbacksAndMessages(t);
    try { Zelda2Native.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) { }
  }

  // Runs a native call, ignoring a missing native library.
  private void call(Function0 r) { try { r.invoke(); } catch (UnsatisfiedLinkError ignored) { } }
}
