/*
 * Builds the on-device layout for the PrimeHack core, which pairs a per-app user dir with a core
 * dir obtained from SaveRoot. It registers four save migrations with SaveMigration. The NAND
 * provider returns the user dir's Wii folder after pruning skeleton files. The other three
 * providers move matching files out of the user dir into hidden staging dirs and return the
 * staging dir, or null when nothing was staged. The public static wrappers give the private
 * helpers names that can be passed as method references. applyIni creates the core folders and
 * merges the managed paths into Config/Dolphin.ini under the given setup dir.
 */
package com.sytanex.nebulos.core.primehack;

import android.content.Context;
import android.system.Os;

import com.sytanex.nebulos.api.save.SaveMigration;
import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.FileNameMatch;
import unnamed.PathJoiner;
import unnamed.StringConcat;

/**
 * Where PrimeHack's files live: a Dolphin-style user dir under the app's
 * external (or internal) files dir, plus the save migrations that move
 * memory cards, GCI folders, the NAND and the SD image into the core dir.
 */
public final class PrimeHackSaveData {
    public static final String CORE_ID = "primehack";
    public static final PrimeHackSaveData INSTANCE = new PrimeHackSaveData();
    /**
     * Matched against the upper-cased folder name, so "usa" or "Jap" pass the filter as well; both
     * JAP and JPN are accepted.
     */
    private static final List<String> REGIONS = CollectionsKt.listOf(new String[]{"USA", "EUR", "JAP", "JPN"});

    private PrimeHackSaveData() {}

    public static File cardDir(Context context) {
        return registerMigrations$lambda$1(context);
    }

    public static boolean isRegionFolder(File file) {
        return stageGciFolders$lambda$0(file);
    }

    public static String sdImageName(File file) {
        return registerMigrations$lambda$3$0(file);
    }

    public static String cardFileName(File file) {
        return registerMigrations$lambda$1$0(file);
    }

    public static File sdDir(Context context) {
        return registerMigrations$lambda$3(context);
    }

    public static File nandDir(Context context) {
        return registerMigrations$lambda$0(context);
    }

    public static File gciDir(Context context) {
        return registerMigrations$lambda$2(context);
    }

    private static final String iniPaths$p(File coreDir, String... parts) {
        // Joins the parts with PathJoiner and resolves the result under coreDir, returning it as a
        // path string for an ini value.
        return new File(coreDir, PathJoiner.join(62, parts)).getPath();
    }

    /** Dolphin's NAND root, with build-generated skeleton files dropped. */
    private static final File registerMigrations$lambda$0(Context context) {
        PrimeHackSaveData data;
        // The NAND is migrated in place from the user dir rather than staged, so only the skeleton
        // pruning happens before it is returned.
        File dir = new File((data = INSTANCE).userDir(context), "Wii");
        // Compares against the core dir's Wii folder, so a generated file is deleted only when the
        // destination already has its own copy.
        data.dropDefaultSkeleton$core_primehack(dir, new File(SaveRoot.coreDir(context, "primehack"), "Wii"));
        return dir;
    }

    /** Stages memory-card files from GC/ for migration. */
    private static final File registerMigrations$lambda$1(Context context) {
        PrimeHackSaveData data = INSTANCE;
        File userDir = data.userDir(context);
        File gcDir = new File(userDir, "GC");
        // The staging dir sits inside the same user dir it is filled from, which keeps each rename
        // on one filesystem.
        File stageRoot = data.userDir(context);
        // Returns null when no card file was moved and the staging dir is empty.
        return data.stage$core_primehack(gcDir, new File(stageRoot, ".nebulos-migrate-cards"), PrimeHackSaveData::cardFileName);
    }

    private static final String registerMigrations$lambda$1$0(File file) {
        // Keeps the original name; returning null tells stage to leave the entry where it is.
        if (INSTANCE.isCardFile$core_primehack(file)) {
            return file.getName();
        }
        return null;
    }

    /** Stages the GCI region folders from GC/ for migration. */
    private static final File registerMigrations$lambda$2(Context context) {
        PrimeHackSaveData data = INSTANCE;
        File userDir = data.userDir(context);
        File gcDir = new File(userDir, "GC");
        File stageRoot = data.userDir(context);
        // GCI folders need per-region renaming, so they go through stageGciFolders instead of
        // stage.
        return data.stageGciFolders$core_primehack(gcDir, new File(stageRoot, ".nebulos-migrate-gci"));
    }

    /** Stages the Wii SD card image from Load/ for migration. */
    private static final File registerMigrations$lambda$3(Context context) {
        PrimeHackSaveData data = INSTANCE;
        File userDir = data.userDir(context);
        File loadDir = new File(userDir, "Load");
        File stageRoot = data.userDir(context);
        return data.stage$core_primehack(loadDir, new File(stageRoot, ".nebulos-migrate-sd"), PrimeHackSaveData::sdImageName);
    }

    private static final String registerMigrations$lambda$3$0(File file) {
        // The name must be exactly "WiiSD.raw", compared case-sensitively, and must be a regular
        // file.
        if (file.isFile() && Intrinsics.areEqual(file.getName(), "WiiSD.raw")) {
            return file.getName();
        }
        return null;
    }

    private static final boolean stageGciFolders$lambda$0(File file) {
        // Plain files named like a region, such as a file called USA, are rejected here.
        if (file.isDirectory()) {
            List<String> regions = REGIONS;
            String upper = file.getName().toUpperCase(Locale.ROOT);
            if (regions.contains(upper)) {
                return true;
            }
        }
        return false;
    }

    private final File userDir(Context context) {
        File externalFilesDir;
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // external storage is unavailable; the result is then files/primehack.
        return new File((externalFilesDir = context.getExternalFilesDir(null)) == null ? context.getFilesDir()
                : externalFilesDir, "primehack");
    }

    /** Ensures the core dirs exist, writes the managed Dolphin.ini paths and names the NAND root. */
    public final void applyIni(Context context, File setup) {
        File coreDir = SaveRoot.coreDir(context, "primehack");
        // mkdirs results are ignored; later steps still run if a folder could not be created.
        for (String d : CollectionsKt.listOf(new String[]{"GC", "Wii", "SD"})) {
            new File(coreDir, d).mkdirs();
        }
        File configDir = new File(setup, "Config");
        configDir.mkdirs();
        for (Map.Entry<String, Map<String, String>> entry : iniPaths(coreDir).entrySet()) {
            String section = entry.getKey();
            Map<String, String> entries = entry.getValue();
            // Each section is merged into the same Dolphin.ini by a separate call, so Core is
            // written before General.
            PrimeHackProfiles.INSTANCE.mergeSection(new File(configDir, "Dolphin.ini"), section, entries);
        }
        try {
            // The third argument asks setenv to overwrite an existing value; any failure is
            // swallowed so the ini changes still stand.
            Os.setenv("NEBULOS_NAND_ROOT", new File(coreDir, "Wii").getPath(), true);
        } catch (Throwable t) {}
    }

    /** Deletes build-generated NAND files that also exist in the skeleton dir. */
    public final void dropDefaultSkeleton$core_primehack(File nand, File skeleton) {
        for (String rel : CollectionsKt.listOf(new String[]{"fst.bin", "shared2/sys/SYSCONF"})) {
            File f = new File(nand, rel);
            // Both paths must be regular files; a missing skeleton copy leaves the NAND file in
            // place.
            if (f.isFile() && new File(skeleton, rel).isFile()) {
                f.delete();
            }
        }
    }

    /** The Dolphin.ini paths we manage, keyed by section. */
    public final Map<String, Map<String, String>> iniPaths(File coreDir) {
        Pair[] sections = new Pair[2];
        Pair[] core = new Pair[4];
        core[0] = new Pair<>("MemcardAPath", iniPaths$p(coreDir, "GC", "MemoryCardA.raw"));
        core[1] = new Pair<>("MemcardBPath", iniPaths$p(coreDir, "GC", "MemoryCardB.raw"));
        core[2] = new Pair<>("GCIFolderAPath", iniPaths$p(coreDir, "GC", "Card A"));
        core[3] = new Pair<>("GCIFolderBPath", iniPaths$p(coreDir, "GC", "Card B"));
        // Produces {Core: 4 keys, General: 2 keys}; the Core values point at GC/MemoryCardA.raw,
        // GC/MemoryCardB.raw, GC/Card A and GC/Card B under coreDir.
        sections[0] = new Pair<>("Core", MapsKt.mapOf(core));
        Pair[] general = new Pair[2];
        general[0] = new Pair<>("NANDRootPath", iniPaths$p(coreDir, "Wii"));
        general[1] = new Pair<>("WiiSDCardPath", iniPaths$p(coreDir, "SD", "WiiSD.raw"));
        sections[1] = new Pair<>("General", MapsKt.mapOf(general));
        return MapsKt.mapOf(sections);
    }

    /** MemoryCard*.raw or a .gci file. */
    public final boolean isCardFile$core_primehack(File f) {
        if (f.isFile()) {
            String name = f.getName();
            // The && binds tighter than the ||, so any file ending in .gci passes regardless of
            // prefix, while a .raw file also needs the MemoryCard prefix, which Kotlin's
            // startsWith checks ignoring case here.
            if (StringsKt.startsWith(name, "MemoryCard", true) && FileNameMatch.endsWith(f, ".raw", true)
                    || FileNameMatch.endsWith(f, ".gci", true)) {
                return true;
            }
        }
        return false;
    }

    public final void registerMigrations() {
        SaveMigration.register(CORE_ID, "Wii NAND", "Wii", PrimeHackSaveData::nandDir);
        // The card and GCI migrations both target GC but stage into separate dirs, so each can be
        // applied independently.
        SaveMigration.register(CORE_ID, "GC memory cards", "GC", PrimeHackSaveData::cardDir);
        SaveMigration.register(CORE_ID, "GC GCI folders", "GC", PrimeHackSaveData::gciDir);
        SaveMigration.register(CORE_ID, "Wii SD card image", "SD", PrimeHackSaveData::sdDir);
    }

    /**
     * Moves each entry of {@code src} for which {@code name} returns a name into
     * {@code dest} under that name, never overwriting. Returns {@code dest} if it
     * ends up a non-empty directory, else null.
     */
    public final File stage$core_primehack(File src, File dest, Function1<File, String> name) {
        File[] files = src.listFiles();
        // A missing or unreadable src gives a null listing, which is treated as nothing to move.
        if (files == null) {
            files = new File[0];
        }
        int length = files.length;
        for (int i = 0; i < length; i++) {
            File f = files[i];
            String target = name.invoke(f);
            if (target != null) {
                File to = new File(dest, target);
                File parentFile = to.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // When the target already exists the source is left where it is, and the return
                // value of renameTo is not checked, so a failed move is silent.
                if (!to.exists()) {
                    f.renameTo(to);
                }
            }
        }
        if (dest.isDirectory()) {
            String[] names = dest.list();
            // Any entry counts here, including ones left from an earlier run, so dest can be
            // returned even when this call moved nothing.
            if ((names == null ? new String[0] : names).length != 0) {
                return dest;
            }
        }
        return null;
    }

    /**
     * Moves each region folder's Card A / Card B from {@code src} into
     * {@code dest} as "Card A/REGION" and "Card B/REGION" (JAP becomes JPN).
     * Returns {@code dest} if it then holds any file, else null.
     */
    public final File stageGciFolders$core_primehack(File src, File dest) {
        File[] folders = src.listFiles(PrimeHackSaveData::isRegionFolder);
        if (folders == null) {
            folders = new File[0];
        }
        int length = folders.length;
        for (int i = 0; i < length; i++) {
            File folder = folders[i];
            String region;
            if (Intrinsics.areEqual(folder.getName(), "JAP")) {
                region = "JPN";
            } else {
                // Example: a folder "usa" becomes region "USA", so its Card A dir moves to
                // dest/Card A/USA.
                region = folder.getName().toUpperCase(Locale.ROOT);
            }
            for (String card : CollectionsKt.listOf(new String[]{"Card A", "Card B"})) {
                File cardDir = new File(folder, card);
                if (cardDir.isDirectory()) {
                    // The "/" makes a nested path, so parentFile is dest/Card A, which is created
                    // before the rename.
                    File to = new File(dest, StringConcat.concat(card, "/", region));
                    File parentFile = to.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    if (!to.exists()) {
                        cardDir.renameTo(to);
                    }
                }
            }
        }
        if (dest.isDirectory()) {
            // Walks recursively, so a tree holding only empty dirs yields null.
            Iterator<File> it = FilesKt.walk(dest, FileWalkDirection.TOP_DOWN).iterator();
            while (it.hasNext()) {
                if (it.next().isFile()) {
                    return dest;
                }
            }
        }
        return null;
    }
}
