/*
 * Bridges the menu session API to the native game through Zelda3Native, turning pad buttons,
 * analog inputs, pause, save states and shutdown into native calls. Every native call is wrapped
 * so an UnsatisfiedLinkError is swallowed, and for save states it is reported as false. Button
 * releases can be deferred on a main-thread Handler under a per-button token, so each press lasts
 * at least MIN_PRESS_MS. Pause and close go through releaseAll, which cancels those pending
 * releases and zeroes the stick state. Close then pauses the game, finishes the activity and later
 * kills the process.
 */
package com.sytanex.nebulos.core.zelda3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import unnamed.PadButtons;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

public final class Zelda3Session extends CoreSessionBase {

    private static final Companion Companion = new Companion(null);

    @Deprecated
    public static final long MIN_PRESS_MS = 50L;
    private final Activity activity;
    /**
     * Main-looper handler that runs deferred button releases and the delayed close steps.
     */
    private final Handler main;
    /**
     * Latest stick magnitudes by direction: index 0 up, 1 down, 2 left, 3 right, each kept in
     * 0..1.
     */
    private final float[] dirs;
    /**
     * Uptime in ms of each button code's most recent press, read on release to enforce the minimum
     * hold.
     */
    private final HashMap<Integer, Long> downAt;
    /**
     * One lasting object per button code, used as the Handler token so one button's pending
     * release can be cancelled without touching the others.
     */
    private final HashMap<Integer, Object> tokens;

    public Zelda3Session(Activity activity, Context appCtx, String str) {
        super(appCtx, "zelda3", str);
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
        this.dirs = new float[4];
        this.downAt = new HashMap<>();
        this.tokens = new HashMap<>();
    }

    /**
     * Static entry points called by the lambdas posted to the main handler.
     */
    public static void runKillProcess() {
        close$lambda$2();
    }

    public static void runFinishActivity(Zelda3Session session) {
        close$lambda$1(session);
    }

    public static void runReleaseButton(Zelda3Session session, int button) {
        injectButton$lambda$3(session, button);
    }

    private final void call(Function0 action) {
        try {
            action.invoke();
        } catch (UnsatisfiedLinkError unused) {
            // native library not loaded
        }
    }

    private static final void close$lambda$1(Zelda3Session session) {
        // Skips the call when the activity is already finishing.
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    private static final void close$lambda$2() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static final void injectButton$lambda$3(Zelda3Session session, int button) {
        try {
            Zelda3Native.nativeButton(button, false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public boolean writeState(int slot, File file) {
        // Parent folders are created before a native save; readState creates none.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        return state(file, true);
    }

    @Override
    public boolean readState(int slot, File file) {
        return state(file, false);
    }

    @Override
    public void pause() {
        // Releases all input first so no button or stick stays held while paused.
        releaseAll();
        try {
            Zelda3Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public void resume() {
        try {
            Zelda3Native.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public void injectButton(Pad pad, boolean p) {
        // Pads with no button code are ignored.
        Integer integer = PadButtons.codeOf(pad);
        if (integer != null) {
            int button = integer;
            Object token = tokens.get(integer);
            // The token is created once per code and reused, since removeCallbacksAndMessages
            // matches tokens by identity.
            if (token == null) {
                token = new Object();
                tokens.put(integer, token);
            }
            // Cancels any release still pending for this button, so a quick re-press is not cut
            // short by the older deferred release.
            main.removeCallbacksAndMessages(token);
            if (p) {
                downAt.put(integer, SystemClock.uptimeMillis());
                try {
                    Zelda3Native.nativeButton(button, true);
                } catch (UnsatisfiedLinkError unused) {
                }
            } else {
                // keep the button held for at least MIN_PRESS_MS so short taps still register
                Long pressedAt = downAt.get(integer);
                // A release with no recorded press counts from time 0, so it ends at once given
                // any uptime past 50 ms.
                long releaseAt = (pressedAt != null ? pressedAt.longValue() : 0L) + MIN_PRESS_MS;
                if (releaseAt <= SystemClock.uptimeMillis()) {
                    try {
                        Zelda3Native.nativeButton(button, false);
                    } catch (UnsatisfiedLinkError unused) {
                    }
                } else {
                    // Deferred release at the absolute uptime releaseAt: pressed at 1000 ms and
                    // released at 1020 ms gives a native release at 1050 ms.
                    main.postAtTime(() -> runReleaseButton(this, button), token, releaseAt);
                }
            }
        }
    }

    @Override
    public void injectAxis(Pad pad, float f) {
        // Input clamped to 0..1 before any mapping.
        float value = RangesKt.coerceIn(f, 0.0f, 1.0f);
        switch (pad) {
            case L2:
                try {
                    // Trigger maps 0..1 onto the signed 16-bit range: 0 gives -32768, 1 gives
                    // 32767, and 0.5 gives -0.5, which the int cast truncates to 0.
                    Zelda3Native.nativeAxis(4, (int) (RangesKt.coerceIn(value, 0.0f, 1.0f) * 65535.0f + -32768.0f));
                } catch (UnsatisfiedLinkError unused) {
                }
                break;
            case R2:
                try {
                    Zelda3Native.nativeAxis(5, (int) (RangesKt.coerceIn(value, 0.0f, 1.0f) * 65535.0f + -32768.0f));
                } catch (UnsatisfiedLinkError unused) {
                }
                break;
            case LS_UP:
            case LS_DOWN: {
                float[] dirs = this.dirs;
                // Only the moved direction is updated; the opposite one keeps its last value so
                // both combine into one axis.
                dirs[pad == Pad.LS_UP ? 0 : 1] = value;
                try {
                    float up = dirs[0];
                    // Vertical value is down minus up scaled by 32767: down 1 and up 0 gives
                    // 32767, up 1 alone gives -32767, and both fully held cancel to 0.
                    Zelda3Native.nativeAxis(1,
                            RangesKt.coerceIn((int) ((RangesKt.coerceIn(dirs[1], 0.0f, 1.0f) - RangesKt.coerceIn(up, 0.0f, 1.0f)) * 32767.0f),
                                    -32768, 32767));
                } catch (UnsatisfiedLinkError unused) {
                }
                break;
            }
            case LS_LEFT:
            case LS_RIGHT: {
                float[] dirs = this.dirs;
                dirs[pad == Pad.LS_LEFT ? 2 : 3] = value;
                try {
                    float left = dirs[2];
                    // Horizontal value is right minus left, so left fully held alone gives -32767.
                    Zelda3Native.nativeAxis(0,
                            RangesKt.coerceIn((int) ((RangesKt.coerceIn(dirs[3], 0.0f, 1.0f) - RangesKt.coerceIn(left, 0.0f, 1.0f)) * 32767.0f),
                                    -32768, 32767));
                } catch (UnsatisfiedLinkError unused) {
                }
                break;
            }
            default:
                // Other pads have no analog mapping here.
                break;
        }
    }

    @Override
    public void close() {
        releaseAll();
        try {
            Zelda3Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError unused) {
        }
        // Finishing at 250 ms is scheduled ahead of the process kill at 500 ms, both on the main
        // thread.
        main.postDelayed(() -> runFinishActivity(this), 250L);
        main.postDelayed(Zelda3Session::runKillProcess, 500L);
    }

    private final boolean state(File file, boolean save) {
        boolean nativeState;
        try {
            nativeState = Zelda3Native.nativeState(file.getAbsolutePath(), save);
        } catch (UnsatisfiedLinkError unused) {
            // A failed link to the native library reports the save or load as not done.
            nativeState = false;
        }
        return nativeState;
    }

    public final void releaseAll() {
        // Zeroes all four directions, so the next stick event starts from neutral rather than a
        // stale opposite value.
        ArraysKt.fill(this.dirs, 0f, 0, this.dirs.length);
        Iterator<Object> it = this.tokens.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            // Cancels every pending deferred release; tokens and downAt entries are kept.
            this.main.removeCallbacksAndMessages(it.next());
        }
        try {
            Zelda3Native.nativeReleaseAll();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    /**
     * Companion object for the Zelda3Session class
     **/
    public static final class Companion {
        /**
         * Private constructor for the Companion class 
         **/
        private Companion() {
        }

        /**
         * Constructor for the Companion class 
         **/
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
