/*
 * Prepares a game on first launch in two blocking stages driven by the Native bridge. ensureGame
 * unpacks the .wua archive into a scratch directory and renames it to the game directory whenever
 * Native.checkGame reports a problem. It then compiles into the code directory whenever
 * Native.needsCompile says so, checking free space before each stage. runJob runs a stage on the
 * calling thread while a daemon thread polls the native progress counters every half second and
 * forwards the fraction and message to Progress. Errors come back as strings, with null meaning
 * ready, and needsWork asks the same two questions without doing any work.
 */
package com.sytanex.nebulos.core.wwhd;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import org.wwhdrecomp.app.Native;

import unnamed.AndroidUtils;
import unnamed.CommonUtils;
import unnamed.Failure;

public final class WwhdPrepare {
    /**
     * 400 MiB (400 * 1024 * 1024) needed for the compiled code; ensureGame checks free space
     * against it.
     */
    private static final long CODE_SPACE = 419430400L;
    /**
     * 3 GiB (3 * 1024^3) needed for the extracted game; ensureGame checks free space against
     * it.
     */
    private static final long GAME_SPACE = 3221225472L;
    public static final WwhdPrepare INSTANCE;

    private WwhdPrepare() {
    }

    /**
     * Static bridges used as method references and lambdas by ensureGame and runJob; each one
     * forwards to a private step.
     */
    public static Pair unpackProgress() {
        return unpackProgressStep();
    }

    public static String unpackArchive(File unpackDir, File wua, File gameDir) {
        return unpackArchiveStep(unpackDir, wua, gameDir);
    }

    public static String compileGame(File gameDir, File codeDir) {
        return compileGameStep(gameDir, codeDir);
    }

    public static Pair compileProgress() {
        return compileProgressStep();
    }

    private final void deleteTree(File root) {
        if (root.exists()) {
            FilesKt.deleteRecursively(root);
        }
    }

    public static void pollProgress(AtomicBoolean keep, Function0 nativeProgress, Progress onProgress) {
        pollProgressStep(keep, nativeProgress, onProgress);
    }

    private static final Pair unpackProgressStep() {
        long[] progress = Native.extractProgress();
        long total;
        // Native.extractProgress yields done and total counts. A missing or zero total gives a NaN
        // fraction and no percentage in the message, while 750 of 1000, for example, gives 0.75,
        // shown as 75 percent.
        if (1 < progress.length) {
            total = progress[1];
        } else {
            total = 0L;
        }
        float value;
        if (total > 0L) {
            value = RangesKt.coerceIn((float)((double)progress[0] / total), 0.0F, 1.0F);
        } else {
            value = Float.NaN;
        }
        Float f = value;
        return new Pair<>(f, CommonUtils.concat3ToString("Unpacking Wind Waker HD",
                Float.isNaN(value) ? "" : AndroidUtils.concatWithInt((int)(value * 100.0F), "  ", "%"),
                "  (first launch only)"));
    }

    private static final String unpackArchiveStep(File unpackDir, File wua, File gameDir) {
        try {
            WwhdPrepare wwhdPrepare = INSTANCE;
            wwhdPrepare.deleteTree(unpackDir);
            // detachFd releases the descriptor from this ParcelFileDescriptor so it is not closed
            // here; the native side receives the raw descriptor number.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(wua, ParcelFileDescriptor.MODE_READ_ONLY);
            int n = parcelFileDescriptor.detachFd();
            String string4 = Native.extractArchive(n, unpackDir.getAbsolutePath());
            // A non-null string is an error message; the partial scratch tree is removed so it is
            // never renamed into place.
            if (string4 != null) {
                wwhdPrepare.deleteTree(unpackDir);
                return string4;
            }
            // The old game directory is removed only after a successful unpack, and renameTo needs
            // the target gone; on success the null error is returned.
            wwhdPrepare.deleteTree(gameDir);
            if (!unpackDir.renameTo(gameDir)) {
                return "Couldn't move the unpacked game files into place.";
            }
            return string4;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final Pair compileProgressStep() {
        long[] n = Native.compileProgress();
        long l2 = n.length > 0 ? n[0] : 0L;
        long l3 = n.length > 1 ? n[1] : 0L;
        // For example, 3 of 12 parts gives 0.25 and "part 3 of 12", while a zero total gives NaN
        // and no part text.
        Float f = l3 > 0L ? RangesKt.coerceIn((float)((double)l2 / l3), 0.0F, 1.0F) : Float.NaN;
        String string2 = "Preparing the game for this device";
        String string3 = l3 > 0L ? "  part " + l2 + " of " + l3 : "";
        String string4 = "  (first launch only, a few minutes)";
        return new Pair<>(f, CommonUtils.concat3ToString(string2, string3, string4));
    }

    private static final String compileGameStep(File gameDir, File codeDir) {
        return Native.compileGame(gameDir.getPath(), codeDir.getPath());
    }

    /** Free bytes under dir; when it can't be read, the space counts as enough. */
    private final long freeBytes(File dir) {
        Object object;
        try {
            // The directory is created first so that StatFs has an existing path to query.
            dir.mkdirs();
            object = new StatFs(dir.getPath()).getAvailableBytes();
        }
        catch (Throwable throwable) {
            object = new Failure(throwable);
        }
        Long fallback = Long.MAX_VALUE;
        return ((Number)(object instanceof Failure ? fallback : object)).longValue();
    }

    /** Runs task while a daemon thread reports readNative's progress every half second. */
    private final String runJob(Progress onProgress, Function0 readNative, Function0 task) {
        AtomicBoolean keep = new AtomicBoolean(true);
        Thread thread = new Thread(() -> pollProgress(keep, readNative, onProgress), "wwhd-progress");
        thread.setDaemon(true);
        thread.start();
        try {
            return (String) task.invoke();
        } finally {
            // Clearing the flag and interrupting the sleep stop the poller promptly whether the
            // task returned or threw; because the thread is a daemon, it cannot hold up JVM exit.
            keep.set(false);
            thread.interrupt();
        }
    }

    private static final void pollProgressStep(AtomicBoolean keep, Function0 nativeProgress, Progress onProgress) {
        while (keep.get()) {
            block11 : {
                Object object;
                try {
                    object = (Pair)nativeProgress.invoke();
                }
                catch (Throwable throwable) {
                    object = new Failure(throwable);
                }
                // A failed progress read is skipped for this tick instead of ending the polling.
                object = object instanceof Failure ? null : object;
                if (object != null) {
                    Number f = (Number)((Pair)object).component1();
                    String string2 = (String)((Pair)object).component2();
                    onProgress.update(f.floatValue(), string2);
                }
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException interruptedException) {
                    // An interrupt from runJob ends polling at once through the return below.
                    break block11;
                }
                continue;
            }
            return;
        }
    }

    /** Unpacks and compiles the game when needed; returns an error message, or null when it is ready. */
    public final String ensureGame(Context context, String romPath, Progress onProgress) {
        WwhdSaveData wwhdSaveData = WwhdSaveData.INSTANCE;
        File gameDir = wwhdSaveData.gameDir(context);
        File codeDir = wwhdSaveData.codeDir(context);
        // A non-null result means the extracted game is missing or unusable, so it must be
        // unpacked from the ROM.
        if (Native.checkGame(gameDir.getPath()) != null) {
            File romFile = new File(romPath);
            if (!romFile.isFile() || !romFile.canRead()) {
                return "Nebulos can't read the game file:\n" + romPath;
            }
            if (this.freeBytes(wwhdSaveData.baseDir(context)) < GAME_SPACE) {
                return "Not enough free storage. Wind Waker HD needs about 3 GB for its extracted files.";
            }
            // Unpacking goes to a scratch directory so that gameDir only changes once the whole
            // archive has been extracted.
            File extractFile = new File(wwhdSaveData.baseDir(context), "game-extracting");
            String string3 = this.runJob(onProgress, WwhdPrepare::unpackProgress, () -> unpackArchive(extractFile, romFile, gameDir));
            if (string3 != null) {
                return "Couldn't unpack the game: " + string3;
            }
            // The fresh tree is checked again, and if it still fails, that check's message is
            // returned unchanged.
            String string2 = Native.checkGame(gameDir.getPath());
            if (string2 != null) {
                return string2;
            }
        }
        if (Native.needsCompile(gameDir.getPath(), codeDir.getPath())) {
            // Free space is measured at codeDir's parent, or at codeDir itself when it has no
            // parent.
            File file = codeDir.getParentFile();
            if (file == null) {
                file = codeDir;
            }
            if (this.freeBytes(file) < CODE_SPACE) {
                return "Not enough free storage to prepare the game's code.";
            }
            String string6 = this.runJob(onProgress, WwhdPrepare::compileProgress, () -> compileGame(gameDir, codeDir));
            if (string6 != null) {
                return "Couldn't prepare the game's code: " + string6;
            }
        }
        return null;
    }

    /**
     * Unlike ensureGame, this does not check the ROM file or free space; it only reports whether
     * either stage would run.
     */
    public final boolean needsWork(Context context) {
        WwhdSaveData wwhdSaveData = WwhdSaveData.INSTANCE;
        File gameDir = wwhdSaveData.gameDir(context);
        return Native.checkGame(gameDir.getPath()) != null || Native.needsCompile(gameDir.getPath(), wwhdSaveData.codeDir(context).getPath());
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        INSTANCE = new WwhdPrepare();
    }

    /**
     * Receives a fraction from 0 to 1, or NaN when the native total is unknown, plus a status
     * message; it is called from the polling thread.
     */
    public static interface Progress {
        public void update(float progress, String message);
    }
}
