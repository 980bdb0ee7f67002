/*
 * Checks the application's start under Robolectric, where the runner has already created
 * NebulosApp before the test body runs. Every name in CoreBootstrap.coreNames must end up in
 * exactly one of registeredCores or failedCores, and the database must be open at version 4 with
 * its three tables.
 */
package com.sytanex.nebulos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.CoreBootstrap;

@RunWith(RobolectricTestRunner.class)
public class NebulosAppTest {
    @Test
    public void startRegistersEveryCoreOnceAndOpensTheDatabase() {
        NebulosApp app = (NebulosApp) RuntimeEnvironment.getApplication();
        // Equal sizes plus equal sets mean that, with distinct coreNames, no core was counted in
        // both lists or twice in one.
        List<String> all = new ArrayList<>(CoreBootstrap.registeredCores);
        all.addAll(CoreBootstrap.failedCores);
        assertEquals(CoreBootstrap.coreNames.size(), all.size());
        assertEquals(new HashSet<>(CoreBootstrap.coreNames), new HashSet<>(all));
        // A core without classes in the build fails instead of stopping the start.
        assertTrue(CoreBootstrap.failedCores.contains("albw"));

        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table the schema created, so its names show which tables
        // exist.
        try (Cursor c = app.getDb().getOpenHelper().getReadableDatabase().query("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(List.of("games", "collections", "collection_games")));
        assertEquals(4, app.getDb().getOpenHelper().getReadableDatabase().getVersion());
        // A fresh install has no games folder chosen yet.
        assertEquals(null, app.getPrefs().romDir());
    }
}
