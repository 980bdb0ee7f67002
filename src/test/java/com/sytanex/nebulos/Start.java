package com.sytanex.nebulos;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CoreBootstrap;

/**
 * The README's start command: boots the application under Robolectric (the host's part) and
 * prints what it did. main() takes the games folder as its argument.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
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
        try (Cursor c = app.getDb().getOpenHelper().getReadableDatabase()
                .query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
            StringBuilder tables = new StringBuilder();
            while (c.moveToNext()) tables.append(tables.length() > 0 ? ", " : "").append(c.getString(0));
            System.out.println("database tables: " + tables);
        }
    }
}
