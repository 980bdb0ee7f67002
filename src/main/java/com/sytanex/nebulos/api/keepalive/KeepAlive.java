/*
 * Maps a managed process name to its KeepAliveService subclass and starts or stops that service as
 * a foreground service. Both start and stop return at once for unmanaged names, and neither lets
 * an exception escape to the caller.
 */
package com.sytanex.nebulos.api.keepalive;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import unnamed.Failure;
import unnamed.Nullability;

/**
 * Starts/stops the keep-alive service for a managed game process.
 *
 * Every managed process gets one, all go through here. To support a new game,
 * add a [processes] entry and its service.
 */
public final class KeepAlive {

    public static final KeepAlive INSTANCE = new KeepAlive();

    private KeepAlive() {}

    private static final String TAG = "NebulosKeepAlive";

    /** Names of the managed processes: the part after ':' in a process name. */
    private static final List<String> processes = ArraysKt.asList(new String[]{"wwhd", "primehack"});

    public List<String> getProcesses() {
        return processes;
    }

    /** The Service subclass to run for a process, or null if it isn't managed. */
    public Class<? extends KeepAliveService> serviceFor(String process) {
        // Only the text after the first ':' counts: "app:wwhd" gives KeepAliveWwhd, while a name
        // with no colon becomes "" and returns null.
        int colon = StringsKt.indexOf(process, ':', 0, false);
        String name = colon == -1 ? "" : process.substring(colon + 1);
        // These names are matched separately from processes, so a new process needs an entry in
        // both places.
        if (name.equals("wwhd"))      return KeepAliveWwhd.class;
        if (name.equals("primehack")) return KeepAlivePrimehack.class;
        return null; // not a managed process, nothing to do
    }

    /** Raise the keep-alive service for a process, showing [title]. */
    public void start(Application ctx, String process, String title) {
        Class<? extends KeepAliveService> cls = serviceFor(process);
        if (cls == null) return;
        Object res;
        try {
            Intent intent = new Intent(ctx, cls).putExtra(KeepAliveService.EXTRA_TITLE, title);
            // res ends up holding either the ComponentName returned here or a Failure wrapping
            // what was thrown; only a Failure leads to the warning log.
            res = ctx.startForegroundService(intent);
        } catch (Throwable t) { res = new Failure(t); }
        Throwable failure = Nullability.exceptionOrNull(res);
        if (failure != null) Log.w(TAG, "could not start the keep-alive service", failure);
    }

    /** Stop the keep-alive service of a process. */
    public void stop(Application ctx, String process) {
        Class<? extends KeepAliveService> cls = serviceFor(process);
        if (cls == null) return;
        // Failures when stopping are dropped without any log.
        try { ctx.stopService(new Intent(ctx, cls)); } catch (Throwable ignored) {}
    }
}
