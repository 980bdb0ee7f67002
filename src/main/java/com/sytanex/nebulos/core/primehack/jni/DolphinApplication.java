/*
 * Sets up the native core by one of two paths: onCreate, when this class is the process
 * Application, or initializeForEmbedding, when a host app passes its own Application and its
 * context is stored in hostContext. Both paths register the shared activity tracker and then run
 * initializeCore. initializeCore loads the native library, gives the USB manager to the GameCube
 * and Wii remote adapters, and starts directory setup when it is needed. getAppContext prefers the
 * host context and falls back to the onCreate instance.
 */
package com.sytanex.nebulos.core.primehack.jni;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.sytanex.nebulos.core.primehack.jni.utils.ActivityTracker;
import com.sytanex.nebulos.core.primehack.jni.utils.DirectoryInitialization;
import com.sytanex.nebulos.core.primehack.jni.utils.GCAdapter;
import com.sytanex.nebulos.core.primehack.jni.utils.WiimoteAdapter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * In addition to what its superclass does, this class stores a reference to its own instance. This
 * allows any code in the library to easily get a Context object.
 * <br>
 * This class also initializes the native library.
 */
public final class DolphinApplication extends Application {
    /**
     * A single tracker is shared by both setup paths, and getAppActivity reads the current
     * activity from it.
     */
    private static final ActivityTracker activityTracker = new ActivityTracker();
    private static DolphinApplication instance;
    private static Context hostContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before initializeCore, so getInstance and getAppContext already work during
        // and after setup.
        instance = this;

        registerActivityLifecycleCallbacks(activityTracker);

        Companion.initializeCore(this);
    }
    public static final Companion Companion = new Companion(null);

    public static final Activity getAppActivity() {
        return Companion.getAppActivity();
    }

    public static final Context getAppContext() {
        return Companion.getAppContext();
    }

    public static final DolphinApplication getInstance() {
        return Companion.getInstance();
    }

    public static final void initializeForEmbedding(Application application) {
        Companion.initializeForEmbedding(application);
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Activity getAppActivity() {
            return DolphinApplication.activityTracker.getCurrentActivity();
        }

        public final Context getAppContext() {
            Context context = DolphinApplication.hostContext;
            if (context == null) {
                // In embedded mode without onCreate, instance stays null, so reaching this line
                // throws from getInstance.
                Context applicationContext = getInstance().getApplicationContext();
                // Calling getClass throws NullPointerException at once if the context is null.
                applicationContext.getClass();
                return applicationContext;
            } else {
                return context;
            }
        }

        public final DolphinApplication getInstance() {
            DolphinApplication application = DolphinApplication.instance;
            if (application == null) {
                // This throws UninitializedPropertyAccessException naming "instance", so the
                // following throw is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
            return application;
        }

        public final void initializeForEmbedding(Application application) {
            application.getClass();
            // Storing this context lets getAppContext work even though instance is never set in
            // this mode.
            DolphinApplication.hostContext = application.getApplicationContext();
            application.registerActivityLifecycleCallbacks(DolphinApplication.activityTracker);
            initializeCore(application);
        }

        private final void initializeCore(Context context) {
            // If the library is missing, UnsatisfiedLinkError aborts the rest of setup, so the
            // adapters never get a manager.
            System.loadLibrary("primehack_main");

            Object systemService = context.getSystemService("usb");
            systemService.getClass();
            // Both adapters share one UsbManager; the cast assumes the "usb" service is a
            // UsbManager.
            WiimoteAdapter.manager = GCAdapter.manager = (UsbManager) systemService;

            Context appContext = context.getApplicationContext();
            // Directory setup starts only when shouldStart returns true for the application
            // context.
            if (DirectoryInitialization.shouldStart(appContext)) {
                DirectoryInitialization.start(context.getApplicationContext());
            }
        }

        public static void getInstance$annotations() {
        }

        private Companion() {
        }

    }
}
