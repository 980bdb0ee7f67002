/*
 * Sets up process-wide state at startup: a crash guard in every process, and, only in the main
 * process, a core registration pass, the Room database and the preferences. The main process is
 * recognised by its process name equalling the package name. getDb and getPrefs hand out those
 * objects afterwards, so they must be called in the main process after onCreate has run; otherwise
 * the backing field is still null and the Kotlin intrinsic throws.
 */
package com.sytanex.nebulos;

import android.app.Application;

import androidx.room.Room;

import com.sytanex.nebulos.api.crash.NebulosCrashGuard;
import com.sytanex.nebulos.data.AppDatabase;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import unnamed.AppPrefs;
import unnamed.CoreBootstrap;
import unnamed.DbSupport;

public final class NebulosApp extends Application {
    public static final int $stable = 8;
    private AppDatabase db;
    private AppPrefs prefs;

    /**
     * Application.getProcessName returns the current process name, and the main process is the one
     * that carries the package name.
     */
    private final boolean isMainProcess() {
        return Intrinsics.areEqual(Application.getProcessName(), this.getPackageName());
    }

    /**
     * Null in every process other than the main one; then "db" is reported through Intrinsics.throwUninitializedPropertyAccessException.
     */
    public final AppDatabase getDb() {
        AppDatabase db = this.db;
        if(db == null) {
            Intrinsics.throwUninitializedPropertyAccessException("db");
        }

        return db;
    }

    public final AppPrefs getPrefs() {
        AppPrefs prefs = this.prefs;
        if(prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
        }

        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the process check, so secondary processes get the crash guard too and
        // nothing else.
        NebulosCrashGuard.install(this);
        if(!this.isMainProcess()) {
        }
        else {
            // Locking the bootstrap singleton keeps code that locks the same object from seeing
            // the two lists half filled.
            synchronized(CoreBootstrap.INSTANCE) {
                // Both lists are emptied first, so a repeated pass does not keep names from an
                // earlier run.
                CoreBootstrap.registeredCores.clear();
                CoreBootstrap.failedCores.clear();
                Iterator names = CoreBootstrap.coreNames.iterator();

                while(names.hasNext()) {
                    String name = (String)names.next();
                    Collection target;
                    // registerCore's result puts each name into exactly one of the two lists.
                    if(CoreBootstrap.registerCore(name)) {
                        target = CoreBootstrap.registeredCores;
                    } else {
                        target = CoreBootstrap.failedCores;
                    }

                    target.add(name);
                }
            }

            // Room's builder: versions 2 and 3 are migrated by hand, version 1 is recreated.
            this.db = Room.databaseBuilder(this, AppDatabase.class, "nebulos.db")
                    .addMigrations(DbSupport.FIRST_MIGRATION, DbSupport.SECOND_MIGRATION)
                    .fallbackToDestructiveMigrationFrom(true, 1)
                    .build();
            // Prefs are created last, after the database builder has returned.
            this.prefs = new AppPrefs(this);
        }
    }

    public NebulosApp() {
    }
}
