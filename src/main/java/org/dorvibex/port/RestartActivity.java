/*
 * Kills the process whose pid arrives in its intent, relaunches the intent passed as an extra in a
 * fresh task, then finishes and exits its own process.
 */
package org.dorvibex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class RestartActivity extends Activity {
    static final String EXTRA_PID = "pid";
    static final String EXTRA_RESTART = "restart";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // A missing pid reads as -1, which skips the kill.
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
        // The intent that started the running activity, so the restart goes through its setup.
        Intent restartIntent = new Intent((Intent) getIntent().getParcelableExtra(EXTRA_RESTART));
        // CLEAR_TASK takes effect only with NEW_TASK and drops the old task's activities.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
