/*
 * Placeholder session used while the game is being built. Input, pause and resume do nothing,
 * saves and loads always return false, and the menu gets a fixed unavailable reason. Only close
 * acts: it marks the setup activity as closing, cancels the build, then ends the task and the
 * process.
 */
package com.sytanex.nebulos.core.otherm;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.StateSupport;

public final class OthermSetupSession implements CoreSession, StateSupport {
   final OthermSetupActivity this$0;
   private final String stateUnavailableReason = "The game is still being built.";

   public OthermSetupSession(OthermSetupActivity activity) {
      this.this$0 = activity;
   }

   public static void killProcess() {
      close$lambda$1();
   }

   public static void finishActivity(OthermSetupActivity activity) {
      close$lambda$0(activity);
   }

   @Override
   public String getStateUnavailableReason() {
      return this.stateUnavailableReason;
   }

   @Override
   public void injectButton(Pad pad, boolean down) {
   }

   @Override
   public void injectAxis(Pad pad, float value) {
   }

   @Override
   public boolean loadState(int slot) {
      return false;
   }

   @Override
   public boolean saveState(int slot) {
      return false;
   }

   @Override
   public void pause() {
   }

   @Override
   public void resume() {
   }

   @Override
   public void close() {
      // The activity's closing flag is set before the build is cancelled and the shutdown is
      // scheduled.
      this.this$0.closing = true;
      OthermBuild.INSTANCE.cancel();
      OthermSetupActivity activity = this.this$0;
      // Finishing is posted to the ui handler at once and the process kill follows 500 ms later,
      // so the activity finishes first.
      this.this$0.ui.post(() -> close$lambda$0(activity));
      this.this$0.ui.postDelayed(OthermSetupSession::close$lambda$1, 500L);
   }

   private static final void close$lambda$0(OthermSetupActivity activity) {
      if (!activity.isFinishing()) {
         activity.finishAndRemoveTask();
      }
   }

   private static final void close$lambda$1() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }
}
