package com.sytanex.nebulos.api.crash

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.sytanex.nebulos.api.keepalive.KeepAlive
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.NebulosUi
import unnamed.PackageQueryFlags
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Detects game processes that died without ending cleanly, by
 * reconciling persisted launch markers with the running processes
 * ([scan]), and guards game processes against being re-created
 * without a game launch ([install]).
 */
object NebulosCrashGuard {
    /** What [scan] found: the launch that died abnormally */
    data class Report(
        val marker: RunMarker,
        /** Human-readable exit cause ("Killed (signal 9)", "Out of memory", …) */
        val reason: String?,
        /** When the OS recorded the death (epoch ms), if reported */
        val diedAt: Long? = null,
    )

    /** The launch-marker store in the app's files directory */
    fun store(context: Context): CrashStore = CrashStore(File(context.filesDir, "nebulos_running"))

    const val TAG = "NebulosCrash"

    /** How long a game process may run before a game launch must have shown up */
    private const val GATE_GRACE_MS = 5_000L

    /** Set once this process has seen a game launch */
    @Volatile
    private var sawLaunch = false

    /** Intent extras used by the crash guard */
    const val EXTRA_LAUNCH_ID = "nebulos.launchId"
    const val EXTRA_TITLE = "nebulos.title"
    const val EXTRA_CORE = "nebulos.core"
    const val EXTRA_CRASHED = "nebulos.crashed"

    /** Stamp a game launch intent with a fresh launch id, its core and its title */
    @JvmStatic
    fun stamp(
        intent: Intent,
        core: String,
        title: String,
    ): Intent =
        intent
            .putExtra(EXTRA_LAUNCH_ID, UUID.randomUUID().toString())
            .putExtra(EXTRA_CORE, core)
            .putExtra(EXTRA_TITLE, title)

    /**
     * Move the task of a still-running game (one whose launch marker
     * matches a live process) to the front. Returns false when there is
     * no such game, no such task, or the task could not be moved
     */
    @JvmStatic
    fun bringRunningGameToFront(context: Context): Boolean {
        val am = context.getSystemService(ActivityManager::class.java)!!

        // A marker counts as running only when its pid is live and that process name ends with the
        // recorded process.
        val procs = am.runningAppProcesses.orEmpty().map { it.pid to it.processName }.toSet()
        val running = store(context).allMarkers().filter { m ->
            procs.any { (pid, name) ->
                pid == m.pid && name.endsWith(m.process)
            }
        }
        if (running.isEmpty()) return false

        val task = am.appTasks.firstOrNull { t ->
            val info = t.taskInfo
            if (info === null) return@firstOrNull false

            val base = (info.baseActivity ?: info.topActivity ?: return@firstOrNull false)
            // Tasks based on MainActivity are the shell's; the first other task is taken as the
            // game.
            !base.className.endsWith(".MainActivity")
        } ?: return false
        // moveToFront may throw; that counts as not moved.
        if (task.runCatching { moveToFront() }.isFailure) return false
        return true
    }

    private fun describe(info: ApplicationExitInfo): String? =
        when (info.reason) {
            ApplicationExitInfo.REASON_SIGNALED -> "Killed (signal ${info.status})"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "Out of memory"
            ApplicationExitInfo.REASON_CRASH -> "Crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE ->
                "Native crash".plus(if (info.status > 0) " (signal ${info.status})" else "")
            ApplicationExitInfo.REASON_ANR -> "Not responding"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "Failed to start"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "Killed for resource use"
            else -> null
        }

    /** Install the crash guard in a game process (any process but the main one) */
    @JvmStatic
    fun install(app: Application) {
        val proc = Application.getProcessName()

        // The main process, named after the package, gets no guard; a null name is skipped too.
        if (proc === null || proc == app.packageName) return

        // A process that saw no game launch within the grace period was
        // started without one: stop its services and exit.
        Handler(Looper.getMainLooper()).postDelayed({
            // sawLaunch must be set within 5,000 ms, by onPreCreate or by keepProcess.
            if (!sawLaunch) {
                Log.w(TAG, "$proc: started without a game launch (sticky service restart): stopping its services and exiting")
                stopServices(app, proc)
                Process.killProcess(Process.myPid())
            }
        }, GATE_GRACE_MS)

        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Pre-created runs before onCreate, so a re-created activity is stopped before the
                // game starts.
                override fun onActivityPreCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) = onPreCreate(app, proc, activity)

                // A launched activity that is finishing ends its launch
                // cleanly: mark it done and stop the keep-alive.
                override fun onActivityPaused(activity: Activity) {
                    val i = activity.intent
                    if (i !== null) {
                        val id = i.getStringExtra(EXTRA_LAUNCH_ID)
                        // A pause that is not finishing keeps the launch open.
                        if (id !== null && activity.isFinishing) {
                            runCatching { store(app).finishClean(proc, id) }
                            KeepAlive.INSTANCE.stop(app, proc)
                        }
                    }
                }

                override fun onActivityCreated(
                    a: Activity,
                    savedInstanceState: Bundle?,
                ) {}

                override fun onActivityStarted(a: Activity) {}

                override fun onActivityResumed(a: Activity) {}

                override fun onActivityStopped(a: Activity) {}

                override fun onActivitySaveInstanceState(
                    a: Activity,
                    outState: Bundle,
                ) {}

                override fun onActivityDestroyed(a: Activity) {}
            },
        )
    }

    /** Mark this process as launched so the grace check does not end it */
    @JvmStatic
    fun keepProcess() {
        sawLaunch = true
    }

    /**
     * Runs before a launched activity is created. Adopts the save root
     * from the intent, then either records the launch and starts the
     * keep-alive, or, when the activity was re-created after the
     * previous process died, returns the user to the shell and ends
     * this process
     */
    private fun onPreCreate(
        app: Application,
        proc: String,
        child: Activity,
    ) {
        val intent = child.intent ?: return

        runCatching { SaveRoot.adopt(intent) }
        val launchId = intent.getStringExtra(EXTRA_LAUNCH_ID) ?: return
        // Set as soon as a launch id is seen, so the grace check cannot end this process while the
        // decision runs.
        sawLaunch = true
        val store = store(app)
        val pid = Process.myPid()
        // If the store throws, the launch starts rather than being blocked.
        val decision = runCatching { store.decide(proc, launchId, pid) }.getOrDefault(LaunchDecision.START)

        if (decision == LaunchDecision.START) {
            val core = intent.getStringExtra(EXTRA_CORE) ?: proc.substringAfter(':')

            val launchTitle = intent.getStringExtra(EXTRA_TITLE) ?: NebulosUi.guessTitle(intent)
            runCatching {
                // Pruning before each write keeps old done markers from piling up.
                store.prune(System.currentTimeMillis()) // drop old `done` markers
                store.writeMarker(RunMarker(proc, launchId, pid, core, launchTitle, System.currentTimeMillis()))
            }
            KeepAlive.INSTANCE.start(app, proc, launchTitle)
            return
        }
        Log.w(TAG, "$proc: system re-created ${child::class.java.simpleName} after the previous process died (launch $launchId, pid $pid): not restarting the game")

        // Read before finishing, so the shell can describe the previous launch through
        // EXTRA_CRASHED.
        val previous = runCatching { store.readMarker(proc) }.getOrNull()
        val shell = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (shell !== null) {
            // NEW_TASK is required when starting from the application context; REORDER_TO_FRONT
            // brings an existing shell forward.
            shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            previous?.let {
                shell.putExtra(EXTRA_CRASHED, CrashText.INSTANCE.encodeExtra(it))
            }

            runCatching { app.startActivity(shell) }
                .onFailure { Log.w(TAG, "could not start the shell", it) }
        }

        // Removing the task keeps the system from re-creating it again; the process is then
        // killed.
        runCatching { child.finishAndRemoveTask() }
        Process.killProcess(pid)
    }

    /**
     * Find game launches whose process is no longer running, stop their
     * leftover services and consume their markers. Returns the deaths
     * that were not closed by the user, newest first; each of them is
     * also appended to `nebulos_crash.log`
     */
    @JvmStatic
    fun scan(context: Context): List<Report> {
        val store = store(context)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val procs = am.runningAppProcesses.orEmpty().map { it.pid to it.processName }.toSet()
        // Stale markers are those whose process is not among the running ones.
        val stale = CrashText.INSTANCE.stale(store.allMarkers(), procs)
        if (stale.isEmpty()) return emptyList()

        stale.forEach { stopServices(context, it.process) }

        // Up to 30 recent exits for this package, any pid. On failure the list is empty and every
        // reason is null.
        val exits = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, 30) }.getOrDefault(emptyList())

        return stale.sortedByDescending { it.startedAt }.mapNotNull { marker ->
            val info = exits.firstOrNull { it.pid == marker.pid }
            val reason = info?.let { describe(it) }
            // Consumed whether reported or not, so each stale marker is handled once.
            store.consume(marker)
            // User-initiated exits are not reported as crashes.
            if (info != null && CrashText.INSTANCE.isUserInitiated(info.reason)) {
                Log.i(TAG, "game closed by the user, not a crash: core=${marker.core} title='${marker.title}' pid=${marker.pid} exit=${info.reason} desc='${info.description}'")
                null
            } else {
                Log.w(TAG, "game died unexpectedly: core=${marker.core} process=${marker.process} pid=${marker.pid} title='${marker.title}' exit=${info?.reason} status=${info?.status} desc='${info?.description}'")
                try {
                    val file = File(context.filesDir, "nebulos_crash.log")
                    // Once past 64,000 bytes the log is deleted and started afresh.
                    if (file.length() > 64_000L) file.delete()
                    file.appendText("${Date()} core=${marker.core} title='${marker.title}' pid=${marker.pid} reason=${reason ?: "unknown"} desc='${info?.description ?: ""}'\n")
                } catch (_: Throwable) {
                }
                Report(marker, reason, info?.timestamp)
            }
        }
    }

    /** Stop every service of this app that runs in [process] */
    @JvmStatic
    fun stopServices(
        context: Context,
        process: String,
    ) {
        // Any failure here is swallowed; stopping services is best-effort.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageQueryFlags.forServices())
            val services = packageInfo.services ?: emptyArray<ServiceInfo>()
            services
                .filter { it.processName == context.packageName + process || it.processName == process }
                .forEach { info ->
                    try {
                        context.stopService(Intent().setClassName(context.packageName, info.name))
                    } catch (_: Throwable) {
                    }
                }
        } catch (_: Throwable) {
        }
    }
}
