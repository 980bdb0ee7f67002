// Stand-in for the Wind Waker HD engine's JNI class (library "wwhd", whose stand-in is built from
// stubs/native/engine.c). The engine works in plain Java here: the archive "unpacks" by copying
// into the game folder, the code "compiles" into one file, states are files in the save folder,
// and a started game reports its shader cache done and a frame rate.
package org.wwhdrecomp.app;

import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Native {
    public interface Host {
        void requestTextInput(String initial, int maxLen);

        void rumble(byte[] pad, int strong);

        void rumbleHold(boolean on);
    }

    public static volatile Host host;

    private static final String GAME_FILE = "game.wua";
    private static final String CODE_FILE = "game.code";
    private static volatile long[] extract = {0, 0};
    private static volatile long[] compile = {0, 0};
    private static volatile String save;
    private static volatile String stateMessage = "";
    private static volatile boolean started;
    private static volatile boolean paused;

    private Native() {}

    public static long[] extractProgress() {
        return extract;
    }

    /** Copies the archive behind fd into dir; null on success, else the error. */
    public static String extractArchive(int fd, String dir) {
        File out = new File(dir);
        out.mkdirs();
        try (InputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
            long total = in.available();
            extract = new long[] {0, total};
            Files.copy(in, new File(out, GAME_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
            extract = new long[] {total, total};
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Null when gameDir holds unpacked game files, else why not. */
    public static String checkGame(String gameDir) {
        return new File(gameDir, GAME_FILE).isFile() ? null : "No game files in " + gameDir;
    }

    public static boolean needsCompile(String gameDir, String codeDir) {
        File code = new File(codeDir, CODE_FILE);
        return !code.isFile() || code.lastModified() < new File(gameDir, GAME_FILE).lastModified();
    }

    public static long[] compileProgress() {
        return compile;
    }

    /** Writes the game's code file into codeDir; null on success, else the error. */
    public static String compileGame(String gameDir, String codeDir) {
        String missing = checkGame(gameDir);
        if (missing != null) return missing;
        compile = new long[] {0, 1};
        File code = new File(codeDir);
        code.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(code, CODE_FILE))) {
            out.write(("code of " + gameDir + "\n").getBytes());
        } catch (IOException e) {
            return e.toString();
        }
        compile = new long[] {1, 1};
        return null;
    }

    public static void setContentOverlay(String dir) {}

    public static void start(String gameDir, String saveDir, String shaderCacheDir, String baseDir) {
        new File(saveDir).mkdirs();
        new File(shaderCacheDir).mkdirs();
        save = saveDir;
        started = true;
    }

    public static void setOption(String name, int value) {}

    /** [mode, done, total]: mode 2 = the shader cache is ready. */
    public static long[] cacheProgress() {
        return started ? new long[] {2, 1, 1} : new long[] {0, 0, 0};
    }

    /** [3] is the frame rate; a running, unpaused game draws 30. */
    public static Object[] perfStats() {
        return new Object[] {0, 0, 0, started && !paused ? 30f : 0f};
    }

    public static void setPaused(boolean on) {
        paused = on;
    }

    public static void setPad(int buttons, float lx, float ly, float rx, float ry) {}

    public static String saveStateMessage() {
        return stateMessage;
    }

    public static void saveState(int slot) {
        try (OutputStream out = new FileOutputStream(stateFile(slot))) {
            out.write(("state " + slot + "\n").getBytes());
            stateMessage = "Saved to slot " + slot;
        } catch (IOException e) {
            stateMessage = "State not saved: write failed";
        }
    }

    public static void loadState(int slot) {
        stateMessage = stateFile(slot).isFile() ? "Loaded slot " + slot : "State not loaded: slot " + slot + " is empty";
    }

    /** [0] is "1" when the slot holds a state. */
    public static String[] saveSlotInfo(int slot) {
        return new String[] {stateFile(slot).isFile() ? "1" : "0"};
    }

    private static File stateFile(int slot) {
        return new File(save, "state" + slot + ".bin");
    }

    public static void textInputDone(boolean applied, String text) {}

    public static void setLayout(float[] rect, Object overlay, boolean touch) {}

    public static void surfaceChanged(Surface surface) {}

    public static void surfaceDestroyed() {}
}
