/*
 * Connects the menu session API to the native engine by mapping pad buttons and left-stick
 * directions to engine button ids. hold() tracks which pads press each id, so the engine sees one
 * press when the first source goes down and one release when the last lets go. A release that
 * comes too soon after its press is delayed on the main-thread Handler until MIN_PRESS_MS has
 * passed, tagged with that id's token so a new press or releaseAll can cancel it. Native calls
 * here catch UnsatisfiedLinkError, so without the library input and pausing do nothing and state
 * calls return false.
 */
package com.sytanex.nebulos.core.smb1;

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
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import unnamed.PadButtons;

public final class Smb1Session extends CoreSessionBase {
    private final Activity activity;
    /**
     * Uptime in milliseconds at which each button id last went down, used to work out the earliest
     * allowed release.
     */
    private final HashMap<Integer, Long> downAt;
    private final Handler main;
    /**
     * For each button id, the pads currently holding it; a non-empty set means the engine has that
     * id pressed.
     */
    private final HashMap<Integer, Set<Pad>> held;
    /**
     * One Handler token per button id, created on first use and then reused, so that id's pending
     * delayed release can be cancelled.
     */
    private final HashMap<Integer, Object> tokens;
    private static final Companion Companion = new Companion(null);

    @Deprecated
    public static final long MIN_PRESS_MS = 50;

    @Deprecated
    public static final float STICK_THRESHOLD = 0.5f;

    public Smb1Session(Activity activity, Context context, String str) {
        super(context, "smb1", str);
        activity.getClass();
        context.getClass();
        str.getClass();
        this.activity = activity;
        // All delayed releases and close steps run on the main thread through this Handler.
        this.main = new Handler(Looper.getMainLooper());
        this.downAt = new HashMap<>();
        this.tokens = new HashMap<>();
        this.held = new HashMap<>();
    }

    /**
     * Static entry points that the lambdas posted by hold and close invoke.
     */
    public static void killProcessCallback() {
        killProcessNow();
    }

    public static void releaseButtonCallback(Smb1Session smb1Session, int i) {
        releaseButton(smb1Session, i);
    }

    public static void finishActivityCallback(Smb1Session smb1Session) {
        finishActivityIfRunning(smb1Session);
    }

    private final void call(Function0 function) {
        try {
            function.invoke();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    private static final void finishActivityIfRunning(Smb1Session smb1Session) {
        // Skips finishing an activity that is already finishing, for example when close runs after
        // the user has left.
        if (!smb1Session.activity.isFinishing()) {
            smb1Session.activity.finishAndRemoveTask();
        }
    }

    private static final void killProcessNow() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * For example, A and B both map to id 0. Pressing A sends the press, and pressing B only joins
     * the set. Releasing A sends nothing, and releasing B sends the release.
     */
    private final void hold(int i, Pad pad, boolean z) {
        Set<Pad> linkedHashSet = this.held.get(Integer.valueOf(i));
        if (linkedHashSet == null) {
            linkedHashSet = new LinkedHashSet<>();
            this.held.put(Integer.valueOf(i), linkedHashSet);
        }
        Set<Pad> set = linkedHashSet;
        boolean zIsEmpty = set.isEmpty();
        boolean z2 = !zIsEmpty;
        if (z) {
            set.add(pad);
        } else {
            set.remove(pad);
        }
        // only forward a change when the first source presses or the last one releases
        if (z2 != (!set.isEmpty())) {
            Object obj = this.tokens.get(Integer.valueOf(i));
            if (obj == null) {
                obj = new Object();
                this.tokens.put(Integer.valueOf(i), obj);
            }
            // Any pending delayed release is cancelled before a new press or release, so a quick
            // re-press is not cut short by an earlier scheduled release.
            this.main.removeCallbacksAndMessages(obj);
            // zIsEmpty means no pad held this id before, so the change is a press.
            if (zIsEmpty) {
                this.downAt.put(Integer.valueOf(i), Long.valueOf(SystemClock.uptimeMillis()));
                try {
                    Smb1Native.nativeButton(i, true);
                    return;
                } catch (UnsatisfiedLinkError unused) {
                    return;
                }
            }
            // keep each press down for at least MIN_PRESS_MS
            Long l = this.downAt.get(Integer.valueOf(i));
            // With a press at t=1000 and a release at t=1020, the due time is 1050, so the release
            // is posted for 1050. A release at t=1080 is sent at once, and a missing downAt entry
            // counts as 0 and releases at once.
            long jLongValue = (l != null ? l.longValue() : 0L) + MIN_PRESS_MS;
            if (jLongValue > SystemClock.uptimeMillis()) {
                // postAtTime takes an uptimeMillis time, the same clock that downAt records.
                this.main.postAtTime(() -> releaseButtonCallback(this, i), obj, jLongValue);
                return;
            }
            try {
                Smb1Native.nativeButton(i, false);
            } catch (UnsatisfiedLinkError unused2) {
            }
        }
    }

    private static final void releaseButton(Smb1Session smb1Session, int i) {
        try {
            Smb1Native.nativeButton(i, false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    private final boolean state(File file, boolean z) {
        try {
            return Smb1Native.nativeState(file.getAbsolutePath(), z);
        } catch (UnsatisfiedLinkError unused) {
            return false;
        }
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public void close() {
        // Inputs are released and the engine paused first. At 250 ms the activity finishes, and at
        // 500 ms the whole process is killed.
        releaseAll();
        try {
            Smb1Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError unused) {
        }
        this.main.postDelayed(() -> finishActivityCallback(this), 250L);
        this.main.postDelayed(Smb1Session::killProcessCallback, 500L);
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public void injectAxis(Pad pad, float f) {
        pad.getClass();
        // Only the four left-stick directions map, to ids 11 to 14; other pads are ignored.
        int i = pad == Pad.LS_UP ? 11 : pad == Pad.LS_DOWN ? 12 : pad == Pad.LS_LEFT ? 13 : pad == Pad.LS_RIGHT ? 14 : -1;
        if (i < 0) {
            return;
        }
        // A value of 0.5 or more counts as held, so 0.49 releases and 0.5 presses. Each direction
        // is its own pad in that id's set.
        hold(i, pad, f >= STICK_THRESHOLD);
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public void injectButton(Pad pad, boolean z) {
        Integer numValueOf;
        pad.getClass();
        switch (pad) {
            case A:
            case B:
                // A and B share id 0, and X and Y share id 2, so a paired button stays down until
                // both pads of the pair are up.
                numValueOf = 0;
                break;
            case X:
            case Y:
                numValueOf = 2;
                break;
            case START:
            case SELECT:
            case DPAD_UP:
            case DPAD_DOWN:
            case DPAD_LEFT:
            case DPAD_RIGHT:
                numValueOf = PadButtons.buttonIdFor(pad);
                break;
            default:
                numValueOf = null;
                break;
        }
        // Pads with no id from the switch are dropped without touching any state.
        if (numValueOf != null) {
            hold(numValueOf.intValue(), pad, z);
        }
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public void pause() {
        releaseAll();
        try {
            Smb1Native.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public boolean readState(int i, File file) {
        file.getClass();
        return state(file, false);
    }

    public final void releaseAll() {
        // Clears all holds and cancels every pending delayed release before the engine releases
        // everything, so no stale release fires after a later press.
        this.held.clear();
        Iterator<Object> it = this.tokens.values().iterator();
        while (it.hasNext()) {
            this.main.removeCallbacksAndMessages(it.next());
        }
        try {
            Smb1Native.nativeReleaseAll();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public void resume() {
        try {
            Smb1Native.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override // com.sytanex.nebulos.api.menu.CoreSessionBase
    public boolean writeState(int i, File file) {
        file.getClass();
        // Parent folders are created first so the engine can write the state to a new path.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        return state(file, true);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker y) {
            this();
        }
    }
}
