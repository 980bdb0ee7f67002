/*
 * Produces the game's native library, either by importing a prebuilt copy staged in the app's
 * external files folder or by building it on the device. A build runs in three stages inside a
 * build folder: the bundled translator turns the game's program into C++ shards, clang++ compiles
 * them on a thread pool, and ld.lld links the objects. Each stage leaves markers (a "translated"
 * file, finished .o and .pch files, kit.txt) that let a later call resume after a failure, because
 * the build folder is only deleted on success or when its kit id differs. A stamp in game/kit.txt
 * that matches the bundled kit id is what makes ready() true. The cancelled flag and the running
 * process set are shared with Tools, so cancel() can stop a build from another thread.
 */
package com.sytanex.nebulos.core.otherm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.SpreadBuilder;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.ArrayUtils;
import unnamed.CommonUtils;
import unnamed.HashUtil;
import unnamed.PrepareException;

/**
 * Builds Other M's game library on this device, or takes in the one the Mac built.
 */
public final class OthermBuild {

    /**
     * Single shared instance; Tools.run reaches fail() through it.
     */
    public static final OthermBuild INSTANCE = new OthermBuild();

    private OthermBuild() {}

    private static final String TAG = "OthermBuild";

    /**
     * Free-space floor for a build, compared against usable space plus what the build folder
     * already holds.
     */
    private static final long NEEDED_BYTES = 1_600_000_000L;

    /**
     * Volatile because cancel() writes it while the caller's thread, the compile pool and
     * Tools.run read it.
     */
    private static volatile boolean cancelled = false;
    /**
     * Concurrent set of tool processes that are still running; Tools.run adds each one before
     * waiting and removes it afterwards, and cancel() kills whatever is in it.
     */
    private static final java.util.concurrent.ConcurrentHashMap.KeySetView<Process, Boolean> running =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Whether the game library is built for the current kit. */
    public boolean ready(@NonNull Context context) {
        try {
            // True only when the library exists and the stamp's trimmed text equals the bundled
            // kit id.
            return gameLibrary(context).isFile()
                    && CommonUtils.areEqual(StringsKt.trim(FilesKt.readText(builtStamp(context), Charsets.UTF_8)).toString(), kitId(context));
        } catch (Throwable e) {
            // A missing stamp or unreadable asset makes readText throw, which counts as not ready.
            return false;
        }
    }

    public @NonNull File gameLibrary(@NonNull Context context) {
        return new File(root(context), "game/libotherm_main.so");
    }

    /**
     * Builds the game library, reporting progress as it goes. Blocks until done; fails with a
     * PrepareException.
     */
    public void build(@NonNull Context context, @NonNull File project, @NonNull Function2<Float, String, Unit> progress) {
        try {
            // Returns at once if a matching library is already in place.
            if (ready(context)) return;

            progress.invoke(0f, "Taking in the game");
            // A staged import is checked again with ready() so the stamp written by importStaged
            // is confirmed before skipping the build.
            if (importStaged(context) && ready(context)) return;

            // Clears any earlier cancel so this build can run.
            cancelled = false;
            final long started = SystemClock.elapsedRealtime();
            final String kit = kitId(context);
            final File build = new File(root(context), "build");
            progress.invoke(0f, "Building the game: about 12 minutes, keep this open");

            // a build left over from another kit is thrown away
            if (!new File(build, "kit.txt").isFile()
                    || !CommonUtils.areEqual(StringsKt.trim(FilesKt.readText(new File(build, "kit.txt"), Charsets.UTF_8)).toString(), kit)) {
                // Deletes the build folder when its kit.txt is missing or names another kit, so no
                // translator output or objects from a different kit are reused.
                FilesKt.deleteRecursively(build);
            }
            // Removes the old library and stamp, so ready() stays false until this build
            // completes.
            FilesKt.deleteRecursively(new File(root(context), "game"));
            build.mkdirs();

            // Files already in the build folder count toward the requirement because a resumed
            // build reuses them.
            if (build.getUsableSpace() + sizeOf(build) < NEEDED_BYTES)
                fail("Not enough free space on the internal storage: building the game needs about 1.6 GB.");

            if (!new File(build, "kit.txt").isFile()) {
                // The kit is extracted only when kit.txt is absent, and kit.txt is written
                // afterwards, so an interrupted extraction is redone on the next run.
                copyKit(context, build);
                FilesKt.writeText(new File(build, "kit.txt"), kit, Charsets.UTF_8);
            }
            // Tools.run writes its logs here and points TMPDIR at it.
            new File(build, "tmp").mkdirs();

            final var tools = new Tools(context, build);

            // stage 1: translating the game's program
            if (!new File(build, "translated").isFile()) {
                // Stage 1 is skipped entirely once the "translated" marker exists.
                progress.invoke(0.02f, "Building the game: about 12 minutes, keep this open\nTranslating the game's program");
                // Stage 1 reruns from scratch, so partial output from an earlier interrupted run
                // is cleared first.
                FilesKt.deleteRecursively(new File(build, "generated"));
                new File(build, "game").mkdirs();
                FilesKt.copyTo(new File(project, "sys/main.dol"), new File(build, "game/main.dol"), true, 8192);

                // Project arguments shared by the three translator commands below.
                final String[] pjsp = {"--project", "project/recomp.yml"};
                tools.translator("prelink-rel",
                        new File(project, "files/rel/Release/game.rel").getAbsolutePath(),
                        "game/otherm_linked.rel");

                final long translateStart = SystemClock.elapsedRealtime();

                // Ticker thread that reports estimated progress once a second while the blocking
                // translate call runs; the estimate reaches 1 after 110 seconds (for example 55 s
                // gives 0.5) and stays there.
                var progressThread = ThreadsKt.thread(true, false, null, "otherm-translate-progress", -1, () -> {
                    try {
                        while (true) {
                            Thread.sleep(1000);
                            float done = (SystemClock.elapsedRealtime() - translateStart) / 110_000f;
                            if (done > 1) done = 1;
                            progress.invoke(
                                    HashUtil.scaleProgress(done, 0.13f, 0.02f),
                                    "Building the game: about 12 minutes, keep this open\nTranslating the game's program");
                        }
                    } catch (InterruptedException ignored) {
                        return Unit.INSTANCE;
                    }
                });
                try {
                    SpreadBuilder translateArgs = new SpreadBuilder(11);
                    translateArgs.add("translate-recursive");
                    translateArgs.add("0x80006310");
                    translateArgs.addSpread(pjsp);
                    translateArgs.add("--outdir");
                    translateArgs.add("generated/functions");
                    translateArgs.add("--output-metadata");
                    translateArgs.add("generated/base_translation_output.json");
                    translateArgs.add("--production-source-bundle");
                    translateArgs.add("generated/base_translation_sources.bin");
                    translateArgs.add("--no-function-files");
                    translateArgs.add("--prune-stale");
                    tools.translator((String[]) translateArgs.toArray(new String[translateArgs.size()]));
                }
                finally {
                    // Runs even when translation throws, so the ticker stops and is joined before
                    // any later progress call.
                    progressThread.interrupt();
                    progressThread.join();
                }

                progress.invoke(0.15f, "Building the game: about 12 minutes, keep this open\nTranslating the game's program");
                SpreadBuilder dataInitArgs = new SpreadBuilder(2);
                dataInitArgs.add("generate-data-init");
                dataInitArgs.addSpread(pjsp);
                tools.translator((String[]) dataInitArgs.toArray(new String[dataInitArgs.size()]));

                SpreadBuilder shardArgs = new SpreadBuilder(12);
                shardArgs.add("emit-build-shards");
                shardArgs.addSpread(pjsp);
                shardArgs.add("--base-metadata");
                shardArgs.add("generated/base_translation_output.json");
                shardArgs.add("--base-functions-dir");
                shardArgs.add("generated/functions");
                shardArgs.add("--native-source-dir");
                shardArgs.add("runtime/src");
                shardArgs.add("--resumable-functions");
                shardArgs.add("project/resumable_functions.inc");
                shardArgs.add("--out");
                shardArgs.add("generated/build_shards");
                tools.translator((String[]) shardArgs.toArray(new String[shardArgs.size()]));

                // once the shards exist, the translated functions and their source bundle are no longer needed
                FilesKt.deleteRecursively(new File(build, "generated/functions"));
                new File(build, "generated/base_translation_sources.bin").delete();
                // The marker is written only after all translator steps and the cleanup succeed.
                FilesKt.writeText(new File(build, "translated"), "done", Charsets.UTF_8);
            }

            // stage 2: compiling
            final File obj = new File(build, "obj");
            obj.mkdirs();

            // Stage 2 has no marker; finished .pch and .o files are what let it resume.
            progress.invoke(0.18f, "Building the game: about 12 minutes, keep this open\nPreparing the compiler");
            for (String rsp : ArrayUtils.asList("shard", "product")) {
                // One precompiled header is built for each response file, "shard" and "product",
                // and reused by every compile of that kind.
                if (!new File(obj, HashUtil.concat(rsp, ".pch")).isFile()) {
                    final File tmp = new File(obj, HashUtil.concat(rsp, ".pch.part"));
                    tools.llvm("clang++", "@args/%s.rsp".formatted(rsp), "-x", "c++-header", "runtime/include/otherm_pch.h",
                            "-o", "obj/%s".formatted(tmp.getName()));
                    // Written to a .part file and renamed, so a half-written header never passes
                    // the isFile check.
                    if (!tmp.renameTo(new File(obj, "%s.pch".formatted(rsp))))
                        fail("Could not write %s.".formatted(rsp + ".pch"));
                }
            }
            ArrayList<Pair<File, String>> toCompile = new ArrayList<>();
            // Common shards are compiled with the "shard" arguments; registration and dispatch
            // shards plus the two generated tables use "product".
            for (File p : listShards(build, "base_common"))
                toCompile.add(new Pair<>(p, "shard"));

            ArrayList<File> product = new ArrayList<>(listShards(build, "base_registration"));
            product.addAll(listShards(build, "base_dispatch"));
            product.add(new File(build, "generated/data_sections_init.cpp"));
            product.add(new File(build, "generated/guest_symbol_table.cpp"));

            for (File p : product) toCompile.add(new Pair<>(p, "product"));

            // Fails when the translator produced no common or registration shards.
            if (listShards(build, "base_common").isEmpty() || listShards(build, "base_registration").isEmpty())
                fail("The translator wrote no program.");

            long all = 0;
            for (Pair<File, String> i : toCompile) all += i.getFirst().length();
            // Total source bytes, floored at 1 so the progress division below never divides by
            // zero.
            final long allBytes = all < 1 ? 1 : all;

            final AtomicLong done = new AtomicLong();
            final AtomicReference<Throwable> failed = new AtomicReference<>();
            // Pool size from jobs(), which scales with free memory and processor count.
            int jobs = jobs(context);
            Log.i(TAG, "compiling " + toCompile.size() + " files, " + jobs + " at a time");

            var pool = Executors.newFixedThreadPool(jobs);

            // largest files first
            for (final var i : CollectionsKt.sortedWith(toCompile, (a, b) -> Long.compare(b.getFirst().length(), a.getFirst().length()))) {
                final File cpp = i.getFirst();
                final String which = i.getSecond();
                pool.execute(() -> {
                    // Queued jobs return immediately once any job has failed or the build is
                    // cancelled.
                    if (failed.get() != null || cancelled) return;
                    try {
                        final File o = new File(obj, FilesKt.getNameWithoutExtension(cpp) + ".o");
                        // An object that already exists from an earlier run is not compiled again,
                        // but its bytes still count toward progress.
                        if (!o.isFile()) {
                            final File tmp = new File(obj, o.getName() + ".part");
                            tools.llvm("clang++", "@args/%s.rsp".formatted(which), "-Xclang", "-include-pch", "-Xclang", "obj/%s.pch".formatted(which), "-c", FilesKt.relativeTo(cpp, build).getPath(), "-o", "obj/%s".formatted(tmp.getName()));
                            if (!tmp.renameTo(o)) fail("Could not write " + o.getName() + ".");
                        }
                        // Progress runs from 0.2 to 0.95 by compiled bytes; for example, half of
                        // 200 MB done gives 0.2 + 0.75 × 0.5 = 0.575.
                        progress.invoke(0.2f + 0.75f * done.addAndGet(cpp.length()) / allBytes,"Building the game: about 12 minutes, keep this open\nCompiling");
                    } catch (Throwable t) {
                        // Keeps only the first failure: the loop exits when this thread stores its
                        // throwable or finds one already stored.
                        while (!failed.compareAndSet(null, t) && failed.get() == null) {}
                    }
                });
            }
            pool.shutdown();
            // Waits until every queued job has run or returned early.
            while (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)){}

            Throwable error = failed.get();
            // The first compile failure is rethrown before the cancel check, so its message is
            // reported.
            if (error != null) throw error;
            if (cancelled) fail("The build was stopped.");

            // The assembly file has no existence check, so it is assembled again on every run that
            // reaches this point.
            tools.llvm("clang", "--target=aarch64-none-linux-android30", "-fPIC", "-c", "generated/data_sections_init_blobs.S", "-o", "obj/%s".formatted(new File(obj, "data_sections_init_blobs.o").getName()));

            // stage 3: linking
            progress.invoke(0.96f, "Building the game: about 12 minutes, keep this open\nPutting the game together");

            List<String> objs = new ArrayList<>();
            File[] objFiles = obj.listFiles(it -> it.getName().endsWith(".o"));
            // listFiles returns null when the folder cannot be read; treated as no objects.
            if (objFiles == null) objFiles = new File[0];
            for (File o : objFiles) objs.add("obj/" + o.getName());
            // everything but the shards first, then by name
            objs = CollectionsKt.sortedWith(objs, (a, b) -> {
                boolean sa = a.startsWith("obj/shard_"), sb = b.startsWith("obj/shard_");
                return sa == sb ? a.compareTo(b) : Boolean.compare(sa, sb);
            });

            final File gameDir = new File(root(context), "game");
            gameDir.mkdirs();

            final var linked = new File(build, "libotherm_main.so");
            SpreadBuilder linkArgs = new SpreadBuilder(5);
            linkArgs.add("@args/link-head.rsp");
            linkArgs.addSpread(objs.toArray(new String[0]));
            linkArgs.add("@args/link-tail.rsp");
            linkArgs.add("-o");
            linkArgs.add(linked.getName());
            // Response files wrap the object list; the output is written inside the build folder,
            // then moved.
            tools.llvm("ld.lld", (String[]) linkArgs.toArray(new String[linkArgs.size()]));
            final var gameLibraryFile = gameLibrary(context);
            // The moved library is made read-only.
            if (linked.renameTo(gameLibraryFile)) gameLibraryFile.setReadOnly();
            else fail("The finished game could not be moved into place.");

            // The stamp is written only after the library is in place, so ready() becomes true
            // only when both exist.
            FilesKt.writeText(new File(gameDir, "kit.txt"), kit, Charsets.UTF_8);
            // Deleting the build folder on success is the only cleanup; after a failure it stays
            // for the next attempt to resume.
            FilesKt.deleteRecursively(build);

            progress.invoke(1.0f, "Building the game: about 12 minutes, keep this open");
            Log.i(TAG, "built " + gameLibraryFile.length()
                    + " bytes in " + ((SystemClock.elapsedRealtime() - started) / 1000) + "s");
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException and PrepareException leave build()
            // without declaring them.
            throw sneakyThrow(t);
        }
    }

    /** Stops the build and kills the tools that are running. */
    public void cancel() {
        // Running tools are killed; Tools.run sees the flag after waitFor and fails, and queued
        // compile jobs skip themselves.
        cancelled = true;
        for (Process p : running) p.destroyForcibly();
    }

    /** Turn what the Mac built into the game. */
    private boolean importStaged(@NonNull Context context) {
        try {
            // Staged kit.txt must have at least two lines: the kit id first, then the library's
            // size in bytes.
            final File staged = new File(context.getExternalFilesDir(null), "staged/otherm");
            final File lib = new File(staged, "libotherm_main.so");
            final File meta = new File(staged, "kit.txt");
            final var meta2 = meta.isFile() ? meta : null;
            final List<String> ids = meta2 == null ? List.<String>of() : FilesKt.readLines(meta2, Charsets.UTF_8);

            if (!lib.isFile() || ids.size() < 2
                    || !CommonUtils.areEqual(StringsKt.trim(ids.get(0)).toString(), kitId(context))) return false;

            final Long size = StringsKt.toLongOrNull(StringsKt.trim(ids.get(1)).toString());
            // A size that does not parse or does not equal the staged file's length, for example
            // from a partial copy, rejects the import.
            if (size == null || size != lib.length()) return false;

            final var root = new File(root(context), "game");
            FilesKt.deleteRecursively(root);
            root.mkdirs();

            // Copy next to the target first, then rename it into place.
            final var tmp = new File(root, "libotherm_main.so.part");
            // Copies to a .part file first so a failed copy never leaves a library under the final
            // name.
            try (var in = new FileInputStream(lib); var out = new FileOutputStream(tmp)) { CommonUtils.copyTo(in, out, 8192); }
            final var game = gameLibrary(context);
            if (!tmp.renameTo(game)) return false;
            game.setReadOnly();
            // The stamp is written after the rename, matching the order build() uses.
            FilesKt.writeText(builtStamp(context), kitId(context), Charsets.UTF_8);
            // A leftover partial build and the staged copy are removed once the import succeeds.
            FilesKt.deleteRecursively(new File(root(context), "build"));
            FilesKt.deleteRecursively(staged);
            Log.i(TAG, "took in the library the Mac built (" + game.length() + " bytes)");
            return true;
        } catch (Throwable e) {
            // Any failure returns false, so build() falls back to compiling.
            return false;
        }
    }

    private @NonNull List<File> listShards(@NonNull File build, @NonNull String dir) {
        // Returns the .cpp files of one shard folder, or an empty list when the folder is missing;
        // order is whatever listFiles gives.
        var files = new File(build, "generated/build_shards/" + dir).listFiles((parent, name) -> name.endsWith(".cpp"));
        return ArraysKt.toList(files == null ? new File[0] : files);
    }

    /** How many compile jobs to run at once, by free memory and processor count. */
    private int jobs(@NonNull Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        var am = context.getSystemService(ActivityManager.class);
        am.getMemoryInfo(mi);

        // Reserves 1.5 GB and allows one job per 750 MB beyond it, between 1 and the processor
        // count capped at 6; for example, 4.5 GB free on 8 cores gives 3 GB / 750 MB = 4 jobs, and
        // under 1.5 GB free gives 1.
        return RangesKt.coerceIn((int) ((mi.availMem - (1_500_000_000L)) / (700_000_000L + 50_000_000L)), 1, RangesKt.coerceIn(Runtime.getRuntime().availableProcessors(), 1, 6));
    }

    private void copyKit(@NonNull Context context, @NonNull File build) throws IOException, PrepareException {
        InputStream asset = context.getAssets().open("otherm_kit.zip");
        try (var zip = new java.util.zip.ZipInputStream(
                asset instanceof BufferedInputStream ? asset : new BufferedInputStream(asset, 8192))) {
            java.util.zip.ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                File to = new File(build, e.getName());
                // Rejects any entry whose canonical path falls outside the build folder, so names
                // with ".." cannot write elsewhere.
                if (!to.getCanonicalPath().startsWith(build.getCanonicalPath() + File.separator))
                    fail("The app's build files are damaged.");
                File p = to.getParentFile(); if (p != null) p.mkdirs();
                try (var out = new FileOutputStream(to)) {CommonUtils.copyTo(zip, out, 8192);}
            }
        }
    }

    /**
     * The kit id is the trimmed text of the bundled asset; builds, imports and stamps are all
     * compared against it.
     */
    private @NonNull String kitId(@NonNull Context context) throws IOException {
        String t;
        try (var r = new BufferedReader(new InputStreamReader(context.getAssets().open("otherm_kit.txt"), StandardCharsets.UTF_8), 8192)) {
            t = StringsKt.trim(TextStreamsKt.readText(r)).toString();
        }
        return t;
    }

    private @NonNull File root(@NonNull Context context) { return new File(context.getFilesDir(), "otherm"); }

    private @NonNull File builtStamp(@NonNull Context context) { return new File(root(context), "game/kit.txt"); }

    /**
     * Sums the sizes of regular files anywhere under the folder.
     */
    private long sizeOf(@NonNull File dir) {
        long size = 0;
        for (Iterator<File> it = FilesKt.walk(dir, FileWalkDirection.TOP_DOWN).iterator(); it.hasNext(); ) {
            File f = it.next();
            if (f.isFile()) size += f.length();
        }
        return size;
    }

    private void fail(@NonNull String message) throws PrepareException {
        // Always throws, with a fixed title and the given message.
        throw new PrepareException("Metroid: Other M", message);
    }

    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Runs the bundled LLVM tools and the translator inside the build folder. */
    public static final class Tools {

        /**
         * Native library folder where the tool executables are packaged.
         */
        private final @NonNull String dir;
        /**
         * Build folder; tools run with it as the working directory, so relative paths in their
         * arguments resolve there.
         */
        private final @NonNull File work;

        public Tools(@NonNull Context context, @NonNull File build) {
            this.dir = context.getApplicationInfo().nativeLibraryDir;
            this.work = build;
        }

        /** Runs one of the LLVM tools; its output goes to a log file. */
        public void llvm(String tool, String... args) throws IOException, InterruptedException, PrepareException {
            String last = args.length == 0 ? null : args[args.length - 1];
            // The log is named after the last argument's final path part, for example
            // "obj/x.o.part" gives "x.o.part"; with no arguments the tool name is used.
            String name = last != null ? StringsKt.substringAfterLast(last, '/', last) : tool;
            SpreadBuilder toolArgs = new SpreadBuilder(3);
            // The LLVM executable takes the tool name as its first argument.
            toolArgs.add(dir + "/libotm_llvm.so");
            toolArgs.add(tool);
            toolArgs.addSpread(args);
            run(name, ArraysKt.asList((String[]) toolArgs.toArray(new String[toolArgs.size()])));
        }

        public void translator(@NonNull String... args) throws IOException, InterruptedException, PrepareException {
            SpreadBuilder toolArgs = new SpreadBuilder(2);
            toolArgs.add(dir + "/libotm_translator.so");
            toolArgs.addSpread(args);
            // Requires at least one argument; the log is named "translator-" plus the subcommand.
            run("translator-" + args[0], ArraysKt.asList((String[]) toolArgs.toArray(new String[toolArgs.size()])));
        }

        private void run(@NonNull String what, @NonNull List<String> args) throws IOException, InterruptedException, PrepareException {
            // Refuses to start a new tool after a cancel.
            if (cancelled) INSTANCE.fail("The build was stopped.");

            // Any character outside letters, digits, dot, underscore and hyphen becomes "_" in the
            // log name.
            final File log = new File(this.work, "tmp/" + Pattern.compile("[^A-Za-z0-9._-]").matcher(what).replaceAll("_") + ".log");
            // Standard error is merged into the log, so the tail shown on failure holds both
            // streams.
            var pb = new ProcessBuilder(args).directory(this.work).redirectErrorStream(true).redirectOutput(log);
            pb.environment().put("TMPDIR", new File(this.work, "tmp").getAbsolutePath());
            pb.environment().put("HOME", this.work.getAbsolutePath());
            Process p = pb.start();
            // Registered before waiting so cancel() can kill it; removed in finally even if
            // waitFor is interrupted.
            running.add(p);

            final int code;
            try {code = p.waitFor();}
            finally {running.remove(p);}
            // A cancel wins over the exit code, since a killed tool exits non-zero.
            if (cancelled) INSTANCE.fail("The build was stopped.");
            else if (code != 0) {
                String tail;
                try {
                    // Only the last 12 log lines are kept, and the message shows at most their
                    // last 600 characters.
                    tail = String.join("\n", CollectionsKt.takeLast(FilesKt.readLines(log, Charsets.UTF_8), 12));
                } catch (Throwable e) {
                    tail = "";
                }
                Log.e(TAG, "%s failed (%d):\n%s".formatted(String.join(" ", args), code, tail));
                // 137: killed by the system
                INSTANCE.fail("Building the game failed (%s, code %d).\n%s".formatted(what, code, code == 137 ? "The system stopped it, probably for lack of memory. Close other apps and start the game again." : StringsKt.takeLast(tail, 600)));
            }
            else log.delete();
        }
    }
}
