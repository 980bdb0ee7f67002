/*
 * Connects the launcher session to the native Oracles port. Pad input goes to RecompPad as button
 * codes and signed 16-bit axes, while pause, resume, quit, the view setting and save states go
 * through NebulosBridge. Save states pass through one working file under the game's data folder.
 * Each load or save blocks while it polls the port for a result for up to eight seconds. The game
 * must be set with setGame before state calls can succeed, and the 4:3 option is kept in the
 * "oracles" shared preferences.
 */
package com.sytanex.nebulos.core.oracles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.sytanex.nebulos.api.OptionCycleSupport;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;
import com.sytanex.recompsdl.RecompPad;

import java.io.File;

import org.beltenex.NebulosBridge;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import unnamed.PadMapping;

/**
 * Session for the native Oracles port; save states go through the port's own
 * state file.
 */
public final class OraclesSession extends CoreSessionBase
        implements OptionCycleSupport {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Last value of each left stick direction, from 0 to 1: index 0 is up, 1 down, 2 left and 3
     * right. Keeping them lets each axis be rebuilt from both of its halves.
     */
    private final float[] stick = new float[4];

    public OraclesSession(Activity activity, Context context, String romPath) {
        super(context, "oracles", romPath);
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("oracles", Context.MODE_PRIVATE);
    }

    /** Reapply the current settings to the running game. */
    public void applySettings() {
        try {
            // Sends the stored 4:3 choice to the port; a missing native library is ignored.
            NebulosBridge.configure(getFourThree());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Toggles the 4:3 view and applies it. */
    @Override
    public boolean cycleOption() {
        // Flips the stored flag, which counts as true while unset, so the first cycle switches to
        // Original. apply() updates the in-memory preferences at once, so applySettings reads the
        // new value.
        prefs.edit().putBoolean(FOUR_THREE, !getFourThree()).apply();
        applySettings();
        return true;
    }

    @Override
    public boolean cycleOptionBack() {
        // With only two values, going back gives the same result as going forward.
        return cycleOption();
    }

    @Override public String getOptionLabel() { return "View"; }

    @Override public String optionValue() { return getFourThree() ? "4:3" : "Original"; }

    private void call(Function0 native_call) {
        try {
            native_call.invoke();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Triggers are scaled to the signed 16-bit axis range; each stick axis is the
     * positive direction minus the negative one.
     */
    @Override
    public void injectAxis(Pad pad, float position) {
        try {
            float v = RangesKt.coerceIn(position, 0f, 1f);
            switch (pad) {
                // Maps 0..1 onto -32768..32767. A value of 0 gives -32768, 1 gives 32767, and 0.5
                // gives -0.5, which truncates to 0.
                case L2: RecompPad.nativeAxis(4, (int) ((-32768f) + 65535f * RangesKt.coerceIn(v, 0f, 1f))); return;
                case R2: RecompPad.nativeAxis(5, (int) ((-32768f) + 65535f * RangesKt.coerceIn(v, 0f, 1f))); return;
                case LS_UP: case LS_DOWN:
                    stick[pad == Pad.LS_UP ? 0 : 1] = v;
                    // Axis 1 is down minus up, so up held at 1 with down at 0 gives -32767.
                    RecompPad.nativeAxis(1,
                            RangesKt.coerceIn((int) (32767f * (RangesKt.coerceIn(stick[1], 0f, 1f) - RangesKt.coerceIn(stick[0], 0f, 1f))), -32768, 32767));
                    return;
                case LS_LEFT: case LS_RIGHT:
                    stick[pad == Pad.LS_LEFT ? 2 : 3] = v;
                    // Axis 0 is right minus left, so right at 0.5 with left at 0 gives 16383.
                    RecompPad.nativeAxis(0,
                            RangesKt.coerceIn((int) (32767f * (RangesKt.coerceIn(stick[3], 0f, 1f) - RangesKt.coerceIn(stick[2], 0f, 1f))), -32768, 32767));
                default: return;
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void injectButton(Pad pad, boolean down) {
        try {
            Number code = PadMapping.toButtonCode(pad);
            // Pads that have no button code are ignored.
            if (code == null) return;
            RecompPad.nativeButton(code.intValue(), down);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Pause = the port's own menu-open. */
    @Override
    public void pause() {
        releaseAll();
        try {
            NebulosBridge.setMenuOpen(true);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public void releaseAll() {
        // Clearing stick here keeps later axis events from combining with directions held before
        // the release.
        ArraysKt.fill(stick, 0f, 0, stick.length);
        try {
            RecompPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void resume() {
        try {
            NebulosBridge.setMenuOpen(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Copies the slot into the port's state file, asks the port to load it and
     * waits for the result.
     */
    @Override
    public boolean readState(int slot, File src) {
        try {
            OraclesFiles.Game game = this.game;
            if (game == null) return false;
            // The port reads only this one working file, so the slot's file is copied over it
            // before the load request.
            File working = portState(game);
            File parent = working.getParentFile();
            if (parent != null) parent.mkdirs();
            FilesKt.copyTo(src, working, true, 8192);
            NebulosBridge.loadState();
            return await();
        } catch (Throwable t) {
            Log.e(TAG, "load state failed", t);
            return false;
        }
    }

    /**
     * Asks the port to save its state, then copies the port's state file to the
     * slot through a temporary file.
     */
    @Override
    public boolean writeState(int slot, File dest) {
        try {
            OraclesFiles.Game game = this.game;
            if (game == null) return false;
            File working = portState(game);
            // Removing the old file first means the isFile check below passes only if the port
            // wrote a new one.
            working.delete();
            NebulosBridge.saveState();
            if (!await() || !working.isFile()) return false;
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            // The copy goes to "<dest>.part" and is then renamed, so this method only ever puts a
            // finished copy at dest. The thumbnail is written only after the rename succeeds.
            File tmp = new File(dest.getPath() + ".part");
            FilesKt.copyTo(working, tmp, true, 8192);
            boolean ok = tmp.renameTo(dest);
            if (ok) {
                OraclesFiles.INSTANCE.writeThumbnail(
                        new File(working.getPath() + ".thumb"),
                        thumbnailPath(slot));
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "save state failed", t);
            return false;
        }
    }

    /** Polls the port's state result until it answers or the timeout passes. */
    private boolean await() throws InterruptedException {
        // A result of 0 means the port is still working, a positive result means success and a
        // negative one failure. Polls every 30 ms, roughly 267 times within 8000 ms, then cancels
        // the request and reports failure.
        final long deadline = SystemClock.uptimeMillis() + STATE_TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < deadline) {
            int result = NebulosBridge.stateResult();
            if (result != 0) return result > 0;
            Thread.sleep(30);
        }
        NebulosBridge.cancelState();
        return false;
    }

    /** Asks the port to quit, then finishes the activity and kills the process. */
    @Override
    public void close() {
        releaseAll();
        try {
            NebulosBridge.quit();
        } catch (UnsatisfiedLinkError ignored) {
        }
        // The port gets 2000 ms after quit before the activity is finished, and the process is
        // killed 500 ms after that.
        main.postDelayed(() -> {
            if (!activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        }, 2000);
        main.postDelayed(() -> Process.killProcess(Process.myPid()), 2500);
    }

    @Deprecated public static final String TAG = "OraclesSession";

    @Deprecated public static final long STATE_TIMEOUT_MS = 8000L;

    @Deprecated public static final String FOUR_THREE = "view_4_3";

    private static final Companion Companion = new Companion();

    /**
     * Set from outside through setGame and volatile so state calls on another thread see it. While
     * it is null, readState and writeState return false.
     */
    private volatile OraclesFiles.Game game;

    public OraclesFiles.Game getGame() { return this.game; }
    public void setGame(OraclesFiles.Game g) { this.game = g; }

    private File portState(OraclesFiles.Game g) {
        // Every slot uses this same path, <data>/<id>/nebulos/state_1.
        return new File(g.getData(), g.getId() + "/nebulos/state_1");
    }

    private boolean getFourThree() {
        // Reads the same key as FOUR_THREE and defaults to the 4:3 view.
        return prefs.getBoolean("view_4_3", true);
    }

    public static final class Companion {
        private Companion() {}
    }
}
