/*
 * Bridges the launcher's menu session to the native game through SmwNative. Stick directions are
 * kept in dirs and combined into signed axis values, and triggers become full-range axes. A button
 * release that comes within 50 ms of its press is delayed on the main-thread Handler under a
 * per-key token, so a later event can cancel it. close pauses, then finishes the task and kills
 * the process. Every native call here ignores UnsatisfiedLinkError.
 */
package com.sytanex.nebulos.core.smw;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import unnamed.PadKeys;

public final class SmwSession extends CoreSessionBase {
   @Deprecated
   public static final long MIN_PRESS_MS = 50L;
   private static final SmwSession.Companion Companion = new SmwSession.Companion(null);
   private final Activity activity;
   private final Handler main;
   /**
    * Held strength of up, down, left and right, in that order, each from 0 to 1.
    */
   private final float[] dirs;
   private final HashMap<Integer, Long> downAt;
   /**
    * One stable object per key code, used as the Handler token for that key's delayed release.
    */
   private final HashMap<Integer, Object> tokens;

   public SmwSession(Activity activity, Context context, String romPath) {
      super(context, "smw", romPath);
      this.activity = activity;
      this.main = new Handler(Looper.getMainLooper());
      this.dirs = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
      this.downAt = new HashMap();
      this.tokens = new HashMap();
   }

   // Entry points for the posted runnables.
   public static void runReleaseButton(SmwSession session, int button) {
      releaseButton(session, button);
   }

   public static void runKillProcess() {
      killProcess();
   }

   public static void runFinishTask(SmwSession session) {
      finishTask(session);
   }

   private final void call(Function0 action) {
      try {
         action.invoke();
      } catch (UnsatisfiedLinkError e) {
      }
   }

   private static final void finishTask(SmwSession session) {
      if (!session.activity.isFinishing()) {
         session.activity.finishAndRemoveTask();
      }

   }

   private static final void killProcess() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   private static final void releaseButton(SmwSession session, int button) {
      try {
         SmwNative.nativeButton(button, false);
      } catch (UnsatisfiedLinkError e) {
      }

   }

   /**
    * Saves when save is true and loads otherwise; returns the native result, or false when the
    * library is missing.
    */
   private final boolean state(File file, boolean save) {
      try {
         return SmwNative.nativeState(file.getAbsolutePath(), save);
      } catch (UnsatisfiedLinkError e) {
         return false;
      }
   }

   // Pauses, then finishes the task and finally kills the process.
   @Override
   public void close() {
      this.releaseAll();

      try {
         SmwNative.nativeSetPaused(true);
      } catch (UnsatisfiedLinkError e) {
      }

      // The task is finished at 250 ms and the process killed at 500 ms, so on the main looper the
      // finish always runs before the kill.
      this.main.postDelayed(() -> runFinishTask(this), 250L);
      this.main.postDelayed(SmwSession::runKillProcess, 500L);
   }

   @Override
   public void injectAxis(Pad pad, float amount) {
      float clamped = RangesKt.coerceIn(amount, 0.0F, 1.0F);
      switch (pad) {
         case LS_UP:
         case LS_DOWN:
            // Each pair of directions feeds one axis as their difference scaled by 32767: up 0.5
            // with down 0 gives (0 - 0.5) * 32767 = -16383.5, truncated to -16383 on axis 1.
            this.dirs[pad == Pad.LS_UP ? 0 : 1] = clamped;

            try {
               float up = this.dirs[0];
               float down = this.dirs[1];
               SmwNative.nativeAxis(1, RangesKt.coerceIn((int)((RangesKt.coerceIn(down, 0.0F, 1.0F) - RangesKt.coerceIn(up, 0.0F, 1.0F)) * 32767.0F), -32768, 32767));
            } catch (UnsatisfiedLinkError e) {
            }

            return;
         case LS_LEFT:
         case LS_RIGHT:
            this.dirs[pad == Pad.LS_LEFT ? 2 : 3] = clamped;

            try {
               float left = this.dirs[2];
               float right = this.dirs[3];
               SmwNative.nativeAxis(0, RangesKt.coerceIn((int)((RangesKt.coerceIn(right, 0.0F, 1.0F) - RangesKt.coerceIn(left, 0.0F, 1.0F)) * 32767.0F), -32768, 32767));
            } catch (UnsatisfiedLinkError e) {
            }

            return;
         case L2:
            try {
               // Triggers span the whole signed range: 0 gives -32768, 1 gives 32767, and 0.5
               // gives -0.5, which truncates to 0; R2 does the same on axis 5.
               SmwNative.nativeAxis(4, (int)(RangesKt.coerceIn(clamped, 0.0F, 1.0F) * 65535.0F + -32768.0F));
            } catch (UnsatisfiedLinkError e) {
            }

            return;
         case R2:
            try {
               SmwNative.nativeAxis(5, (int)(RangesKt.coerceIn(clamped, 0.0F, 1.0F) * 65535.0F + -32768.0F));
            } catch (UnsatisfiedLinkError e) {
            }
         default:
      }
   }

   // Releases are held back until the button has been down for at least 50 ms.
   @Override
   public void injectButton(Pad pad, boolean pressed) {
      Integer key = PadKeys.keyCodeOf(pad);
      if (key != null) {
         int button = key;
         HashMap<Integer, Object> tokens = this.tokens;
         Object existing = tokens.get(key);
         Object token = existing;
         if (existing == null) {
            Object created = new Object();
            tokens.put(key, created);
            token = created;
         }

         // Cancels any release still pending for this key, so a quick re-press is not cut short by
         // an older delayed release.
         this.main.removeCallbacksAndMessages(token);
         HashMap<Integer, Long> downAt = this.downAt;
         if (pressed) {
            downAt.put(key, SystemClock.uptimeMillis());

            try {
               SmwNative.nativeButton(button, true);
            } catch (UnsatisfiedLinkError e) {
            }
         } else {
            Long stored = downAt.get(key);
            Long pressedAt = stored;
            if (stored == null) {
               // With no recorded press the time is 0, so releaseAt is 50 and the release goes
               // through at once.
               pressedAt = 0L;
            }

            long releaseAt = MIN_PRESS_MS + pressedAt;
            if (releaseAt <= SystemClock.uptimeMillis()) {
               try {
                  SmwNative.nativeButton(button, false);
               } catch (UnsatisfiedLinkError e) {
               }
            } else {
               // Example: pressed at 1000 and released at 1020 gives releaseAt 1050, so the
               // release is posted for uptime 1050 under the key's token; postAtTime uses the same
               // uptime clock as SystemClock.uptimeMillis.
               this.main.postAtTime(() -> runReleaseButton(this, button), token, releaseAt);
            }
         }
      }

   }

   @Override
   public void pause() {
      this.releaseAll();

      try {
         SmwNative.nativeSetPaused(true);
      } catch (UnsatisfiedLinkError e) {
      }

   }

   @Override
   public boolean readState(int slot, File file) {
      return this.state(file, false);
   }

   /**
    * Zeroes all directions, cancels every pending delayed release and asks the native side to
    * release everything; downAt is left unchanged.
    */
   public final void releaseAll() {
      ArraysKt.fill(this.dirs, 0f, 0, this.dirs.length);
      for (Object token : this.tokens.values()) {
         this.main.removeCallbacksAndMessages(token);
      }

      try {
         SmwNative.nativeReleaseAll();
      } catch (UnsatisfiedLinkError e) {
      }
   }

   @Override
   public void resume() {
      try {
         SmwNative.nativeSetPaused(false);
      } catch (UnsatisfiedLinkError e) {
      }

   }

   @Override
   public boolean writeState(int slot, File file) {
      // Parent directories are created first so the native save can open the file.
      File parentFile = file.getParentFile();
      if (parentFile != null) {
         parentFile.mkdirs();
      }

      return this.state(file, true);
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }
}
