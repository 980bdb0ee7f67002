/*
 * Samples memory for this process and the device from /proc, the kgsl sysfs node and
 * Debug.MemoryInfo, builds one log line from them, and sends a low-memory message to a callback
 * supplied by the caller. start launches a daemon thread that polls every 10 seconds, and its
 * handle is kept in a static volatile field; stop interrupts that thread and clears the field so
 * start can run again. onTrim handles trim-memory levels forwarded by the caller. Unreadable
 * sources give null, which the log line prints as "null".
 */
package com.sytanex.nebulos.core.primehack;

import android.content.ComponentCallbacks2;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MemWatch {
    private MemWatch() {}

    public static final MemWatch INSTANCE = new MemWatch();

    private static final String TAG = "NebulosMem";
    /**
     * Warning thresholds in MB: GPU mapping above 3000, or available memory below 450.
     */
    private static final long GPU_WARN_MB = 3000;
    private static final long AVAIL_WARN_MB = 450;

    /**
     * start returns early while this is non-null.
     */
    private static volatile Thread watcher;

    // Returns the digits of the first /proc/meminfo line matching the key, or null.
    private Long meminfo(String key) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File("/proc/meminfo")), Charsets.UTF_8), 8192)) {
            String line = null;
            Iterator it = TextStreamsKt.lineSequence(r).iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                // Case-sensitive substring match on each line.
                if (StringsKt.contains(s, key, false)) {
                    line = s;
                    break;
                }
            }
            if (line == null) return null;
            StringBuilder d = new StringBuilder();
            // Every digit on the line is joined, so "MemAvailable:   1234567 kB" gives 1234567
            // (kB); a line with no digits makes parseLong throw, which gives null.
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (Character.isDigit(c)) d.append(c);
            }
            return Long.parseLong(d.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Shifting by 10 divides kB by 1024 and truncates: 1234567 kB becomes 1205 MB.
     */
    public Long availMb() { Long k = meminfo("MemAvailable:"); return k == null ? null : k >> 10; }

    private Long readLong(String path) {
        try {
            return Long.parseLong(StringsKt.trim(FilesKt.readText(new File(path), Charsets.UTF_8)).toString());
        } catch (Throwable t) {
            return null;
        }
    }

    public Long gpuMb() {
        // Bytes mapped for this pid; the path exists only where the kgsl driver provides it, and
        // otherwise the result is null.
        Long b = readLong("/sys/class/kgsl/kgsl/proc/" + android.os.Process.myPid() + "/gpumem_mapped");
        return b == null ? null : b >> 20;
    }

    public String snapshot() {
        Long rss = null;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File("/proc/self/status")), Charsets.UTF_8), 8192)) {
            String line = null;
            Iterator it = TextStreamsKt.lineSequence(r).iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                if (StringsKt.contains(s, "VmRSS:", false)) {
                    line = s;
                    break;
                }
            }
            if (line != null) {
                StringBuilder d = new StringBuilder();
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (Character.isDigit(c)) d.append(c);
                }
                // VmRSS is in kB; it is shifted to MB when the line is built.
                rss = Long.parseLong(d.toString());
            }
        } catch (Throwable t) {
            rss = null;
        }
        Long gfx;
        try {
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            String v = mi.getMemoryStat("summary.graphics");
            // The graphics summary stat is in kB, so it is also shifted by 10 below.
            gfx = v == null ? null : Long.parseLong(v);
        } catch (Throwable t) {
            gfx = null;
        }
        String psi;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File("/proc/pressure/memory")), Charsets.UTF_8), 8192)) {
            Iterator it = TextStreamsKt.lineSequence(r).iterator();
            // An empty pressure file leaves psi null, the same as a missing one.
            if (!it.hasNext()) throw new NoSuchElementException("Sequence is empty.");
            psi = (String) it.next();
        } catch (Throwable t) {
            psi = null;
        }
        return "rss=" + (rss == null ? null : rss >> 10) + "MB "
                + "gpu(kgsl)=" + gpuMb() + "MB "
                + "gfxPss=" + (gfx == null ? null : gfx >> 10) + "MB "
                + "memAvail=" + availMb() + "MB "
                + "psi[" + psi + "]";
    }

    public void start(Function1<String, Unit> onLowMemory) {
        if (watcher != null) return;
        Thread t = new Thread(() -> {
            int tick = 0;
            boolean warned = false;
            while (!Thread.currentThread().isInterrupted()) {
                // The thread sleeps first, so the first check comes 10 seconds after start; an
                // interrupt during the sleep ends the thread.
                try { Thread.sleep(10_000L); } catch (InterruptedException e) { return; }
                // Logs a snapshot on the first pass and on every sixth pass after it, which is
                // once a minute.
                if (tick++ % 6 == 0) Log.i(TAG, snapshot());
                Long gpu = gpuMb();
                Long avail = availMb();
                boolean bad = (gpu != null && gpu > GPU_WARN_MB)
                        || (avail != null && avail < AVAIL_WARN_MB);
                // warned latches, so each watcher thread calls the callback at most once; it runs
                // on the watcher thread, not the caller's.
                if (bad && !warned) {
                    warned = true;
                    Log.e(TAG, "low-memory warning: " + snapshot());
                    onLowMemory.invoke("Low memory - save your game");
                }
            }
        }, "nebulos-memwatch");
        t.setDaemon(true);
        t.start();
        watcher = t;
    }

    public void stop() {
        Thread w = watcher;
        // The field is cleared even when no watcher is running, and the interrupt ends the loop at
        // its next sleep or check.
        if (w != null) w.interrupt();
        watcher = null;
    }

    public void onTrim(int level, Function1<String, Unit> onLowMemory) {
        // A snapshot is logged at every trim level, not only the critical ones.
        Log.w(TAG, "onTrimMemory(level=" + level + ") " + snapshot());
        // Higher levels such as TRIM_MEMORY_UI_HIDDEN (20) also warn. Unlike the watcher, this
        // warns on every call.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.e(TAG, "memory CRITICAL: the system may kill this game; save state now");
            // The callback runs on the thread that called onTrim.
            onLowMemory.invoke("Low memory - save your game");
        }
    }
}
