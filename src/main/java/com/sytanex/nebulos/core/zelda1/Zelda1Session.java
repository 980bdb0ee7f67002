/*
 * Feeds pad input, pause, shutdown and state files from the frontend into the zelda1 native
 * library. Pads map to native button ids, and several pads may share one id. hold tracks which
 * pads hold each id, presses the native button on the first holder and releases it after the last,
 * keeping each press for at least MIN_PRESS_MS. Delayed releases are posted on the main-thread
 * Handler under a per-id token, so a new press or releaseAll can cancel them. pause and close
 * clear all input first.
 */
package com.sytanex.nebulos.core.zelda1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.PadButtons;

public final class Zelda1Session extends CoreSessionBase {
    @Deprecated
    public static final float STICK_THRESHOLD = 0.5f;
    private static final Zelda1Session.Companion Companion = new Zelda1Session.Companion(null);
    private final Activity activity;
    /**
     * Maps each native button id to the set of pads currently holding it.
     */
    private final HashMap<Integer, Set<Pad>> held;
    private final Handler main;
    /**
     * Uptime in ms of the latest native press for each id, used to hold back a release that comes
     * too soon.
     */
    private final HashMap<Integer, Long> downAt;
    /**
     * One token object per id, created on first use; it tags that id's delayed release so
     * removeCallbacksAndMessages can cancel it.
     */
    private final HashMap<Integer, Object> tokens;
    @Deprecated
    public static final long MIN_PRESS_MS = 50;

    public Zelda1Session(Activity activity, Context appContext, String romPath) {
        super(appContext, "zelda1", romPath);
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
        this.downAt = new HashMap<>();
        this.tokens = new HashMap<>();
        this.held = new HashMap<>();
    }

    public static void finishTask(Zelda1Session session) {
        close$lambda$1(session);
    }

    public static void releaseButton(Zelda1Session session, int id) {
        hold$lambda$4(session, id);
    }

    public static void killProcess() {
        close$lambda$2();
    }

    private final void call(Function0 action) {
        try {
            action.invoke();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public final void releaseAll() {
        // Holders are cleared and pending delayed releases cancelled before the native
        // release-all, so no queued release fires afterwards; downAt and tokens are kept.
        this.held.clear();
        for (Object token : this.tokens.values()) {
            this.main.removeCallbacksAndMessages(token);
        }
        try {
            Zelda1Native.nativeReleaseAll();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void pause() {
        // Input is released before pausing so no button stays held while paused; resume presses
        // nothing again.
        releaseAll();
        try {
            Zelda1Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void resume() {
        try {
            Zelda1Native.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void close() {
        // Input is released and the core paused; then the task is finished after 250 ms and the
        // process killed at 500 ms.
        releaseAll();
        try {
            Zelda1Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError e) {
        }
        this.main.postDelayed(() -> finishTask(this), 250L);
        this.main.postDelayed(Zelda1Session::killProcess, 500L);
    }

    private static final void close$lambda$1(Zelda1Session session) {
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    private static final void close$lambda$2() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void injectButton(Pad button, boolean pressed) {
        Integer id;
        switch (button) {
            case A:
                id = 0;
                break;
            case B:
            // B and Y both drive id 2, so holding both and letting go of one keeps the native
            // button pressed.
            case Y:
                id = 2;
                break;
            case START:
            case SELECT:
            case DPAD_UP:
            case DPAD_DOWN:
            case DPAD_LEFT:
            case DPAD_RIGHT:
                id = PadButtons.toButton(button);
                break;
            // Pads not listed here are ignored.
            default:
                id = null;
                break;
        }
        if (id != null) {
            hold(id, button, pressed);
        }
    }

    @Override
    public void injectAxis(Pad axis, float value) {
        int id;
        switch (axis) {
            case LS_UP:
                id = 11;
                break;
            case LS_DOWN:
                id = 12;
                break;
            case LS_LEFT:
                id = 13;
                break;
            case LS_RIGHT:
                id = 14;
                break;
            default:
                return;
        }
        // A direction counts as held from 0.5 upward, so 0.49 releases it and 0.5 presses it.
        hold(id, axis, value >= STICK_THRESHOLD);
    }

    // Several pads may drive one native button; it is pressed while any of them is held
    // and released no sooner than MIN_PRESS_MS after the press.
    private final void hold(final int id, Pad button, boolean pressed) {
        Set<Pad> buttons = this.held.get(id);
        if (buttons == null) {
            buttons = new LinkedHashSet<>();
            this.held.put(id, buttons);
        }
        boolean wasDown = !buttons.isEmpty();
        if (pressed) {
            buttons.add(button);
        } else {
            buttons.remove(button);
        }
        boolean nowDown = !buttons.isEmpty();
        // Only a change between no holder and some holder reaches native code; adding a second
        // holder, or removing one of two, does nothing.
        if (wasDown == nowDown) {
            return;
        }
        Object token = this.tokens.get(id);
        if (token == null) {
            token = new Object();
            this.tokens.put(id, token);
        }
        // Any pending delayed release for this id is cancelled first, so a quick re-press is not
        // undone by the old release.
        this.main.removeCallbacksAndMessages(token);
        if (nowDown) {
            this.downAt.put(id, SystemClock.uptimeMillis());
            try {
                Zelda1Native.nativeButton(id, true);
            } catch (UnsatisfiedLinkError e) {
            }
        } else {
            Long l = this.downAt.get(id);
            // With no recorded press time, 0 is used, so the release is sent at once.
            long pressedAt = l != null ? l.longValue() : 0L;
            long releaseAt = pressedAt + MIN_PRESS_MS;
            // A press at 1000 released at 1030 gives releaseAt 1050, so the release is posted for
            // 1050; released at 1070, it is sent now. postAtTime uses the same uptime clock.
            if (releaseAt > SystemClock.uptimeMillis()) {
                this.main.postAtTime(() -> releaseButton(this, id), token, releaseAt);
                return;
            }
            try {
                Zelda1Native.nativeButton(id, false);
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    private static final void hold$lambda$4(Zelda1Session session, int id) {
        try {
            Zelda1Native.nativeButton(id, false);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public boolean writeState(int slot, File file) {
        // Parent folders are made only when writing; readState creates nothing.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return state(file, true);
    }

    @Override
    public boolean readState(int slot, File file) {
        return state(file, false);
    }

    private final boolean state(File f, boolean save) {
        try {
            // A missing native library reads as failure rather than throwing.
            return Zelda1Native.nativeState(f.getAbsolutePath(), save);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
