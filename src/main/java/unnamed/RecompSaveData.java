package unnamed;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import com.sytanex.nebulos.api.save.SaveRoot;
import com.sytanex.recompsdl.SDLActivity;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * The app's save-folder links and overlay reset, moved unchanged out of the merged MultiPolicy (log tag
 * "RecompSaveData"); the merged file's walk and filter helpers are the Kotlin library calls they
 * stand for.
 */
public final class RecompSaveData {
    private RecompSaveData() {}

    // Turns show_fps off in the core configs once; the marker file records that this already ran.
    public static final void resetOverlayFlags(SDLActivity activity, File cores) {
        try {
            File marker = new File(cores, ".overlay-reset");
            if (marker.exists()) {
                return;
            }
            // Files accepted by the FilePredicate are searched, at most three levels below each
            // child of cores.
            File[] children = cores.listFiles();
            for (File dir : children == null ? new File[0] : children) {
                Sequence<File> configs = SequencesKt.filter(FilesKt.walkTopDown(dir).maxDepth(3), f -> f.isFile() && f.getName().endsWith(".ini"));
                Iterator<File> it = configs.iterator();
                while (it.hasNext()) {
                    File config = it.next();
                    String text = FilesKt.readText(config, Charsets.UTF_8);
                    // This is a case-sensitive literal match, so other spacing such as
                    // "show_fps=1" is left alone.
                    if (StringsKt.contains(text, "show_fps = 1", false)) {
                        FilesKt.writeText(config, StringsKt.replace(text, "show_fps = 1", "show_fps = 0", false), Charsets.UTF_8);
                    }
                }
            }
            // The marker is written last, so any failure before it reruns the whole pass next
            // time. Failures are otherwise swallowed.
            FilesKt.writeText(marker, "1", Charsets.UTF_8);
        } catch (Throwable unused) {
        }
    }

    /**
     * Points coresDir/linkName at the core's save directory. Returns that directory on success or
     * when the link already points there. Returns null when moving or linking fails.
     */
    public static File linkSaveDir(Context context, String sdlLibraryName, File coresDir, String core, String linkName) {
        File result = null;
        try {
            File saveDir = SaveRoot.coreSubDir(context, sdlLibraryName, core);
            File link = new File(coresDir, linkName);
            Object target;
            try {
                // readlink fails when the path is missing or is not a symlink. Either case leaves
                // currentTarget null.
                target = Os.readlink(link.getAbsolutePath());
            } catch (Throwable e) {
                target = new Failure(e);
            }
            String currentTarget = (String) (target instanceof Failure ? null : target);
            if (!Intrinsics.areEqual(currentTarget, saveDir.getAbsolutePath())) {
                // A link to somewhere else is replaced; a real directory is moved into the save dir first.
                if (currentTarget != null) {
                    link.delete();
                } else if (link.isDirectory() && !moveDirectoryTree(link, saveDir)) {
                    Log.e("RecompSaveData", "could not move " + link.getPath() + " into " + saveDir.getPath() + ": leaving the saves where they are");
                    // Returning before the symlink keeps the existing directory as the only copy
                    // of the saves.
                    return null;
                }
                // The symlink needs its parent directory to exist.
                coresDir.mkdirs();
                Os.symlink(saveDir.getAbsolutePath(), link.getAbsolutePath());
                Log.i("RecompSaveData", link.getPath() + " -> " + saveDir.getPath());
            }
            result = saveDir;
        } catch (Throwable th) {
            CommonUtils.logFailure("save link failed: ", th, "RecompSaveData");
        }
        return result;
    }

    /**
     * Bit 8 of mask replaces core with "save". The link name is always "save".
     */
    public static File linkSaveDirDefault(Context context, String sdlLibraryName, File coresDir, String core, int mask) {
        if ((mask & 8) != 0) {
            core = "save";
        }
        return linkSaveDir(context, sdlLibraryName, coresDir, core, "save");
    }

    /**
     * Copies source into target, then deletes source only if every file checks out. Returns true
     * only when source is gone afterwards.
     */
    public static boolean moveDirectoryTree(File source, File target) {
        target.mkdirs();
        FileWalkDirection direction = FileWalkDirection.TOP_DOWN;
        Sequence<File> toCopy = SequencesKt.filter(FilesKt.walk(source, direction), File::isFile);
        Iterator<File> it = toCopy.iterator();
        while (it.hasNext()) {
            File from = it.next();
            File relative = FilesKt.relativeTo(from, source);
            File dest = new File(target, relative.getPath());
            // A copy that is at least as new is skipped. This lets a rerun after an interrupted
            // move copy only missing or older files.
            if (dest.exists() && dest.lastModified() >= from.lastModified()) {
                continue;
            }
            File parentFile = dest.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // The copy is renamed into place only once complete, so an interrupted copy never
            // stands at dest with a fresh timestamp.
            File part = new File(dest.getPath() + ".part");
            FilesKt.copyTo(from, part, true, 8192);
            // Copying the timestamp lets the skip check above match on the next run.
            part.setLastModified(from.lastModified());
            part.renameTo(dest);
        }
        Sequence<File> toVerify = SequencesKt.filter(FilesKt.walk(source, direction), File::isFile);
        Iterator<File> it2 = toVerify.iterator();
        boolean verified;
        while (true) {
            if (!it2.hasNext()) {
                verified = true;
                break;
            }
            File from = it2.next();
            File dest = new File(target, FilesKt.relativeTo(from, source).getPath());
            // A copy passes if it exists with the same length, or if it is newer than the source.
            // Example: a source of 10 bytes at time 100 and a copy of 8 bytes at time 120 passes.
            if ((!dest.exists() || dest.length() != from.length()) && dest.lastModified() <= from.lastModified()) {
                verified = false;
                break;
            }
        }
        // The source is only removed once every file has a matching copy.
        if (verified) {
            FilesKt.deleteRecursively(source);
        }
        // deleteRecursively may leave entries behind, so the result checks source again.
        return verified && !source.exists();
    }
}
