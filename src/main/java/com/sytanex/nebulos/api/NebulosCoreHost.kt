package com.sytanex.nebulos.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.sytanex.nebulos.api.input.HotkeyEvent
import com.sytanex.nebulos.api.input.InputRouter
import com.sytanex.nebulos.api.input.PadSink
import com.sytanex.nebulos.api.menu.NativeBootState
import com.sytanex.nebulos.api.menu.NebulosMenu
import com.sytanex.nebulos.api.menu.NebulosMenuHost
import com.sytanex.nebulos.api.menu.StateSlotProvider
import com.sytanex.nebulos.api.menu.StateSupport
import com.sytanex.nebulos.api.menu.saveStateKeepingUndo
import com.sytanex.nebulos.api.save.QuickState
import com.sytanex.nebulos.api.save.SaveRoot
import com.sytanex.nebulos.api.ui.ErrorResult
import com.sytanex.nebulos.api.ui.NebulosUi
import com.sytanex.nebulos.api.ui.NoticeSlot
import com.sytanex.nebulos.api.ui.UiOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The shared wiring for a core host. One call takes a host from a bare
 * activity to the full NebulOS stack: save-root adoption, menu, router, perf,
 * ui + error overlay, BACK/menu gesture, auto-load, pad-sink tracking, screen-on.
 *
 * ```
 * val hooks = NebulosCoreHost.install(this, session, system)
 * ```
 * then one line in each existing override:
 * - `onGameReady()`                      → `hooks.onGameReady()`
 * - `onKeyDown/Up(code, event)`          → `return hooks.dispatchKey(event)`
 * - `onGenericMotionEvent(event)`        → `return hooks.dispatchMotion(event)`
 * - `onDestroy()`                        → `hooks.onDestroy()`
 * - `onPause()`                          → `hooks.onPause()`
 *
 * Behaviour: BACK-hold toggles fast-forward, 1-tap BACK opens the menu,
 * 2-tap BACK = save / 3-tap = load, errorKey() routes input to the error
 * overlay while it shows, the quick-state auto-load skips the title screen,
 * and the pad sink is saved/restored across an error.
 */
object NebulosCoreHost {

    /** The quick-state slot used by the BACK gestures, hotkeys and auto-load. */
    const val QUICK_SLOT = 1

    /** Wire the whole shared stack. Returns the [Hooks] to route lifecycle +
     *  input through. */
    @JvmStatic
    @JvmOverloads
    fun install(
        activity: Activity,
        session: CoreSession,
        system: System,
        options: UiOptions = UiOptions(),
    ): Hooks {
        // Shared-save-root adoption first.
        SaveRoot.adopt(activity.intent)
        // No input-driven turn of a game may sleep the screen.
        InputRouter.keepScreenOn(activity)
        return Hooks(activity, session, system, options)
    }

    /** Live handles + every NebulOS moment a host forwards one line for. */
    class Hooks internal constructor(
        private val activity: Activity,
        private val session: CoreSession,
        private val system: System,
        options: UiOptions,
    ) {
        /**
         * A single daemon thread runs saves, loads, fast-forward switches and the auto-load in
         * submission order, off the main thread, and never keeps the process alive.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "nebulos-hotkey").apply { isDaemon = true }
        }

        /** The uniform surface — status text + error overlay. */
        val ui: NebulosUi = NebulosUi(
            activity,
            options,
            title = options.title ?: NebulosUi.guessTitle(activity.intent),
        )
        /** Raw↔canonical input router. */
        val router: InputRouter
        /** The NebulOS pause menu. */
        val menu: NebulosMenuHost
        /** Perf manager, started on install. */
        private val perf: PerfHints

        // The sink in effect before the error overlay took the controller;
        // restored when it dismisses.
        private var savedSink: PadSink? = null
        // Current fast-forward state.
        @Volatile private var fastForwarding = false
        // Set while the quick-state auto-load runs.
        @Volatile private var autoLoading = false
        // Set once the host reported the game ready.
        @Volatile private var gameReady = false
        // Per-gesture scratch for the overloaded BACK KEY.
        private var backHeld = false
        private var backTaps = 0
        private var backLong = false
        private var backTracked = false
        // Hotkey notices are best-effort: the FIRST failure is worth knowing,
        // repeats are noise.
        private var ffNoticeShown = false

        init {
            NebulosUi.register(activity, ui)
            router = InputRouter(activity, session) { event -> onHotkey(event) }
            menu = NebulosMenu.attach(activity, session, system, router)
            perf = PerfHints(activity, system).apply { start() }

            // Menu model hooks: fast-forward toggle/state, notices and the
            // quick-save bookkeeping.
            menu.model.onFastForward = { setFastForward(!fastForwarding) }
            menu.model.isFastForwarding = { fastForwarding }
            menu.model.notice = { text -> toast(text) }
            menu.model.onQuickSaved = { noteQuickState(true) }

            // Error overlay: own the input while it shows.
            ui.attachTopLayer()
            ui.onErrorShown = {
                if (menu.isOpen) menu.model.close()
                savedSink = router.menuPadSink
                router.setMenuOpen(true)
                router.menuPadSink = PadSink { pad, down -> ui.onErrorPad(pad, down) }
            }
            ui.onErrorResult = { result ->
                router.menuPadSink = savedSink
                router.setMenuOpen(menu.isOpen)
                if (result == ErrorResult.CLOSE_GAME) session.close()
            }
        }

        private val main = Handler(Looper.getMainLooper())

        private val backHold = Runnable {
            // The timer can still run after ACTION_UP removed it late. A released key must not
            // toggle fast-forward.
            if (!backHeld) return@Runnable
            backLong = true
            // A hold discards earlier taps so they don't also resolve into menu, save or load.
            backTaps = 0
            toggleFastForward()
        }

        private val backResolve = Runnable {
            val taps = backTaps
            backTaps = 0
            when {
                taps == 1 -> menu.open()
                taps == 2 -> runAction(MenuAction.SAVE_STATE)
                taps >= 3 -> runAction(MenuAction.LOAD_STATE)
            }
        }

        /** Forward once per key event from the host's matching override. */
        fun dispatchKey(event: KeyEvent): Boolean {
            // While the error overlay shows, neither the BACK gesture nor the menu sees keys.
            if (ui.isErrorShowing) return errorKey(event)
            val keyCode = event.keyCode
            // BACK is overloaded on ONE key: long-hold = fast-forward,
            // 1×tap = menu, 2×tap = save, 3×tap = load. While the menu is open
            // and no gesture is being tracked, BACK goes to the menu.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // backTracked keeps the UP of a gesture started before the menu opened in
                // backGesture, so the scratch state is reset.
                if (menu.isOpen && !backTracked) menu.dispatchKeyEvent(event)
                else backGesture(event)
                // BACK is always consumed, so the activity's default BACK handling never runs.
                return true
            }
            if (menu.isOpen) return menu.dispatchKeyEvent(event)
            // The router gets keys first. The menu only sees what the router did not consume.
            return router.onKeyEvent(event, system) || menu.dispatchKeyEvent(event)
        }

        // ── BACK gesture ──

        private fun backGesture(event: KeyEvent) {
            menu.lastBackKeyMs = SystemClock.uptimeMillis()
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount != 0) {
                        // An auto-repeat before BACK_HOLD_MS elapses means the key is held, so the
                        // hold fires at once instead of waiting for the timer.
                        if (backHeld && !backLong) { // auto-repeat inside the grace → hold now
                            main.removeCallbacks(backHold)
                            backHold.run()
                        }
                        return
                    }
                    // A fresh press while the menu is open goes to the menu instead of starting a
                    // gesture.
                    if (menu.isOpen) {
                        menu.dispatchKeyEvent(event)
                        return
                    }
                    backTracked = true
                    backHeld = true
                    backLong = false
                    // A new press cancels the pending tap resolution, so taps keep adding up while
                    // each press starts within BACK_TAP_WINDOW_MS of the previous release.
                    main.removeCallbacks(backResolve)
                    main.postDelayed(backHold, BACK_HOLD_MS)
                }
                KeyEvent.ACTION_UP -> {
                    // An UP without a tracked DOWN, such as one whose DOWN went to the menu, is
                    // ignored.
                    if (!backTracked) return
                    backTracked = false
                    backHeld = false
                    main.removeCallbacks(backHold)
                    // The hold already fired. Its release ends the gesture without counting a tap.
                    if (backLong) return
                    // For example, two releases each followed by a new press within 200 ms give
                    // taps == 2 and a quick save. A third tap gives a load, and four or more also
                    // load.
                    backTaps++
                    main.postDelayed(backResolve, BACK_TAP_WINDOW_MS)
                }
            }
        }

        /**
         * A session without StateSupport counts as supporting states.
         */
        private val statesWork: Boolean
            get() = (session as? StateSupport)?.stateUnavailableReason == null

        /**
         * While the error overlay shows it owns the input: BACK presses the
         * overlay's BACK, pad keys go through the router (whose sink is the
         * overlay), and any other key goes to the overlay raw.
         */
        private fun errorKey(event: KeyEvent): Boolean {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the first DOWN presses the overlay's BACK. UPs and repeats are swallowed,
                // so one press gives one BACK.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    ui.onErrorPad(Pad.BACK, true)
                }
                return true
            }
            val padSources = listOf(InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_DPAD,
                InputDevice.SOURCE_JOYSTICK)
            // Pad keys go through the router, whose sink is the overlay while it shows.
            if (padSources.any { event.isFromSource(it) }) {
                router.onKeyEvent(event, system)
                return true
            }
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                ui.onErrorRawKey(event.keyCode)
            }
            return true
        }

        fun dispatchMotion(event: MotionEvent): Boolean = when {
            ui.isErrorShowing -> {
                // The overlay owns the controller: route, then consume.
                router.onMotionEvent(event, system)
                true
            }
            menu.isOpen -> menu.dispatchGenericMotionEvent(event)
            else -> router.onMotionEvent(event, system)
        }

        private fun onHotkey(event: HotkeyEvent) {
            when (event) {
                HotkeyEvent.ToggleMenu -> menu.toggle()
                is HotkeyEvent.Run -> if (!menu.isOpen) runAction(event.action)
                is HotkeyEvent.Release -> setFastForward(false)
            }
        }

        private fun runAction(action: MenuAction) {
            when (action) {
                MenuAction.FAST_FORWARD -> setFastForward(true)
                MenuAction.CLOSE_GAME -> session.close()
                MenuAction.SAVE_STATE -> worker.execute {
                    // An exception counts as a failed save.
                    val saved = runCatching { session.saveStateKeepingUndo(QUICK_SLOT) }
                        .getOrDefault(false)
                    if (saved) noteQuickState(true)
                    toast(if (saved) "State saved" else "Save failed")
                }
                MenuAction.LOAD_STATE -> worker.execute {
                    val loaded = runCatching { session.loadState(QUICK_SLOT) }.getOrDefault(false)
                    toast(if (loaded) "State loaded" else "Load failed (empty slot?)")
                }
                else -> {}
            }
        }

        private fun setFastForward(fastForwarding: Boolean) {
            // An unchanged state is a no-op, so repeated releases don't reach the core.
            if (fastForwarding == this.fastForwarding) return
            val support = (session as? FastForwardSupport)?.takeIf { it.fastForwardAvailable }
            if (support != null) {
                // The flag flips before the core applies it, so the UI sees the new state at once.
                // It is reverted only when enabling fails. A failed disable stays recorded as off.
                this.fastForwarding = fastForwarding
                worker.execute {
                    val applied = runCatching { support.setFastForward(fastForwarding) }
                        .getOrDefault(false)
                    if (fastForwarding && !applied) {
                        this.fastForwarding = false
                        if (!ffNoticeShown) {
                            ffNoticeShown = true
                            toast("Fast forward isn't available for this game")
                        }
                    }
                }
                return
            }
            // Without support, only the first enable attempt shows a notice. Disabling is silent.
            if (fastForwarding && !ffNoticeShown) {
                ffNoticeShown = true
                toast("Fast forward isn't available for this game")
            }
        }

        private fun toggleFastForward() {
            setFastForward(!fastForwarding)
            val support = session as? FastForwardSupport
            // The toast reads the flag just set by setFastForward, before the worker has applied
            // it.
            if (support != null && support.fastForwardAvailable) {
                toast(if (fastForwarding) "Fast forward on" else "Fast forward off")
            }
        }

        private fun toast(text: String) {
            ui.notice(text)
        }

        /** Records in the shared save root whether the quick-state slot holds a
         *  state for the launched core + game. */
        private fun noteQuickState(exists: Boolean) {
            // Nothing is recorded unless the launch Intent names both the core and the game key.
            val intent = activity.intent ?: return
            val core = intent.getStringExtra("nebulos.core") ?: return
            val gameKey = intent.getStringExtra("nebulos.gameKey") ?: return
            QuickState.INSTANCE.note(SaveRoot.current(activity), core, gameKey, exists)
        }

        /** Canonical error overlay. Forwards to [NebulosUi.error]. */
        @JvmOverloads
        fun error(core: String, message: String, fatal: Boolean = false): Boolean =
            ui.error(core, message, fatal)

        /** Small, non-blocking notice. Forwards to [NebulosUi.notice]. */
        @JvmOverloads
        fun notice(message: CharSequence, durationMs: Long = NoticeSlot.DEFAULT_MS) =
            ui.notice(message, durationMs)

        /** The perf target knob (10..240). Forwards to [PerfHints]. */
        fun setTargetFps(hz: Int) {
            // Values outside 10..240 are ignored without notice.
            if (hz in 10..240) perf.setTargetFps(hz)
        }

        /**
         * Loading progress on the shared overlay — forwards to [NebulosUi].
         */
        @JvmOverloads
        fun setLoadingProgress(fraction: Float, label: String? = null): Boolean =
            ui.setLoadingProgress(fraction, label)

        /** Shared-overlay caption — forwards to [NebulosUi]. */
        fun setLoadingText(text: String?): Boolean = ui.setLoadingText(text)

        /** Call once the game is running: runs the quick-state auto-load when
         *  due, otherwise drops the loading overlay right away. */
        fun onGameReady() {
            gameReady = true
            // When the auto-load starts, the loading overlay stays up until it finishes or times
            // out.
            if (startAutoLoad()) return
            ui.onGameReady()
            perf.gameReady()
        }

        /** Variant of [onGameReady] that holds the overlay through [PictureGate]
         *  until the game shows a picture. */
        @JvmOverloads
        fun onGameReadyAfterPicture(
            latchFrames: Long = 0L,
            targetFps: Int = 58,
            hold: () -> Boolean = { true },
        ) {
            gameReady = true
            // The same picture-gated reveal runs directly or after the auto-load.
            val showGame: () -> Unit = {
                PictureGate.hold(activity, this, latchFrames, ready = hold, targetFps = targetFps) {
                    ui.onGameReady()
                    perf.gameReady()
                }
            }
            if (startAutoLoad(showGame)) return
            showGame()
        }

        /**
         * Loads the quick-state slot before the game is shown, unless the launch
         * Intent asked for a resume or a fresh start, states don't work, the
         * core already booted into a state, or the slot is empty. Returns true
         * when the load was started; [boot] (or the plain ready path) then runs
         * on the main thread once it finished or timed out.
         */
        private fun startAutoLoad(boot: (() -> Unit)? = null): Boolean {
            val extras = activity.intent?.extras
            // Any extra whose key starts with "resume" (any case) and whose value is Boolean true
            // counts as a resume request. A string "true" does not count.
            val resume = extras?.keySet()
                ?.any { it.startsWith("resume", true) && extras.get(it) == true } == true
            val freshStart = activity.intent?.getBooleanExtra("nebulos.fresh_start", false) == true
            if (resume || freshStart || !statesWork) return false
            val bootState = session as? NativeBootState
            if (bootState != null && bootState.bootedIntoState) return false
            val provider = session as? StateSlotProvider ?: return false
            // A throwing slotInfo counts as an empty slot. The record is then synced to what the
            // slot really holds, before deciding.
            val exists = runCatching { provider.slotInfo(QUICK_SLOT).exists }.getOrDefault(false)
            noteQuickState(exists)
            if (!exists) return false
            autoLoading = true
            worker.execute {
                // The load runs on its own thread so the worker can stop waiting at
                // AUTO_LOAD_MAX_MS. Retrying every 150 ms for 8000 ms gives about 53 attempts, so
                // the 30 s join only expires if a single loadState call hangs. Work queued behind
                // it waits meanwhile.
                val loader = Thread {
                    // Retry the load for a while: the core may not accept it yet.
                    val deadline = SystemClock.uptimeMillis() + 8000L
                    var loaded = false
                    while (!loaded && SystemClock.uptimeMillis() < deadline) {
                        loaded = runCatching { session.loadState(QUICK_SLOT) }.getOrDefault(false)
                        if (!loaded) {
                            try {
                                Thread.sleep(150L)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
                loader.isDaemon = true
                loader.name = "nebulos-autoload"
                loader.start()
                loader.join(AUTO_LOAD_MAX_MS)
                if (loader.isAlive) {
                    Log.w(
                        "NebulosUi",
                        "saved-state auto-load did not finish in $AUTO_LOAD_MAX_MS ms: showing the game anyway",
                    )
                }
                // Clearing the flag and showing the game happen on the main thread, whether the
                // load succeeded, failed or timed out.
                main.post {
                    autoLoading = false
                    if (boot != null) {
                        boot()
                    } else {
                        ui.onGameReady()
                        perf.gameReady()
                    }
                }
            }
            return true
        }

        fun onPause() {
            // Held inputs are released so nothing stays pressed while paused.
            router.releaseAll()
        }

        fun onDestroy() {
            perf.stop()
            menu.detach()
            ui.destroy()
            NebulosUi.unregister(activity)
            router.releaseAll()
            worker.shutdown()
            // Pending BACK timers are dropped so they can't open the menu or save after destroy.
            main.removeCallbacks(backHold)
            main.removeCallbacks(backResolve)
        }
    }

    /**
     * The tap window is measured from each release.
     */
    private const val BACK_TAP_WINDOW_MS = 200L
    /**
     * A press held this long counts as a hold and toggles fast-forward.
     */
    private const val BACK_HOLD_MS = 450L
    // How long the auto-load waits for its load thread before the game is
    // shown anyway.
    private const val AUTO_LOAD_MAX_MS = 30_000L
}
