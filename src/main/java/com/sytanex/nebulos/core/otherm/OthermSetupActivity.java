package com.sytanex.nebulos.core.otherm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.sytanex.nebulos.api.NebulosCoreHost;
import com.sytanex.nebulos.api.System;
import com.sytanex.nebulos.api.ui.UiOptions;

import java.io.File;

import kotlin.Unit;

import unnamed.PrepareException;

/**
 * The on-device build screen. While the game library is not built for the current kit, OthermCore
 * launches this instead of the game: under the host's loading screen it unpacks the disc image into
 * DATA/, builds the game library from it (or takes in the one the Mac built), then starts
 * OthermActivity with the same launch. Its session ({@code OthermSetupSession}) offers
 * no states; closing it from the menu stops the build and ends the process.
 */
public final class OthermSetupActivity extends Activity {

    /** Set by the session's close, so a build that ends afterwards neither starts the game nor shows an error. */
    volatile boolean closing;

    /** The main thread, where the session's close and every host call run. */
    final Handler ui = new Handler(Looper.getMainLooper());

    private NebulosCoreHost.Hooks hooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String title = getIntent().getStringExtra("nebulos.title");
        // The build takes about 12 minutes, so the loading watchdog allows an hour, as the game does.
        hooks = NebulosCoreHost.install(this, new OthermSetupSession(this), System.WII,
                new UiOptions(title != null ? title : OthermCore.GAME_TITLE, true, 3_600_000L));
        hooks.setLoadingText("Preparing " + OthermCore.GAME_TITLE);
        new Thread(this::setUp, "otherm-setup").start();
    }

    /** Unpacks the disc and builds the game on this thread, then hands over to the game. */
    private void setUp() {
        try {
            String image = getIntent().getStringExtra(OthermCore.EXTRA_ROM_PATH);
            // The same folder OthermActivity prepares, so the game finds DATA/ complete and starts at once.
            File external = getExternalFilesDir(null);
            File data = OthermFiles.INSTANCE.prepare(image != null ? image : "",
                    new File(external != null ? external : getFilesDir(), "otherm"), this::progress);
            OthermBuild.INSTANCE.build(this, data, this::progress);
            ui.post(() -> {
                if (closing) return;
                startActivity(new Intent(getIntent()).setClass(this, OthermActivity.class));
                finish();
            });
        } catch (PrepareException e) {
            ui.post(() -> { if (!closing) hooks.error(e.getTitle(), e.getMessage(), true); });
        } catch (Throwable t) {
            ui.post(() -> { if (!closing) hooks.error(OthermCore.GAME_TITLE, "Could not build the game: " + t, true); });
        }
    }

    private Unit progress(Float fraction, String label) {
        ui.post(() -> hooks.setLoadingProgress(fraction, label));
        return Unit.INSTANCE;
    }

    // The host sees keys and motion first; back is swallowed, so only the menu's Close leaves.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (hooks != null && hooks.dispatchKey(event)) return true;
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return hooks != null && hooks.dispatchMotion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onPause() {
        if (hooks != null) hooks.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (hooks != null) hooks.onDestroy();
        super.onDestroy();
    }
}
