package com.sytanex.nebulos.core.otherm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Restart trampoline: kills the process given in {@link #EXTRA_PID}, starts
 * the game intent it carries again in a fresh task, then exits its own
 * process.
 */
public final class OthermRestartActivity extends Activity {

    public static final String EXTRA_PID = "pid";
    public static final String EXTRA_GAME = "game";

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // -1 is the default when the extra is missing; only positive pids are killed.
        if (pid > 0) Process.killProcess(pid);
        // Without a nested game intent, the activity just exits.
        Intent game = getIntent().getParcelableExtra(EXTRA_GAME);
        if (game != null) {
            game.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                    // Start the game in a fresh task instead of reusing a
                    // torn-down incarnation.
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            startActivity(game);
        }
        finish();
        // Ends this process as well, after the game start has been handed to the system, so
        // nothing from it lingers.
        Runtime.getRuntime().exit(0);
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }
    }
}
