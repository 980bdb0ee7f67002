package com.sytanex.nebulos.api.ui;

import android.app.Activity;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/**
 * Runs a block on the UI thread, inline when the caller already is on the
 * main looper, otherwise posted through the activity.
 */
public final class NebulosUiKt {
    static final void runOnUiThreadNow(Activity activity, Function0 block) {
        // On the main looper the block runs before this returns. From any other thread it is
        // queued and this returns before the block runs.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            block.invoke();
        } else {
            activity.runOnUiThread(() -> runOnUiThreadNow$lambda$0(block));
        }
    }

    private static final void runOnUiThreadNow$lambda$0(Function0 block) {
        block.invoke();
    }
}
