package com.sytanex.nebulos.api;

import android.content.Context;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Takes in the libraries the Mac build stages in the app's external files
 * folder and copies them into the private folder the library is loaded from.
 */
public final class StagedGameLibrary {

    public static final StagedGameLibrary INSTANCE = new StagedGameLibrary();

    private StagedGameLibrary() {
    }

    /** A file kept beside the library for this game. */
    @NotNull
    public static File extra(@NotNull Context context, @NotNull String gameId, @NotNull String name) {
        return new File(privateDir(context, gameId), name);
    }

    private static final String TAG = "StagedGameLibrary";

    /** The private copy a game's code is loaded from. */
    @NotNull
    public static File file(@NotNull Context context, @NotNull String gameId, @NotNull String abiLib) {
        return new File(privateDir(context, gameId), "lib" + abiLib + ".so");
    }

    @NotNull
    private static File privateDir(@NotNull Context context, @NotNull String gameId) {
        return new File(context.getFilesDir(), gameId + "/game");
    }

    /**
     * The folder the Mac build stages into. Falls back to the app's own folder
     * when external storage is not available.
     */
    @NotNull
    private File staged(@NotNull Context context, @NotNull String gameId) {
        File external = context.getExternalFilesDir(null);
        File root = external != null ? external : context.getFilesDir();
        return new File(root, "staged/" + gameId);
    }

    /**
     * The error the player is shown when the code is not here or cannot be
     * loaded, or null once it is loaded.
     */
    @Nullable
    public static String load(@NotNull Context context, @NotNull String gameId,
                              @NotNull String abiLib, @NotNull String sharedLibVersion,
                              @NotNull String hackTitle) {
        String missing = check(context, gameId, abiLib, sharedLibVersion, hackTitle);
        if (missing != null) return missing;
        try {
            java.lang.System.load(INSTANCE.file(context, gameId, abiLib).getAbsolutePath());
            return null;
        } catch (Throwable loadError) {
            Log.e(TAG, "load failed", loadError);
            return hackTitle + "'s code could not be loaded (" + loadError.getMessage()
                    + ").\n\nBuild it again with the Nebulos Builder.";
        }
    }

    /**
     * Takes in any staged library, then confirms the code is in place for this
     * engine version without loading it. Null when it is, else the message to show.
     */
    @Nullable
    public static String check(@NotNull Context context, @NotNull String gameId,
                               @NotNull String abiLib, @NotNull String sharedLibVersion,
                               @NotNull String hackTitle) {
        refresh(context, gameId, abiLib, sharedLibVersion);

        StagedGameLibrary self = INSTANCE;
        File next = new File(self.privateDir(context, gameId), "build.txt");
        boolean current;
        if (next.isFile()) {
            // the first line names the engine version the copy was built for
            String builtFor = CollectionsKt.firstOrNull(FilesKt.readLines(next, Charsets.UTF_8));
            current = Intrinsics.areEqual(builtFor != null ? StringsKt.trim(builtFor).toString() : null, sharedLibVersion);
        } else {
            current = false;
        }

        File library = self.file(context, gameId, abiLib);
        if (library.isFile() && current) return null;

        return hackTitle + "'s code is not on this device yet.\n\nIt is built from your own copy of the game, "
                + "so it is not part of the app. Run the Nebulos Builder on your Mac with this "
                + "game ticked: it builds the code and copies it here.";
    }

    /**
     * Copies the library the Mac staged across, when its stated size and engine
     * version match.
     */
    public static void refresh(@NotNull Context context, @NotNull String gameId,
                               @NotNull String abiLib, @NotNull String sharedLibVersion) {
        try {
            StagedGameLibrary self = INSTANCE;
            File stagedDir = self.staged(context, gameId);
            File source = new File(stagedDir, "lib" + abiLib + ".so");
            File build = new File(stagedDir, "build.txt");
            List<String> stated = build.isFile() ? FilesKt.readLines(build, Charsets.UTF_8) : CollectionsKt.emptyList();

            if (!source.isFile() || stated.size() < 2) return;
            Long size = StringsKt.toLongOrNull(StringsKt.trim(stated.get(1)).toString());
            if (size == null || size != source.length()) return;
            if (Intrinsics.areEqual(StringsKt.trim(stated.get(0)).toString(), sharedLibVersion)) {
                File target = self.privateDir(context, gameId);
                FilesKt.deleteRecursively(target);
                target.mkdirs();

                // Copied under a .part name and renamed only once everything is
                // in, so a failed copy never stands as the library
                File holding = new File(target, "lib" + abiLib + ".so" + ".part");
                try (FileInputStream incoming = new FileInputStream(source)) {
                    try (FileOutputStream arriving = new FileOutputStream(holding)) {
                        ByteStreamsKt.copyTo(incoming, arriving, 8192);
                    }
                }

                // Every other staged file, apart from build.txt and the library,
                // is copied beside it
                List<File> extras = new ArrayList<>();
                File[] staged = stagedDir.listFiles();
                if (staged != null) {
                    for (File file : staged) {
                        if (file.isFile()
                                && !Intrinsics.areEqual(file.getName(), "build.txt")
                                && !Intrinsics.areEqual(file.getName(), source.getName())) {
                            extras.add(file);
                        }
                    }
                }
                for (File extra : extras) {
                    try (FileInputStream from = new FileInputStream(Objects.requireNonNull(extra))) {
                        try (FileOutputStream into = new FileOutputStream(new File(target, extra.getName()))) {
                            ByteStreamsKt.copyTo(from, into, 8192);
                        }
                    }
                }

                File finished = self.file(context, gameId, abiLib);
                if (!holding.renameTo(finished)) return;
                finished.setReadOnly();
                FilesKt.writeText(new File(target, "build.txt"), sharedLibVersion + "\n" + finished.length() + "\n", Charsets.UTF_8);
                // the staged copy is no longer needed once taken in
                FilesKt.deleteRecursively(stagedDir);

                Log.i(TAG, gameId + ": took in the library the Mac built (" + finished.length() + " bytes)");
            } else {
                Log.w(TAG, gameId + ": staged library is for engine " + StringsKt.trim(stated.get(0)).toString()
                        + ", this app has " + sharedLibVersion);
            }
        } catch (Throwable stageError) {
            Log.e(TAG, "take-in failed", stageError);
        }
    }
}
