/*
 * Serves as a runnable entry point as well as a test class. main stores the games folder in the
 * nebulos.games system property and runs both tests through JUnitCore. start reports what the boot
 * did, using CoreBootstrap's lists and the database's table names. library builds MainActivity,
 * points its view model at the folder and drives the main looper until a scan ends. It then prints
 * the games grouped and sectioned as the library screen does and saves the decor view as a PNG.
 */
package com.sytanex.nebulos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.CoreBootstrap;
import unnamed.GameEntry;
import unnamed.GameGroup;
import unnamed.LibraryScreenKt;
import unnamed.LibraryViewModel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: boots the application under Robolectric (the host's part) and
 * prints what it did, then opens the launcher on the games folder, prints the library as the screen
 * groups it and writes target/start.png. main() takes the games folder as its argument.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // An empty argument is treated like no argument, so library() later returns without doing
        // anything.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("nebulos.games", args[0]);
        // Robolectric's main thread is not a daemon: end the JVM here.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        NebulosApp app = (NebulosApp) RuntimeEnvironment.getApplication();
        System.out.println("games folder: " + System.getProperty("nebulos.games", "(none)"));
        System.out.println("cores registered: " + CoreBootstrap.registeredCores);
        System.out.println("cores failed: " + CoreBootstrap.failedCores);
        // Tables are listed in name order so the printed line is the same on every run.
        try (Cursor c = app.getDb().getOpenHelper().getReadableDatabase()
                .query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
            StringBuilder tables = new StringBuilder();
            while (c.moveToNext()) tables.append(tables.length() > 0 ? ", " : "").append(c.getString(0));
            System.out.println("database tables: " + tables);
        }
    }

    @Test
    public void library() throws Exception {
        String games = System.getProperty("nebulos.games", "");
        // With no folder given, the test passes without opening the launcher.
        if (games.isEmpty()) return;
        // The device's shared storage, with "all files access" granted.
        ShadowEnvironment.addExternalDir("emulated");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibraryViewModel vm = activity.getViewModel();
        // What the games-folder picker's handler does with the picked folder.
        vm.getErrorMessage().setValue("");
        vm.setRomDir(new File(games).getAbsolutePath());
        // Robolectric runs posted work only when the looper is idled, so each pass idles it and
        // then sleeps for the scan's worker. The loop stops once scanning is over and at least one
        // game has arrived, or after 1000 passes (at least ten seconds). An empty folder always
        // runs to that cap.
        for (int i = 0; i < 1000 && (vm.getScanning().getValue() || vm.getGames().getValue().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("library (" + vm.getGames().getValue().size() + " games):");
        for (GameGroup group : LibraryScreenKt.groupGames(vm.getGames().getValue())) {
            System.out.println("  All Games");
            String section = null;
            for (GameEntry e : group.getItems()) {
                // A heading is printed whenever an entry's section differs from the one before it.
                // Entries must therefore come grouped by section for each heading to appear once.
                if (!LibraryScreenKt.sectionName(e.getGame()).equals(section)) {
                    section = LibraryScreenKt.sectionName(e.getGame());
                    System.out.println("   " + section);
                }
                System.out.println("    " + e.getGame().getTitle() + "  [" + e.getGame().getSystem() + "]  " + e.getGame().getFileName());
            }
        }
        View root = activity.getWindow().getDecorView();
        // Clamping to 1 keeps createBitmap from failing if the decor view was never measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
