package com.sytanex.nebulos;

import android.app.ActivityManager;
import android.app.Application;

import com.sytanex.nebulos.api.crash.NebulosCrashGuard;
import com.sytanex.nebulos.data.AppDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import unnamed.AppPrefs;
import unnamed.ArchExecutors;
import unnamed.ClassRefs;
import unnamed.ConnectionManager;
import unnamed.CoreBootstrap;
import unnamed.CoroutineCtx;
import unnamed.DbCallback;
import unnamed.DbConfig;
import unnamed.DbJournalMode;
import unnamed.DbMigration;
import unnamed.DbSupport;
import unnamed.Delay;
import unnamed.EmptyMaps;
import unnamed.Errors;
import unnamed.Failures;
import unnamed.FunctionRef;
import unnamed.HelperDriver;
import unnamed.IoExecutor;
import unnamed.Jobs;
import unnamed.KClassRef;
import unnamed.KotlinStrings;
import unnamed.MigrationContainer;
import unnamed.NativeDriver;
import unnamed.OpenHelper;
import unnamed.OpenHelperFactory;
import unnamed.RoomDb;
import unnamed.RoomDbKt;
import unnamed.SerialExecutor;
import unnamed.SqlDriver;
import unnamed.Texts;
import unnamed.UnimplementedError;
import unnamed.WrappedDriver;

/**
 * Application entry point: installs the crash guard, registers cores and builds the database and
 * prefs, but only in the main process.
 */
public final class NebulosApp extends Application {
    public static final int $stable = 8;
    private AppDatabase db;
    private AppPrefs prefs;

    /**
     * True when this process's name equals the package name, which is the app's default process.
     */
    private final boolean isMainProcess() {
        return Delay.sameAs(Application.getProcessName(), this.getPackageName());
    }

    /**
     * Null in every process other than the main one, and also after any failed step in onCreate;
     * then "db" is reported through Delay.uninitialized.
     */
    public final AppDatabase getDb() {
        AppDatabase db = this.db;
        if(db == null) {
            Delay.uninitialized("db");
        }

        return db;
    }

    /**
     * Set only together with db, so it is null in exactly the same cases.
     */
    public final AppPrefs getPrefs() {
        AppPrefs prefs = this.prefs;
        if(prefs == null) {
            Delay.uninitialized("prefs");
        }

        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the process check, so the guard covers every process, not only the main
        // one.
        NebulosCrashGuard.install(this);
        // Secondary processes skip the rest of setup, so they must never call getDb or getPrefs.
        if(!this.isMainProcess()) {
        }
        else {
            // Held on CoreBootstrap.INSTANCE so no other holder of that lock sees half-filled
            // lists.
            synchronized(CoreBootstrap.INSTANCE) {
                // Both lists are cleared first, so running this again does not add duplicates.
                // Afterwards each name sits in exactly one of the two lists.
                CoreBootstrap.registeredCores.clear();
                CoreBootstrap.failedCores.clear();
                Iterator names = ((List<String>) CoreBootstrap.coreNames).iterator();

                while(names.hasNext()) {
                    String name = (String)names.next();
                    Collection target;
                    if(CoreBootstrap.registerCore(name)) {
                        target = (Collection)CoreBootstrap.registeredCores;
                    } else {
                        target = (Collection)CoreBootstrap.failedCores;
                    }

                    target.add(name);
                }
            }

            // The name is a non-blank constant, so the build always runs and the rejection at the
            // end of onCreate is never reached.
            if(!KotlinStrings.isBlank("nebulos.db")) {
                ArrayList callbacks = new ArrayList<>();
                ArrayList converters = new ArrayList<>();
                MigrationContainer migrations = new MigrationContainer(2);
                Set excludedVersions = new LinkedHashSet<>();
                LinkedHashSet migrationVersions = new LinkedHashSet<>();
                ArrayList specs = new ArrayList<>();
                KClassRef dbClass = ClassRefs.of(AppDatabase.class);
                DbMigration[] migrationArray = {DbSupport.FIRST_MIGRATION, DbSupport.SECOND_MIGRATION};
                // Gathers every start and end version of the manual migrations, to check them
                // against the destructive set below.
                for (int index = 0; index < 2; index++) {
                    DbMigration migration = migrationArray[index];
                    migrationVersions.add(migration.startVersion);
                    migrationVersions.add(migration.endVersion);
                }
                DbMigration[] migrationCopy = Arrays.copyOf(migrationArray, 2);
                for (DbMigration migration : migrationCopy) {
                    migrations.addMigration(migration);
                }
                // Version 1 is migrated from destructively, so no manual migration may start or
                // end at 1.
                excludedVersions.add((new int[]{1})[0]);
                IoExecutor ioExecutor = ArchExecutors.IO_EXECUTOR;
                // A migration may not start or end at a version that is also destructively migrated from.
                if (!migrationVersions.isEmpty()) {
                    Iterator iterator = migrationVersions.iterator();
                    while (iterator.hasNext()) {
                        int version = ((Number) iterator.next()).intValue();
                        if (excludedVersions.contains(version)) {
                            Errors.raise(Texts.withNumber(version,
                                    "Inconsistency detected. A Migration was supplied to addMigration() that has a start or end version equal to a start version supplied to fallbackToDestructiveMigrationFrom(). Start version is: "));
                            // Errors.raise reports the conflict. Returning here leaves db and
                            // prefs unset.
                            return;
                        }
                    }
                }
                OpenHelperFactory factory = new OpenHelperFactory(29);
                Object systemService;
                ActivityManager activityManager;
                // Write-ahead logging is used unless the ActivityManager is unavailable or the
                // device reports low RAM. In those cases TRUNCATE is used. Queries and
                // transactions both get the same IO executor.
                DbConfig config = new DbConfig(this, "nebulos.db", factory, migrations, callbacks, false,
                        (activityManager = (systemService = getSystemService("activity")) instanceof ActivityManager
                        ? (ActivityManager) systemService : null) != null && !activityManager.isLowRamDevice()
                        ? DbJournalMode.WRITE_AHEAD_LOGGING : DbJournalMode.TRUNCATE, ioExecutor, ioExecutor, null, true,
                        false, excludedVersions, null, null, null, converters, specs, true, null, null);

                // Locate the generated implementation class <Name>_Impl next to the database class.
                Class dbJavaClass = dbClass.javaClass;
                Package dbPackage = dbJavaClass.getPackage();
                String packageName;
                // A class in the default package has no package prefix, so the name is not cut.
                if (dbPackage == null || (packageName = dbPackage.getName()) == null) {
                    packageName = "";
                }
                String canonicalName = dbJavaClass.getCanonicalName();
                // Nested classes are flattened with '_'. For com.sytanex.nebulos.data.AppDatabase
                // this gives "AppDatabase", so the class loaded is
                // com.sytanex.nebulos.data.AppDatabase_Impl.
                String baseName = (packageName.length() != 0 ? canonicalName.substring(packageName.length() + 1)
                        : canonicalName).replace('.', '_');
                String implName = baseName.concat("_Impl");
                Object instance;
                try {
                    Class<?> implClass = Class.forName(packageName.length() == 0 ? implName : packageName + "." + implName,
                            true, dbJavaClass.getClassLoader());
                    instance = implClass.getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException("Cannot find implementation for " + dbJavaClass.getCanonicalName() + ". "
                            + implName + " does not exist. Is Room annotation processor correctly configured?", ex);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException("Cannot access the constructor " + dbJavaClass.getCanonicalName(), ex);
                } catch (InstantiationException ex) {
                    throw new RuntimeException("Failed to create an instance of " + dbJavaClass.getCanonicalName(), ex);
                } catch (ReflectiveOperationException ex) {
                    // Any other reflective failure is rethrown unchanged, without wrapping.
                    throw sneakyThrow(ex);
                }
                RoomDb database = (RoomDb) instance;
                database.created = true;
                OpenHelper openHelper;
                // A database class that does not implement createOpenHelper gives a null helper
                // here.
                try {
                    openHelper = database.createOpenHelper();
                } catch (UnimplementedError ex) {
                    openHelper = null;
                }
                if (openHelper == null) {
                    new ConnectionManager(config, new DbCallback(28, database),
                            new FunctionRef(2, database, RoomDbKt.class, "compatTransactionCoroutineExecute",
                            "compatTransactionCoroutineExecute(Landroidx/room/RoomDatabase;Lkotlin/jvm/functions/Function1;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                            1, 2));
                    throw null;
                }
                database.connectionManager = new ConnectionManager(config, openHelper,
                        new FunctionRef(2, database, RoomDbKt.class, "compatTransactionCoroutineExecute",
                        "compatTransactionCoroutineExecute(Landroidx/room/RoomDatabase;Lkotlin/jvm/functions/Function1;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                        1, 3));
                database.tracker = database.createTracker();

                // Match every required auto migration spec to the last supplied instance of its class.
                MigrationContainer configMigrations = config.migrationContainer;
                // Each required spec class is matched against the provided specs from last to
                // first, so the last instance of a class wins. Any match marks that instance as
                // used.
                LinkedHashMap specsByClass = new LinkedHashMap<>();
                Set requiredSpecs = database.requiredAutoMigrationSpecs();
                List providedSpecs = config.autoMigrationSpecs;
                int specCount = providedSpecs.size();
                boolean[] usedSpecs = new boolean[specCount];
                for (KClassRef specClass : (Set<KClassRef>) requiredSpecs) {
                    int found = -1;
                    for (int index = providedSpecs.size() - 1; index >= 0; index--) {
                        if (specClass.isInstance(providedSpecs.get(index))) {
                            usedSpecs[index] = true;
                            found = index;
                            break;
                        }
                    }
                    if (found >= 0) {
                        specsByClass.put(specClass, providedSpecs.get(found));
                        continue;
                    }
                    Failures.raiseJoined("A required auto migration spec (", specClass.qualifiedName(),
                            ") is missing in the database configuration.");
                    return;
                }
                // Every provided spec must have been claimed by a required class, or the build is
                // rejected.
                for (int index = providedSpecs.size() - 1; index >= 0; index--) {
                    if (index >= specCount || !usedSpecs[index]) {
                        Errors.reject("Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder.");
                        return;
                    }
                }
                // An auto migration is added only when no manual migration covers the same
                // start-to-end pair, so manual migrations take precedence.
                for (DbMigration migration : (List<DbMigration>) database.autoMigrations(specsByClass)) {
                    int start = migration.startVersion;
                    int end = migration.endVersion;
                    LinkedHashMap byStart = configMigrations.migrations;
                    boolean containsKey;
                    if (byStart.containsKey(start)) {
                        Map byEnd = (Map) byStart.get(start);
                        // A start version with a null inner map is treated as having no end
                        // versions.
                        if (byEnd == null) {
                            byEnd = EmptyMaps.EMPTY;
                        }
                        containsKey = byEnd.containsKey(end);
                    } else {
                        containsKey = false;
                    }
                    if (!containsKey) {
                        configMigrations.addMigration(migration);
                    }
                }

                // Match every required type converter to the last supplied instance of its class.
                LinkedHashMap requiredConverters = database.requiredTypeConverters();
                List providedConverters = config.typeConverters;
                boolean[] usedConverters = new boolean[providedConverters.size()];
                for (Map.Entry entry : (Set<Map.Entry>) requiredConverters.entrySet()) {
                    KClassRef owner = (KClassRef) entry.getKey();
                    for (KClassRef converterClass : (List<KClassRef>) entry.getValue()) {
                        int found = -1;
                        for (int index = providedConverters.size() - 1; index >= 0; index--) {
                            if (converterClass.isInstance(providedConverters.get(index))) {
                                usedConverters[index] = true;
                                found = index;
                                break;
                            }
                        }
                        if (found >= 0) {
                            Object converter = providedConverters.get(found);
                            database.typeConverters.put(converterClass, converter);
                            continue;
                        }
                        Failures.raiseJoinedLong("A required type converter (", converterClass.qualifiedName(), ") for ",
                                owner.qualifiedName(), " is missing in the database configuration.");
                        return;
                    }
                }
                // Any provided converter that no entity asked for is rejected.
                for (int index = providedConverters.size() - 1; index >= 0; index--) {
                    if (!usedConverters[index]) {
                        Failures.raiseWithValue("Unexpected type converter ", providedConverters.get(index),
                                ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder.");
                        return;
                    }
                }

                database.internalQueryExecutor = config.queryExecutor;
                // Transactions go through a SerialExecutor over the same IO executor that queries
                // use.
                database.internalTransactionExecutor = new SerialExecutor(config.transactionExecutor);
                Executor queryExecutor = database.internalQueryExecutor;
                if (queryExecutor == null) {
                    Delay.uninitialized("internalQueryExecutor");
                    throw null;
                }
                // The scope dispatches on the query executor and carries a fresh job. The
                // transaction context then replaces only the dispatcher, with the transaction one.
                CoroutineCtx scopeContext = (database.coroutineScope = DbSupport.scopeOf(
                        Delay.combine(RoomDbKt.asDispatcher(queryExecutor), Jobs.newJob()))).coroutineContext;
                SerialExecutor transactionExecutor = database.internalTransactionExecutor;
                if (transactionExecutor == null) {
                    Delay.uninitialized("internalTransactionExecutor");
                    throw null;
                }
                database.transactionContext = scopeContext.plus(RoomDbKt.asDispatcher(transactionExecutor));

                ConnectionManager connections = database.connectionManager;
                if (connections == null) {
                    Delay.uninitialized("connectionManager");
                    throw null;
                }
                // Unwrap the driver chain down to a helper-backed driver, if there is one.
                SqlDriver driver = (SqlDriver) connections.driver;
                // Follows WrappedDriver links until a HelperDriver is found. Ends as null if the
                // chain has none.
                while (driver != null && !(driver instanceof HelperDriver)) {
                    driver = driver instanceof WrappedDriver ? ((WrappedDriver) driver).unwrap() : null;
                }
                HelperDriver helperDriver = (HelperDriver) driver;
                ConnectionManager connections2 = database.connectionManager;
                if (connections2 == null) {
                    Delay.uninitialized("connectionManager");
                    throw null;
                }
                SqlDriver driver2 = (SqlDriver) connections2.driver;
                // The same walk as above, but it stops at a NativeDriver instead.
                while (driver2 != null && !(driver2 instanceof NativeDriver)) {
                    driver2 = driver2 instanceof WrappedDriver ? ((WrappedDriver) driver2).unwrap() : null;
                }
                NativeDriver nativeDriver = (NativeDriver) driver2;

                // Assigned only after every check has passed. Each early return above leaves both
                // fields null.
                this.db = (AppDatabase)database;
                this.prefs = new AppPrefs(this);
                return;
            }
            Errors.reject("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
        }
    }

    public NebulosApp() {
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
