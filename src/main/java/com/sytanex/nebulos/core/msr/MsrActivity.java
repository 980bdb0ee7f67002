package com.sytanex.nebulos.core.msr;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;

import com.sytanex.nebulos.api.crash.NebulosCrashGuard;
import com.sytanex.nebulos.api.save.SaveRoot;
import com.sytanex.nebulos.core.msr.sdl.SDLActivity;

import java.util.concurrent.CountDownLatch;

/** Runs the native Metroid: Samus Returns port through SDL. */
public class MsrActivity extends SDLActivity {

  private static final String TAG = "MsrActivity";

  /** Arguments of the next launch, carried through the relaunch trampoline. */
  static final String EXTRA_ARGS = "nebulos.msr.args";

  /** Opened once onCreate has prepared the game; {@link #getArguments} waits on it. */
  private final CountDownLatch ready = new CountDownLatch(1);

  /**
   * The environment, game files and driver are set up before super.onCreate, so they are in place
   * before SDL starts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)  {
    // keep SDL from turning the accelerometer into joystick axes
    env("SDL_ACCELEROMETER_AS_JOYSTICK", "0");
    SaveRoot.adopt(getIntent());
    String error = MsrFiles.prepare(this, getIntent().getStringExtra(MsrCore.EXTRA_ROM_PATH),
        this::env);
    // The driver is installed only when the game can start.
    if (error == null) GpuDrivers.installBundled(this);
    super.onCreate(savedInstanceState);
    // keep the screen on while the game runs
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // On error the latch is never opened, so getArguments keeps waiting. The dialog is the only
    // way out.
    if (error == null) {
      ready.countDown();
      return;
    }
    // the game cannot start: show why and offer to close
    Log.e(TAG, error);
    new AlertDialog.Builder(this)
        .setTitle(MsrCore.GAME_TITLE)
        .setMessage(error)
        .setCancelable(false)
        .setPositiveButton("Close", (dialog, which) -> confirmLeave(this, dialog, which))
        .show();
  }

  /**
   * Failures are only logged, and the launch goes on without the variable.
   */
  private void env(String name, String value) {
    try {
      Os.setenv(name, value, true);
    } catch (ErrnoException e) {
      Log.e(TAG, "setenv " + name + ": " + e);
    }
  }

  @Override
  public String[] getLibraries() {
    return new String[]{"msr_main"};
  }

  /**
   * Waits until {@link #onCreate} has prepared the game, then returns the arguments of this
   * launch, or {@code --direct} when none were given.
   */
  @Override
  public String[] getArguments() {
    try {
      // Blocks the calling thread. If interrupted, it keeps the interrupt flag and goes on without
      // waiting.
      ready.await();
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
    String[] extra = getIntent().getStringArrayExtra(EXTRA_ARGS);
    return extra != null ? extra : new String[]{"--direct"};
  }

  public void openUrl(String url) {}

  public void pickGpuDriver() {}

  public int httpRequest(String url, String method, String reason, String file, String status) {
    return -1;
  }

  public void leave() {
    runOnUiThread(() -> {
      // The game is over: its task goes and this process ends, as the other cores' sessions do.
      finishAndRemoveTask();
      android.os.Process.killProcess(android.os.Process.myPid());
    });
  }

  public static void confirmLeave(MsrActivity activity, DialogInterface dialog, int which) {
    activity.onLeaveConfirmed(dialog, which);
  }
  private void onLeaveConfirmed(DialogInterface dialog, int which) {
    leave();
  }

  /**
   * Starts the game again with new arguments in a fresh process, through
   * {@link MsrRelaunchActivity}.
   */
  public void relaunch(String[] arguments) {
    // Copies the current intent so the ROM path and other extras carry over to the next launch.
    Intent next = new Intent(getIntent()).putExtra(EXTRA_ARGS, arguments);
    // end this run cleanly in the crash guard and mark the next launch
    String launchId = next.getStringExtra("nebulos.launchId");
    // The crash guard is updated only for launches that carry a launch id.
    if (launchId != null) {
      NebulosCrashGuard.INSTANCE.store(this).finishClean(Application.getProcessName(), launchId);
      NebulosCrashGuard.stamp(next, "msr", MsrCore.GAME_TITLE);
    }
    // the trampoline kills this process and then starts the next launch
    next = new Intent(this, MsrRelaunchActivity.class)
        .putExtra(MsrRelaunchActivity.EXTRA_NEXT, next)
        .putExtra(MsrRelaunchActivity.EXTRA_PID, android.os.Process.myPid());
    next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(next);
  }
}
