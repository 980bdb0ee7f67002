/*
 * Runs one PrimeHack game for the host menu, translating its calls into native Dolphin calls.
 * Buttons and axes are written as numbered slots through NebulosInput. Pause, resume and
 * save-state calls go to NativeLibrary, and most of them are guarded by IsRunning. Fast forward is
 * an emulation-speed setting in NativeConfig. The menu option toggles a per-game 4:3 mode through
 * FourByThree keyed by gameId. Shutdown asks native code to stop, then finishes the activity and
 * kills the process on delayed main-looper callbacks.
 */
package com.sytanex.nebulos.core.primehack;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.FastForwardSupport;
import com.sytanex.nebulos.api.FourByThree;
import com.sytanex.nebulos.api.OptionCycleSupport;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;
import com.sytanex.nebulos.core.primehack.jni.NativeLibrary;
import com.sytanex.nebulos.core.primehack.jni.activities.EmulationActivity;
import com.sytanex.nebulos.core.primehack.jni.features.input.model.NebulosInput;
import com.sytanex.nebulos.core.primehack.jni.features.settings.model.NativeConfig;

import java.io.File;

import kotlin.ranges.RangesKt;

public final class PrimeHackSession extends CoreSessionBase implements FastForwardSupport, OptionCycleSupport {
    /** This game's id, for the 4:3 option (cycleOption/optionValue). */
    private volatile String gameId;
    /**
     * Volatile because pause and resume may be called from a thread other than the one that reads
     * getPaused.
     */
    private volatile boolean paused;
    private final Activity activity;
    private final String optionLabel;

    public PrimeHackSession(Context context, String gameId, Activity activity) {
        super(context, "primehack", gameId);
        this.activity = activity;
        optionLabel = "4:3 Screen";
    }

    public static void finishThenKill(PrimeHackSession session) {
        close$lambda$0(session);
    }

    public static void killSelf() {
        close$lambda$0$0();
    }

    private static final void close$lambda$0(PrimeHackSession session) {
        if (!session.activity.isDestroyed()) {
            session.activity.finish();
        }
        // Gives the activity 1.5 s to finish before the process is killed, about 5.5 s after close
        // started.
        new Handler(Looper.getMainLooper()).postDelayed(PrimeHackSession::killSelf, 1500L);
    }

    private static final void close$lambda$0$0() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Give StopEmulation 4s to unwind, then finish the activity and kill the process.
    @Override
    public void close() {
        try {
            NativeLibrary.StopEmulation();
        } catch (Throwable t) {}
        // The lambda holds this session until the callback runs, so the activity stays reachable
        // for finishThenKill.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishThenKill(this), 4000L);
    }

    @Override
    public boolean cycleOption() {
        String gameId = this.gameId;
        // With no game id yet, the option cannot be toggled and the menu is told nothing changed.
        if (gameId == null) {
            return false;
        }
        FourByThree.INSTANCE.toggle(getContext(), gameId);
        return true;
    }

    @Override
    public boolean cycleOptionBack() {
        return OptionCycleSupport.super.cycleOptionBack();
    }

    @Override
    public boolean getFastForwardAvailable() {
        return FastForwardSupport.super.getFastForwardAvailable();
    }

    public final String getGameId() {
        return gameId;
    }

    @Override
    public boolean getOptionAvailable() {
        return FourByThree.INSTANCE.supports(gameId);
    }

    @Override
    public String getOptionLabel() {
        return optionLabel;
    }

    public final boolean getPaused() {
        return paused;
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Maps by ordinal: 16 to 23 go to slots 17 to 24, one higher each, and 6 and 7 go to slots
        // 25 and 26; any other ordinal is ignored.
        int ordinal = pad.ordinal();
        int id;
        switch (ordinal) {
            case 6:
                id = 25;
                break;
            case 7:
                id = 26;
                break;
            default:
                switch (ordinal) {
                    case 16:
                        id = 17;
                        break;
                    case 17:
                        id = 18;
                        break;
                    case 18:
                        id = 19;
                        break;
                    case 19:
                        id = 20;
                        break;
                    case 20:
                        id = 21;
                        break;
                    case 21:
                        id = 22;
                        break;
                    case 22:
                        id = 23;
                        break;
                    case 23:
                        id = 24;
                        break;
                    default:
                        return;
                }
                break;
        }
        // Clamps to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        NebulosInput.set(id, RangesKt.coerceIn(value, 0.0F, 1.0F));
    }

    @Override
    public void injectButton(Pad pad, boolean down) {
        int id;
        switch (pad) {
            case A:
                id = 0;
                break;
            case B:
                id = 1;
                break;
            case X:
                id = 2;
                break;
            case Y:
                id = 3;
                break;
            case L1:
                id = 4;
                break;
            case R1:
                id = 5;
                break;
            case L2:
                id = 6;
                break;
            case R2:
                id = 7;
                break;
            case L3:
                id = 8;
                break;
            case R3:
                id = 9;
                break;
            case START:
                id = 10;
                break;
            case SELECT:
                id = 11;
                break;
            case DPAD_UP:
                id = 12;
                break;
            case DPAD_DOWN:
                id = 13;
                break;
            case DPAD_LEFT:
                id = 14;
                break;
            case DPAD_RIGHT:
                id = 15;
                break;
            default:
                return;
        }
        // Buttons use slots 0 to 15 and are written as full on (1.0) or off (0.0).
        NebulosInput.set(id, down ? 1.0 : 0.0);
    }

    @Override
    public String optionValue() {
        String gameId = this.gameId;
        if (gameId != null) {
            // The launch-time 4:3 setting from PrimeHackConfig is passed along with the game id; a
            // null result becomes the empty string.
            String value = FourByThree.INSTANCE.optionValue(getContext(), gameId,
                    PrimeHackConfig.INSTANCE.getFourThreeAtLaunch());
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    @Override
    public void pause() {
        // The user-pause flag is set before the native pause and before the paused field.
        EmulationActivity.Companion.setHasUserPausedEmulation(true);
        if (NativeLibrary.IsRunning()) {
            NativeLibrary.PauseEmulation(false);
        }
        paused = true;
        // Flushes the shader cache while paused; the call runs even when emulation is not running.
        ShaderCacheKeeper.INSTANCE.flush(true);
    }

    @Override
    public boolean readState(int slot, File file) {
        // The slot is not used; the load is requested by absolute path and true means only that it
        // was requested.
        if (!NativeLibrary.IsRunning()) {
            return false;
        }
        NativeLibrary.LoadStateAs(file.getAbsolutePath());
        return true;
    }

    /** Zeroes every input snapshot slot. */
    public final void releaseAll() {
        // Zeroes slots 0 to 30, which covers every button and axis slot that injectButton and
        // injectAxis write.
        for (int i = 0; i < 31; i++) {
            NebulosInput.set(i, 0.0);
        }
    }

    @Override
    public void resume() {
        paused = false;
        // Resume reverses pause: the field is cleared first and the native unpause comes last.
        EmulationActivity.Companion.setHasUserPausedEmulation(false);
        if (NativeLibrary.IsRunning()) {
            NativeLibrary.UnPauseEmulation();
        }
    }

    // Fast forward drives Dolphin's emulation-speed setting: 5.0x on, default off.
    @Override
    public synchronized boolean setFastForward(boolean on) {
        boolean done = false;
        try {
            if (on) {
                // Turning fast forward on needs a running game, but turning it off deletes the
                // speed key in either state.
                if (!NativeLibrary.IsRunning()) {
                    return done;
                }
                NativeConfig.setFloat(4, "Dolphin", "Core", "EmulationSpeed", 5.0F);
            } else {
                NativeConfig.deleteKey(4, "Dolphin", "Core", "EmulationSpeed");
            }
            done = true;
        } catch (Throwable t) {}
        return done;
    }

    public final void setGameId(String gameId) {
        this.gameId = gameId;
    }

    // Save-complete = the file changed (mtime or size) and then kept the same
    // non-zero size over three consecutive polls, within 8 seconds.
    @Override
    public boolean writeState(int slot, File file) {
        try {
            if (!NativeLibrary.IsRunning()) {
                return false;
            }
            long t0;
            if (file.exists()) {
                t0 = file.lastModified();
            } else {
                t0 = 0L;
            }
            // A missing file has a baseline size of -1, so any newly written file counts as
            // changed.
            long s0 = file.exists() ? file.length() : -1L;
            NativeLibrary.SaveStateAs(file.getAbsolutePath());
            long deadline = SystemClock.uptimeMillis() + 8000L;
            long last = -2L;
            int stable = 0;
            while (SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(100L);
                if (file.exists() && (file.lastModified() != t0 || file.length() != s0)) {
                    long size = file.length();
                    // Example: polled sizes 500, 1000, 1000, 1000, 1000 record last=1000 at the
                    // first 1000; the next three readings raise stable to 1, 2 and 3 and return
                    // true. A size change resets the count.
                    if (size == last && size > 0L) {
                        if (++stable >= 3) {
                            return true;
                        }
                        continue;
                    }
                    stable = 0;
                    last = size;
                }
            }
            // After the 8 s deadline the save is still accepted if the file exists, is non-empty
            // and has a new mtime, even if its size never settled.
            return file.exists() && file.length() > 0L && file.lastModified() != t0;
        } catch (Throwable t) {
            // Checked exceptions such as InterruptedException from sleep propagate unchanged
            // without being declared.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable unchecked. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
