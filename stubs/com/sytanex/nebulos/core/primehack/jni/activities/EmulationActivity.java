// Stand-in for the Dolphin-based engine's emulation activity: it boots the games named in the
// "SelectedGames" extra and reports the title once the game runs.
package com.sytanex.nebulos.core.primehack.jni.activities;

import android.app.Activity;
import android.os.Bundle;

import com.sytanex.nebulos.core.primehack.jni.NativeLibrary;

public class EmulationActivity extends Activity {
    public static final Companion Companion = new Companion();
    private static volatile boolean sUserPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] games = getIntent().getStringArrayExtra("SelectedGames");
        Thread boot = new Thread(() -> {
            NativeLibrary.Run(games);
            if (NativeLibrary.IsRunning()) runOnUiThread(this::onTitleChanged);
        }, "EmuThread");
        boot.setDaemon(true);
        boot.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!sUserPaused && NativeLibrary.IsRunning()) NativeLibrary.UnPauseEmulation();
    }

    @Override
    protected void onPause() {
        if (NativeLibrary.IsRunning()) NativeLibrary.PauseEmulation(false);
        super.onPause();
    }

    /** Called once the running game's title is known. */
    public void onTitleChanged() {}

    public void toggleMenu() {}

    public static final class Companion {
        private Companion() {}

        public void setHasUserPausedEmulation(boolean paused) {
            sUserPaused = paused;
        }
    }
}
