/*
 * Bridges a GBA port session to native pad, pause and state calls, catching UnsatisfiedLinkError
 * around every native call so that without the library input does nothing and state calls return
 * false. injectButton records each press time in downAt, and on release either releases at once or
 * posts the release to the main-thread Handler under a per-key token, so each press lasts at least
 * MIN_PRESS_MS. Stick directions are kept in dirs and opposing pairs are combined into signed axis
 * values, while triggers span the full 16-bit range. pause and close flush held inputs before
 * pausing the native side, and close then finishes the activity after 250 ms and kills the process
 * after 500 ms.
 */
package com.sytanex.nebulos.recomp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;
import com.sytanex.recompsdl.RecompPad;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.PadMapper;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GbaPortSession extends CoreSessionBase {

    /**
     * Minimum hold in milliseconds; a release that arrives sooner after its press is postponed to
     * the press time plus this value.
     */
    @Deprecated
    public static final long MIN_PRESS_MS = 50L;

    private static final Companion Companion = new Companion(null);

    private final Activity activity;
    private final Handler main;
    /**
     * Latest clamped stick magnitudes by index: 0 up, 1 down, 2 left, 3 right.
     */
    private final float[] dirs;
    /**
     * Press time per key code in uptime milliseconds; each press overwrites the entry and it is
     * kept after release.
     */
    private final HashMap<Integer, Long> downAt;
    /**
     * One token per key code, created on first use and then reused, so a pending release for that
     * key can be cancelled by token.
     */
    private final HashMap<Integer, Object> tokens;

    public GbaPortSession(Activity aAct, Context context, String coreId, String romPath) {
        super(context, coreId, romPath);
        this.activity = aAct;
        this.main = new Handler(Looper.getMainLooper());
        this.dirs = new float[4];
        this.downAt = new HashMap<>();
        this.tokens = new HashMap<>();
    }

    public static void finishActivity(GbaPortSession session) {
        finishActivityImpl(session);
    }

    public static void killProcess() {
        killProcessImpl();
    }

    /**
     * Target of the deferred release posted by injectButton.
     */
    public static void releaseButton(GbaPortSession session, int id) {
        injectButtonReleaseImpl(session, id);
    }

    @Override
    public void injectButton(Pad pad, boolean pressed) {
        // Pads without a key code are ignored.
        Integer key = PadMapper.toKeyCode(pad);
        if (key != null) {
            int id = key;
            Map map = this.tokens;
            Object obj = map.get(key);
            if (obj == null) {
                obj = new Object();
                map.put(key, obj);
            }
            Object token = obj;

            // Cancels any release still pending for this key, so a quick re-press is not cut short
            // by the previous press's scheduled release.
            this.main.removeCallbacksAndMessages(token);

            HashMap hashMap = this.downAt;
            if (pressed) {
                hashMap.put(key, Long.valueOf(android.os.SystemClock.uptimeMillis()));
                try {
                    RecompPad.nativeButton(id, true);
                } catch (UnsatisfiedLinkError e) { }
                return;
            }
            // With no recorded press the base is 0 and the release goes out at once. Example:
            // pressed at uptime 1000 and released at 1020 gives due 1050, so the release is posted
            // for 1050; released at 1080 it is sent immediately.
            Long l = (Long) hashMap.get(key);
            // Releases are delayed so every press lasts at least MIN_PRESS_MS.
            long due = (l != null ? l.longValue() : 0L) + MIN_PRESS_MS;
            if (due <= android.os.SystemClock.uptimeMillis()) {
                try {
                    RecompPad.nativeButton(id, false);
                } catch (UnsatisfiedLinkError e) { }
            } else {
                // postAtTime uses the uptime clock, matching the stored timestamps, and tags the
                // message with the key's token so it can be cancelled later.
                this.main.postAtTime(() -> releaseButton(this, id), token, due);
            }
        }
    }

    private static final void injectButtonReleaseImpl(GbaPortSession self, int id) {
        try {
            RecompPad.nativeButton(id, false);
        } catch (UnsatisfiedLinkError e) { }
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Values are clamped to 0..1 before being stored or sent.
        float v = RangesKt.coerceIn(value, 0.0f, 1.0f);
        if (pad == Pad.LS_UP || pad == Pad.LS_DOWN) {
            float[] fArr = this.dirs;
            fArr[pad == Pad.LS_UP ? 0 : 1] = v;
            try {
                // Axis 1 is down minus up scaled by 32767: full down gives 32767, full up -32767,
                // and both held gives 0.
                RecompPad.nativeAxis(1, RangesKt.coerceIn((int) ((RangesKt.coerceIn(fArr[1], 0.0f, 1.0f) - RangesKt.coerceIn(fArr[0], 0.0f, 1.0f)) * 32767.0f), -32768, 32767));
            } catch (UnsatisfiedLinkError e) { }
            return;
        }
        if (pad == Pad.LS_LEFT || pad == Pad.LS_RIGHT) {
            float[] fArr2 = this.dirs;
            fArr2[pad == Pad.LS_LEFT ? 2 : 3] = v;
            try {
                // Axis 0 is right minus left, scaled the same way.
                RecompPad.nativeAxis(0, RangesKt.coerceIn((int) ((RangesKt.coerceIn(fArr2[3], 0.0f, 1.0f) - RangesKt.coerceIn(fArr2[2], 0.0f, 1.0f)) * 32767.0f), -32768, 32767));
            } catch (UnsatisfiedLinkError e) { }
        } else if (pad == Pad.L2) {
            try {
                // Axis 4 maps 0..1 onto -32768..32767: released gives -32768, full 32767, and half
                // 0 because -0.5 truncates toward zero.
                RecompPad.nativeAxis(4, (int) (RangesKt.coerceIn(v, 0.0f, 1.0f) * 65535.0f + -32768.0f));
            } catch (UnsatisfiedLinkError e) { }
        } else if (pad == Pad.R2) {
            try {
                // R2 drives axis 5 with the same mapping as L2.
                RecompPad.nativeAxis(5, (int) (RangesKt.coerceIn(v, 0.0f, 1.0f) * 65535.0f + -32768.0f));
            } catch (UnsatisfiedLinkError e) { }
        }
    }

    private final void call(Function0 body) {
        try {
            body.invoke();
        } catch (UnsatisfiedLinkError e) { }
    }

    private static final void finishActivityImpl(GbaPortSession self) {
        // Skips the call when the activity is already finishing.
        if (!self.activity.isFinishing()) {
            self.activity.finishAndRemoveTask();
        }
    }

    private static final void killProcessImpl() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Flushes all inputs.
     */
    public final void releaseAll() {
        // Zeroes stored stick values so the next axis event does not combine with stale
        // directions.
        ArraysKt.fill(this.dirs, 0f, 0, this.dirs.length);
        Iterator it = this.tokens.values().iterator();
        while (it.hasNext()) {
            // Cancels every pending deferred release; downAt is left unchanged.
            this.main.removeCallbacksAndMessages(it.next());
        }
        try {
            // The native side then drops all held buttons, including those whose deferred release
            // was just cancelled.
            RecompPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError e) { }
    }

    @Override
    public boolean writeState(int slot, File file) {
        // The parent directory is created before writing, and the mkdirs result is ignored.
        File par = file.getParentFile();
        if (par != null) {
            par.mkdirs();
        }
        return state(file, true);
    }

    @Override
    public boolean readState(int slot, File file) {
        return state(file, false);
    }

    /**
     * z true writes state to the absolute path and false reads it; returns false when the native
     * library is not linked.
     */
    private final boolean state(File fFile, boolean z) {
        try {
            return GbaPortNative.nativeState(fFile.getAbsolutePath(), z);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Override
    public void resume() {
        try {
            GbaPortNative.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError e) { }
    }

    @Override
    public void pause() {
        // Inputs are released first so no button stays held across the pause.
        releaseAll();
        try {
            GbaPortNative.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError e) { }
    }

    @Override
    public void close() {
        releaseAll();
        try {
            GbaPortNative.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError e) { }
        // The staggered delays order shutdown: the activity finishes and its task is removed
        // first, then the process is killed.
        this.main.postDelayed(() -> finishActivity(this), 250L);
        this.main.postDelayed(GbaPortSession::killProcess, 500L);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
