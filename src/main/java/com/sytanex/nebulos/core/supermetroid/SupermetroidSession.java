package com.sytanex.nebulos.core.supermetroid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import unnamed.PadKeys;

/**
 * sm (Super Metroid) session glue.
 *
 * Forwards pad input to [SmNative], pauses/resumes the engine and
 * reads/writes save states through [SmNative.nativeState]. A button
 * release is held back until the press has lasted [MIN_PRESS_MS].
 * Missing native code ([UnsatisfiedLinkError]) is ignored.
 */
public final class SupermetroidSession extends CoreSessionBase {
    /** Shortest press, in milliseconds, before a release is sent. */
    public static final long MIN_PRESS_MS = 50L;

    private static final SupermetroidSession.Companion Companion = new SupermetroidSession.Companion();

    @NotNull private final Activity activity;
    @NotNull private final Handler main;

    /** Accumulates stick directions so opposite directions compose.
     *  Indices: U=0 D=1 L=2 R=3. */
    private final float[] dirs = new float[4];

    /** Key code → last down-time, for the min-press floor. */
    @NotNull private final HashMap<Integer, Long> downAt = new HashMap<>();

    /** Key code → the main-handler token for its pending release. */
    @NotNull private final HashMap<Integer, Object> tokens = new HashMap<>();

    /**
     * The main-looper handler runs delayed releases and the close sequence.
     */
    public SupermetroidSession(@NotNull Activity activity,
                           @NotNull Context context,
                           @NotNull String gameTitle) {
        super(context, "supermetroid", gameTitle);
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
    }

    public final void releaseAll() {
        ArraysKt.fill(dirs, 0f, 0, dirs.length);
        // Drop pending release timers, then release everything in the engine.
        for (Object token : tokens.values()) main.removeCallbacksAndMessages(token);
        try { SmNative.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) {}
    }

    private void call(@NotNull Function0 block) {
        try { block.invoke(); } catch (UnsatisfiedLinkError ignored) { /* native code missing */ }
    }

    @Override public void injectButton(@NotNull Pad pad, boolean down) {
        Integer keyNullable = PadKeys.keyOf(pad);
        if (keyNullable == null) return;
        int key = keyNullable;
        // Any pending release timer for this key is replaced so a
        // re-press during the hold re-arms the floor rather than
        // cutting it short.
        Object token = tokens.get(key);
        // One token per key, created on first use and reused, so later events can cancel just that
        // key's pending release.
        if (token == null) { token = new Object(); tokens.put(key, token); }
        main.removeCallbacksAndMessages(token);

        if (down) {
            // Down time uses uptimeMillis, the same clock postAtTime schedules against.
            downAt.put(key, SystemClock.uptimeMillis());
            try { SmNative.nativeButton(key, true); } catch (UnsatisfiedLinkError ignored) {}
        } else {
            // A release with no recorded press uses 0, so it is sent at once.
            long downTime = downAt.containsKey(key) ? downAt.get(key) : 0L;
            long upAt = downTime + MIN_PRESS_MS;
            // Pressed at 1000 ms: a release at 1020 is posted for 1050, while a release at 1080 is
            // sent immediately.
            if (upAt <= SystemClock.uptimeMillis()) {
                try { SmNative.nativeButton(key, false); } catch (UnsatisfiedLinkError ignored) {}
            } else {
                // Tagged with the token so a new event for this key, or releaseAll, can cancel it.
                main.postAtTime(() -> {
                    try { SmNative.nativeButton(key, false); } catch (UnsatisfiedLinkError ignored) {}
                }, token, upAt);
            }
        }
    }

    @Override public void injectAxis(@NotNull Pad axis, float value) {
        float clamped = RangesKt.coerceIn(value, 0f, 1f);
        // Axes: 0/1 left stick X/Y, 4/5 left/right trigger.
        switch (axis) {
            case L2:
                try {
                    // Maps 0..1 onto the 16-bit range: 0 gives -32768, 1 gives 32767, and 0.5
                    // gives -0.5, truncated to 0.
                    SmNative.nativeAxis(4, (int) (-32768f + RangesKt.coerceIn(clamped, 0f, 1f) * 65535f));
                } catch (UnsatisfiedLinkError ignored) {}
                break;
            case R2:
                try {
                    SmNative.nativeAxis(5, (int) (-32768f + RangesKt.coerceIn(clamped, 0f, 1f) * 65535f));
                } catch (UnsatisfiedLinkError ignored) {}
                break;
            case LS_UP:
            case LS_DOWN: {
                // Stores this direction, then sends down minus up so opposite directions cancel.
                dirs[axis == Pad.LS_UP ? 0 : 1] = clamped;
                try {
                    // Full up gives -32767, full down 32767, both held 0; coerceIn keeps the
                    // result inside 16 bits.
                    SmNative.nativeAxis(1, RangesKt.coerceIn(
                            (int) ((RangesKt.coerceIn(dirs[1], 0f, 1f) - RangesKt.coerceIn(dirs[0], 0f, 1f)) * 32767f),
                            -32768, 32767));
                } catch (UnsatisfiedLinkError ignored) {}
                break;
            }
            case LS_LEFT:
            case LS_RIGHT: {
                dirs[axis == Pad.LS_LEFT ? 2 : 3] = clamped;
                try {
                    // Right minus left: full left gives -32767, full right 32767.
                    SmNative.nativeAxis(0, RangesKt.coerceIn(
                            (int) ((RangesKt.coerceIn(dirs[3], 0f, 1f) - RangesKt.coerceIn(dirs[2], 0f, 1f)) * 32767f),
                            -32768, 32767));
                } catch (UnsatisfiedLinkError ignored) {}
                break;
            }
            // Any other pad is not an axis here and is ignored.
            default: return;
        }
    }

    /**
     * Held buttons and stick directions are dropped first so nothing stays pressed across the
     * pause.
     */
    @Override public void pause() {
        releaseAll();
        try { SmNative.nativeSetPaused(true); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Input is not restored here; the next events rebuild it.
     */
    @Override public void resume() {
        try { SmNative.nativeSetPaused(false); } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override public void close() {
        releaseAll();
        // The engine is paused before teardown; the activity finishes at 250 ms and the process is
        // killed at 500 ms.
        try { SmNative.nativeSetPaused(true); } catch (UnsatisfiedLinkError ignored) {}
        // Finish the task, then hard-kill the process shortly after.
        main.postDelayed(() -> { if (!activity.isFinishing()) activity.finishAndRemoveTask(); }, 250L);
        main.postDelayed(SupermetroidSession::killProcess, 500L);
    }

    private static void killProcess() { android.os.Process.killProcess(android.os.Process.myPid()); }

    @Override
    public boolean writeState(int slot, @NotNull File file) {
        File parent = file.getParentFile();
        // Parent folders are created before the native save; readState creates none.
        if (parent != null) parent.mkdirs();
        return state(file, true);
    }

    @Override
    public boolean readState(int slot, @NotNull File file) {
        return state(file, false);
    }

    private boolean state(@NotNull File file, boolean save) {
        try {
            return SmNative.nativeState(file.getAbsolutePath(), save);
        } catch (UnsatisfiedLinkError e) {
            // Missing native code returns the same false as a failed save or load.
            return false;
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
