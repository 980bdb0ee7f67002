/*
 * Bridges a host's pad input, pause state and save-state menu to a native recompiled game runtime.
 * Buttons and axes pass through injectButton and injectAxis to RecompPad, and stick directions are
 * kept in dirs so that each pair of opposing directions is sent again as one signed axis. The
 * pause and background flags are merged into one native pause call. Save, load and undo work on
 * per-slot files under the states folder, which must be set first. Native calls that fail to link
 * are swallowed.
 */
package com.sytanex.nebulos.core.otherm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateBackup;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;
import com.sytanex.nebulos.api.menu.StateUndoSupport;
import com.sytanex.recompsdl.RecompPad;

import java.io.File;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import unnamed.AndroidUtils;
import unnamed.HashUtil;
import unnamed.PadCodeMapper;

public final class OthermSession implements CoreSession, StateSupport, StateSlotProvider, StateUndoSupport {
   private final Activity activity;
   private final Handler main;
   /**
    * state() reads this on a worker thread while setStates writes it, so volatile makes a new
    * folder visible there. While it is null, every slot and undo call returns false or does
    * nothing.
    */
   private volatile File states;
   /**
    * hostPause merges this with inBackground, so the native side stays paused while either flag is
    * set.
    */
   private volatile boolean paused;
   private boolean inBackground;
   private String stateUnavailableReason;
   private Function1<String, Unit> onNotice;
   // Left stick up, down, left, right, then the right stick in the same order.
   private final float[] dirs;

   @Override
   public String getStateUnavailableReason() {
      return this.stateUnavailableReason;
   }

   public final File getStates() {
      return this.states;
   }

   public final void setStates(File states) {
      this.states = states;
   }

   public final boolean getPaused() {
      return this.paused;
   }

   public final Function1<String, Unit> getOnNotice() {
      return this.onNotice;
   }

   public final void setOnNotice(Function1<String, Unit> onNotice) {
      this.onNotice = onNotice;
   }

   public OthermSession(Activity activity) {
      this.activity = activity;
      this.main = new Handler(Looper.getMainLooper());
      // Notices are discarded until setOnNotice installs a handler.
      this.onNotice = OthermSession::ignoreNotice;
      this.dirs = new float[8];
   }

   public static void finishActivity(OthermSession session) {
      finishTask(session);
   }

   public static void killProcess() {
      killCurrentProcess();
   }

   public static Unit ignoreNotice(String notice) {
      return ignoreNotice$lambda$0(notice);
   }

   /**
    * Going to the background drops all held input, and coming back does not restore it. Either way
    * the native pause state is recomputed, so a paused flag that is still set keeps the game
    * paused after returning.
    */
   public final void background(boolean inBackground) {
      this.inBackground = inBackground;
      if (inBackground) {
         this.releaseAll();
      }

      this.hostPause();
   }

   @Override
   public void injectButton(Pad pad, boolean pressed) {
      // Triggers are analog on the native side, so a digital press becomes full travel and a
      // release becomes zero through injectAxis.
      if (pad != Pad.L2 && pad != Pad.R2) {
         Integer button = button(pad);
         // A pad that button() cannot map is ignored.
         if (button != null) {
            int index = button.intValue();

            // If the native library is not linked, the press is dropped instead of crashing.
            try {
               RecompPad.nativeButton(index, pressed);
            } catch (UnsatisfiedLinkError e) {
            }
         }
      } else {
         this.injectAxis(pad, pressed ? 1.0F : 0.0F);
      }

   }

   private static final Unit ignoreNotice$lambda$0(String notice) {
      return Unit.INSTANCE;
   }

   @Override
   public void injectAxis(Pad pad, float value) {
      // The value is clamped first, so every stored direction stays within 0 to 1.
      value = RangesKt.coerceIn(value, 0.0F, 1.0F);

      try {
         switch (pad) {
            case L2:
               // Maps 0..1 onto the signed 16-bit range: 0 gives -32768, 1 gives 32767, and 0.5
               // gives -0.5, which truncates to 0.
               RecompPad.nativeAxis(4, (int)(-32768.0F + RangesKt.coerceIn(value, 0.0F, 1.0F) * 65535.0F));
               break;
            case R2:
               RecompPad.nativeAxis(5, (int)(-32768.0F + RangesKt.coerceIn(value, 0.0F, 1.0F) * 65535.0F));
               break;
            case LS_UP:
               // Each direction is stored, then its whole axis is sent again from both opposing
               // entries. So when down is pressed while up is held, up's value is still part of
               // the result.
               this.dirs[0] = value;
               this.ly(0);
               break;
            case LS_DOWN:
               this.dirs[1] = value;
               this.ly(0);
               break;
            case LS_LEFT:
               this.dirs[2] = value;
               this.lx(0);
               break;
            case LS_RIGHT:
               this.dirs[3] = value;
               this.lx(0);
               break;
            case RS_UP:
               this.dirs[4] = value;
               this.ry();
               break;
            case RS_DOWN:
               this.dirs[5] = value;
               this.ry();
               break;
            case RS_LEFT:
               this.dirs[6] = value;
               this.rx();
               break;
            case RS_RIGHT:
               this.dirs[7] = value;
               this.rx();
               break;
            // Other pads are not axes and are ignored.
            default:
               break;
         }
      } catch (UnsatisfiedLinkError e) {
      }

   }

   /**
    * Right stick X is built from left (dirs[6]) and right (dirs[7]). combineAxis gets both values,
    * their 0..1 range and the 32767 scale. The result is truncated to int and clamped to
    * -32768..32767 before it goes to native axis 2.
    */
   private final void rx() {
      float[] dirs = this.dirs;
      RecompPad.nativeAxis(2, RangesKt.coerceIn((int)HashUtil.combineAxis(dirs[6], 0.0F, 1.0F, RangesKt.coerceIn(dirs[7], 0.0F, 1.0F), 32767.0F), -32768, 32767));
   }

   /**
    * Works like rx for right stick Y, sent to native axis 3 from up (dirs[4]) and down (dirs[5]).
    */
   private final void ry() {
      float[] dirs = this.dirs;
      RecompPad.nativeAxis(3, RangesKt.coerceIn((int)HashUtil.combineAxis(dirs[4], 0.0F, 1.0F, RangesKt.coerceIn(dirs[5], 0.0F, 1.0F), 32767.0F), -32768, 32767));
   }

   /**
    * i is an offset into dirs. With 0, left and right are dirs[2] and dirs[3], and the result goes
    * to native axis 0.
    */
   private final void lx(int i) {
      float[] dirs = this.dirs;
      RecompPad.nativeAxis(0, RangesKt.coerceIn((int)HashUtil.combineAxis(dirs[i + 2], 0.0F, 1.0F, RangesKt.coerceIn(dirs[i + 3], 0.0F, 1.0F), 32767.0F), -32768, 32767));
   }

   /**
    * With i = 0, up and down are dirs[0] and dirs[1], and the result goes to native axis 1.
    */
   private final void ly(int i) {
      float[] dirs = this.dirs;
      RecompPad.nativeAxis(1, RangesKt.coerceIn((int)HashUtil.combineAxis(dirs[i], 0.0F, 1.0F, RangesKt.coerceIn(dirs[i + 1], 0.0F, 1.0F), 32767.0F), -32768, 32767));
   }

   public final void releaseAll() {
      // dirs must be zeroed as well as the native state. Otherwise the next single direction event
      // would send the old opposite value again.
      ArraysKt.fill(this.dirs, 0f, 0, this.dirs.length);

      try {
         RecompPad.nativeReleaseAll();
      } catch (UnsatisfiedLinkError e) {
      }

   }

   /**
    * Each undo method resolves the slot file and delegates to StateBackup. With no states folder
    * it returns false or does nothing.
    */
   @Override
   public boolean canUndoSave(int slot) {
      File file = this.stateFile(slot);
      return file != null ? StateBackup.INSTANCE.canUndo(file) : false;
   }

   @Override
   public void prepareUndo(int slot) {
      File file = this.stateFile(slot);
      if (file != null) {
         StateBackup.INSTANCE.prepare(file, null);
      }

   }

   @Override
   public boolean undoSave(int slot) {
      File file = this.stateFile(slot);
      return file != null ? StateBackup.INSTANCE.undo(file, null) : false;
   }

   @Override
   public void commitUndo(int slot, boolean keepLatest) {
      File file = this.stateFile(slot);
      if (file != null) {
         StateBackup.INSTANCE.commit(file, null, keepLatest);
      }

   }

   @Override
   public SlotInfo slotInfo(int slot) {
      File file = this.stateFile(slot);
      if (file != null) {
         // A slot counts as filled only when its file is a regular file with nonzero length, and
         // its modification time is reported.
         if (file.isFile() && file.length() > 0L) {
            return new SlotInfo(slot, true, file.lastModified(), null, 8, null);
         }
      }

      return new SlotInfo(slot, false, 0L, null, 12, null);
   }

   private final File stateFile(int slot) {
      File states = this.states;
      return states != null ? new File(states, AndroidUtils.concatWithInt(slot, "slot", ".state")) : null;
   }

   @Override
   public boolean loadState(int slot) {
      // Loading an empty slot returns false without calling native code.
      return !this.slotInfo(slot).getExists() ? false : this.state(slot, true);
   }

   @Override
   public boolean saveState(int slot) {
      return this.state(slot, false);
   }

   // Native save/load runs only off the main thread and once a state folder is set.
   private final boolean state(int i, boolean load) {
      if (this.states != null && !Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
         // The result stays false if the native call fails to link. The load argument chooses
         // between load and save.
         boolean result = false;

         try {
            result = OthermNative.nativeState(i, load);
         } catch (UnsatisfiedLinkError e) {
         }

         return result;
      } else {
         return false;
      }
   }

   private final void hostPause() {
      try {
         // The game is paused if the user paused or if the activity is in the background.
         OthermNative.nativeHostPause(this.paused || this.inBackground);
      } catch (UnsatisfiedLinkError e) {
      }

   }

   private final Integer button(Pad pad) {
      // The face buttons get fixed indices 0 to 3. Every other pad goes to PadCodeMapper, and a
      // null from it means the pad is not mapped.
      switch (pad) {
         case A:
            return 0;
         case B:
            return 1;
         case X:
            return 2;
         case Y:
            return 3;
         default:
            return PadCodeMapper.map(pad);
      }
   }

   private final void call(Function0 block) {
      try {
         block.invoke();
      } catch (UnsatisfiedLinkError e) {
      }

   }

   @Override
   public void pause() {
      // Pausing also releases held input. resume only clears this flag, so a background pause
      // stays in force while inBackground is set.
      this.paused = true;
      this.releaseAll();
      this.hostPause();
   }

   @Override
   public void resume() {
      this.paused = false;
      this.hostPause();
   }

   @Override
   public void close() {
      // Input is released at once. Finishing the task waits 250 ms and killing the process 500 ms,
      // so the activity finishes before the process ends.
      this.releaseAll();
      this.main.postDelayed(() -> finishTask(this), 250L);
      this.main.postDelayed(OthermSession::killCurrentProcess, 500L);
   }

   private static final void finishTask(OthermSession session) {
      // If the activity is already finishing, this call does not finish it again.
      if (!session.activity.isFinishing()) {
         session.activity.finishAndRemoveTask();
      }

   }

   private static final void killCurrentProcess() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }
}
