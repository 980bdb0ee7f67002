package org.dorvibex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class RestartActivity extends Activity {
    static final String EXTRA_PID = "pid";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 when the extra is missing; only a positive pid is killed.
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
        Intent restartIntent = new Intent(this, MetroidPrime2Activity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
        finish();
        // Ends this process as well, so the restarted activity starts in a fresh one.
        Runtime.getRuntime().exit(0);
    }
}
