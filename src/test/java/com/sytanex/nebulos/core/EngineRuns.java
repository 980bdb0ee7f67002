package com.sytanex.nebulos.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanex.nebulos.NativeDir;
import com.sytanex.nebulos.api.MenuAction;
import com.sytanex.nebulos.api.menu.MenuModel;
import com.sytanex.nebulos.api.menu.MenuRowModel;
import com.sytanex.nebulos.api.menu.NebulosMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper for the engine cores: stages a game library as the Mac build does, and waits for the SDL thread. */
public final class EngineRuns {
    private EngineRuns() {}

    /** staged/<game>/lib<name>.so and its build.txt (engine version, size), as StagedGameLibrary takes them in. */
    public static File stage(Context context, String game, String name, String version) throws IOException {
        NativeDir.install();
        File staged = new File(context.getExternalFilesDir(null), "staged/" + game);
        staged.mkdirs();
        File lib = new File(staged, "lib" + name + ".so");
        Files.copy(new File(NativeDir.DIR, "libsoh.so").toPath(), lib.toPath());
        Files.write(new File(staged, "build.txt").toPath(), (version + "\n" + lib.length() + "\n").getBytes(StandardCharsets.UTF_8));
        return staged;
    }

    /** A zip of the given (name, text) pairs: the made-up dumps and archives the cores unpack. */
    public static File zip(File out, String... entries) throws IOException {
        out.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Waits for this test's engine threads to end, then runs what they posted to the main thread. */
    public static void awaitEngine() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread") && !NativeDir.earlierThreads.contains(t)) t.join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's in-game menu, opened. */
    public static MenuModel openMenu(Activity activity) {
        MenuModel menu = NebulosMenu.INSTANCE.hostFor(activity).getModel();
        menu.open();
        return menu;
    }

    /** Activates a top-level menu row, as a tap on it does. */
    public static void pick(MenuModel menu, MenuAction action) {
        menu.select(menu.getRows$nebulos_api().indexOf(new MenuRowModel.Top(action)));
    }

    /** Close Game, then its Yes; a second passes for the session's teardown. */
    public static void closeGame(MenuModel menu) {
        pick(menu, MenuAction.CLOSE_GAME);
        menu.select(menu.getRows$nebulos_api().indexOf(new MenuRowModel.Confirm(true)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until done holds (the menu's worker answers through it), at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a text view on the activity's screen shows a text containing part. */
    public static boolean shows(Activity activity, String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }

    private static boolean shows(View view, String part) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), part)) return true;
        return false;
    }
}
