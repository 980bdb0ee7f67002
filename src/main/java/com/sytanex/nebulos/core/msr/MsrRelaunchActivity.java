package com.sytanex.nebulos.core.msr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline for {@link MsrActivity#relaunch}: kills the old game process, starts the next launch
 * and ends its own process.
 */
public class MsrRelaunchActivity extends Activity {

  static final String EXTRA_NEXT = "nebulos.msr.next";
  static final String EXTRA_PID = "nebulos.msr.pid";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 when absent. Only positive pids are killed.
    final int pid = getIntent().getIntExtra(EXTRA_PID, -1);
    if (pid > 0) android.os.Process.killProcess(pid);

    final Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);
    if (next != null) {
      next.setClass(this, MsrActivity.class);
      // CLEAR_TASK drops the old game's task before the new launch starts.
      next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(next);
    }

    finish();
    // Ends this process as well, after starting the next launch.
    Runtime.getRuntime().exit(0);
  }

}
