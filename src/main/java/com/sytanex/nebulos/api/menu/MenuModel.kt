package com.sytanex.nebulos.api.menu

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sytanex.nebulos.api.CoreSession
import com.sytanex.nebulos.api.FastForwardSupport
import com.sytanex.nebulos.api.MenuAction
import com.sytanex.nebulos.api.NebulosCoreHost
import com.sytanex.nebulos.api.OptionCycleSupport
import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.PsFace
import com.sytanex.nebulos.api.SecondToggleOptionSupport
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.ToggleOptionSupport
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The in-game menu state machine. Top level: Load State, Save State, Fast
 * Forward (hold), Change Controller Mapping, Close Game. Save State, Load State
 * and Fast Forward act directly; the other rows expand in place (controller
 * binds, hotkeys, a Yes/No confirm for Close Game).
 *
 * Several input sources converge on one [nav] vocabulary:
 *  - physical controller key events + MotionEvent axes ([onKeyEvent]/[onMotionEvent])
 *  - taps on a row ([select])
 *  - pad input ([onPad])
 * Raw capture for binds/hotkeys is [onKeyEvent]-first, with a
 * [CAPTURE_TIMEOUT_MS] auto-cancel so a missed event can't leave the menu
 * stuck in capture mode. Save/Load run off the main thread: saving closes the
 * menu first, loading shows a status line. Confirming close runs the session
 * teardown inline.
 */
class MenuModel(
    val session: CoreSession,
    val system: System = System.OTHER,
    val mapping: MappingBackend,
    val hotkeys: HotkeyBackend,
    var gate: MenuInputGate = NoopMenuInputGate,
    /** Run after the menu closes. */
    var onDismiss: () -> Unit = {},
    /** Run when Fast Forward is activated, after the menu closes. */
    var onFastForward: () -> Unit = {},
    /** Reads whether fast forward is currently engaged. */
    var isFastForwarding: () -> Boolean = { false },
    /** Transient message shown outside the menu (save result). */
    var notice: (String) -> Unit = {},
    /** Number of state slots. */
    val slots: Int = 10,
) {
    /** Whether the menu is showing. */
    var isOpen by mutableStateOf(false)
        private set

    /** Expanded sub-view, or null = top level. */
    var expanded by mutableStateOf<MenuAction?>(null)
        private set

    /** Focused row index in [rows]. */
    var cursor by mutableStateOf(0)
        private set

    /** Transient feedback line (loading, errors). */
    var status by mutableStateOf("")
        private set

    /** Pad awaiting a physical button press for its bind. */
    var capturingPad by mutableStateOf<Pad?>(null)
        private set

    /** Action awaiting a hotkey combo. */
    var capturingHotkey by mutableStateOf<MenuAction?>(null)
        private set

    /** Bumps when bindings change so row labels refresh. */
    var revision by mutableStateOf(0)
        private set

    /** A previous save is stashed ([StateUndoSupport]); drives the
     *  [MenuRowModel.Undo] row. Set asynchronously by [refreshUndo]. */
    private var undoOk by mutableStateOf(false)

    /** True while a bind or hotkey capture is pending. */
    val capturing: Boolean get() = capturingPad != null || capturingHotkey != null

    /** True when the active capture is driven by raw key/motion dispatch
     *  (as opposed to a backend's own listener). */
    val capturingRaw: Boolean
        get() = (capturingPad != null && !mapping.liveCapture) ||
            (capturingHotkey != null && !hotkeys.liveCapture)

    /** Why save/load is unavailable, or null when state is supported. */
    val stateUnavailableReason: String? get() = (session as? StateSupport)?.stateUnavailableReason

    /** Invoked after a successful save to slot 1. */
    var onQuickSaved: (() -> Unit)? = null

    /** Whether the session was paused by [open] and still awaits a resume. */
    private var wasPausedByUs = false

    /** Rows in list order, including the expanded sub-view. */
    internal val rows: List<MenuRowModel>
        get() {
            val out = mutableListOf<MenuRowModel>()
            for (a in TOP) {
                // The undo row goes just before Fast Forward once a previous
                // save exists and save states are actually available.
                if (a == MenuAction.FAST_FORWARD && undoOk && stateUnavailableReason == null) {
                    // This is added before the Fast Forward skip below, so the undo row still
                    // shows when the session lacks FastForwardSupport.
                    out += MenuRowModel.Undo
                }
                // Fast Forward is only offered by sessions that support it;
                // config rows (option, toggles) sit just above Close Game.
                if (a == MenuAction.FAST_FORWARD && session !is FastForwardSupport) continue
                // The config rows always come in the order Option, Toggle, Toggle2, directly above
                // Close Game.
                if (a == MenuAction.CLOSE_GAME && getOption() != null) out += MenuRowModel.Option
                if (a == MenuAction.CLOSE_GAME && getToggle() != null) out += MenuRowModel.Toggle
                if (a == MenuAction.CLOSE_GAME && getToggle2() != null) out += MenuRowModel.Toggle2
                out += MenuRowModel.Top(a)
                if (a == expanded) when (a) {
                    MenuAction.CLOSE_GAME -> {
                        out += MenuRowModel.Confirm(yes = true)
                        out += MenuRowModel.Confirm(yes = false)
                    }
                    MenuAction.CHANGE_CONTROLLER_MAPPING -> {
                        for (p in mapping.pads) out += MenuRowModel.Bind(p)
                        out += MenuRowModel.Reset
                    }
                    MenuAction.SET_HOTKEYS -> {
                        for (ha in hotkeys.actions) out += MenuRowModel.Hot(ha)
                        out += MenuRowModel.Reset
                    }
                    MenuAction.SAVE_STATE, MenuAction.LOAD_STATE, MenuAction.FAST_FORWARD -> {}
                }
            }
            return out
        }

    /** Navigation order of [rows]: the second top-level row shares a line with
     *  the first, every top-level or config row starts a group with the rows
     *  below it, and the groups run in reverse. */
    val displayOrder: List<Int> get() {
        val rs = rows
        val groups = mutableListOf<MutableList<Int>>()
        for (i in rs.indices) {
            // Index 1 (Save State) shares the line with index 0 and is reached only through
            // LEFT/RIGHT, never through UP/DOWN.
            if (i == 1 && rs[0] is MenuRowModel.Top && rs[i] is MenuRowModel.Top) continue
            val row = rs[i]
            val startsGroup = row == MenuRowModel.Option || row == MenuRowModel.Toggle ||
                row == MenuRowModel.Toggle2 || row == MenuRowModel.Undo || row is MenuRowModel.Top
            if (!startsGroup && groups.isNotEmpty()) groups.last().add(i)
            else groups.add(mutableListOf(i))
        }
        // Worked example with Fast Forward supported, no undo or config rows and nothing expanded:
        // rows 0..4 are Load, Save, Fast Forward, Mapping, Close; index 1 is skipped, giving
        // groups [0], [2], [3], [4], so the order is [4, 3, 2, 0]. With Close Game expanded
        // (Confirm rows 5 and 6) the order is [4, 5, 6, 3, 2, 0].
        return groups.asReversed().flatMap { it }
    }

    private fun getOption(): OptionCycleSupport? =
        (session as? OptionCycleSupport)?.takeIf { it.optionAvailable }

    private fun getToggle(): ToggleOptionSupport? =
        (session as? ToggleOptionSupport)?.takeIf { it.toggleAvailable }

    private fun getToggle2(): SecondToggleOptionSupport? =
        (session as? SecondToggleOptionSupport)?.takeIf { it.secondToggleAvailable }

    /** Current config row label (core-supplied), or null when unavailable. */
    val optionText: String? get() {
        // Reading revision makes composers of this label recompose after each change.
        revision // recompose after cycling an option
        val o = getOption() ?: return null
        return "${o.optionLabel}: ${o.optionValue()}"
    }

    /** Current boolean toggle row label, or null when unavailable. */
    val toggleText: String? get() {
        revision
        val t = getToggle() ?: return null
        return "${t.toggleLabel}: ${if (t.toggleValue()) "On" else "Off"}"
    }

    /** The second independent boolean toggle row label, or null. */
    val toggle2Text: String? get() {
        revision
        val t = getToggle2() ?: return null
        return "${t.secondToggleLabel}: ${if (t.secondToggleValue()) "On" else "Off"}"
    }

    /** In-menu label for [pad]: its name, followed by the PlayStation face
     *  name in parentheses on PlayStation systems. */
    fun padLabel(pad: Pad): String {
        val plain = pad.name
        val face = if (system.family == System.Family.PLAYSTATION) PsFace.Companion.of(pad) else null
        if (face == null) return plain
        val letter = face.name.lowercase().replaceFirstChar { it.uppercase() }
        return "$plain ($letter)"
    }

    /** Tap/click a row by index: a pending capture is cancelled, then the
     *  focus jumps to the row and activates it. */
    fun select(i: Int) {
        if (!isOpen) return
        if (capturing) cancelCapture()
        // rows always holds at least Load, Save, Mapping and Close, so lastIndex is never below 0.
        cursor = i.coerceIn(0, rows.lastIndex)
        nav(MenuNav.SELECT)
    }

    /** Open or close the menu. */
    fun toggle() = if (isOpen) close() else open()

    fun open() {
        if (isOpen) return
        isOpen = true
        expanded = null
        // Focus Save State.
        cursor = 1
        // This matches the focused Save State cell (index 1).
        lastPair = 1
        status = ""
        capturingPad = null
        capturingHotkey = null
        gate.setMenuOpen(true)
        refreshUndo()
        session.pause()
        wasPausedByUs = true
    }

    /** Ask the frontend (if undo-save capable) whether a stashed previous save
     *  exists, off the main thread; the row appears once it answers true. */
    private fun refreshUndo() {
        // Without StateUndoSupport, undoOk stays false and the undo row never appears.
        val undo = session as? StateUndoSupport ?: return
        worker.execute {
            // A failing check counts as no undo available.
            val ok = runCatching { undo.canUndoSave(1) }.getOrDefault(false)
            // undoOk is Compose state and is written only on the main thread.
            main.post { undoOk = ok }
        }
    }

    /** Close the menu. With [wasPaused], the session paused by [open] is
     *  resumed. [onDismiss] fires either way. */
    fun close(wasPaused: Boolean = true) {
        if (!isOpen) return
        isOpen = false
        expanded = null
        capturingPad = null
        capturingHotkey = null
        // Pending capture-timeout and repeat callbacks are dropped so neither fires after the menu
        // has closed.
        main.removeCallbacks(timeout)
        repeatPad = null
        main.removeCallbacks(repeater)
        mapping.cancelCapture()
        hotkeys.cancelCapture()
        gate.setMenuOpen(false)
        if (wasPaused && wasPausedByUs) {
            // Only a pause made by open() is undone, and only once.
            wasPausedByUs = false
            session.resume()
        }
        onDismiss()
    }

    /** Column last focused on the shared first line (0 or 1). */
    private var lastPair = 0

    /** Resolve a D-pad/stick direction + select/back from any source. */
    fun nav(nav: MenuNav) {
        if (!isOpen) return
        if (capturing) {
            if (nav == MenuNav.BACK) cancelCapture()   // back abandons capture
            return
        }
        val rs = rows
        when (nav) {
            MenuNav.UP, MenuNav.DOWN -> {
                // Move through [displayOrder], not list order.
                if (cursor < PAIR) lastPair = cursor
                val order = displayOrder
                // Both cells of the shared first line map to index 0 in displayOrder, because
                // index 1 is never listed there.
                val pos = order.indexOf(if (cursor < PAIR) 0 else cursor)
                // Adding order.size keeps the sum non-negative before the modulo, so stepping
                // wraps at both ends. A cursor missing from the order counts as position 0. With
                // order [4, 3, 2, 0], DOWN from cursor 2 (position 2) lands on 0, which resolves
                // to the remembered column.
                val npos = (order.size + (if (pos < 0) 0 else pos) + (if (nav == MenuNav.UP) -1 else 1)) % order.size
                val tgt = order[npos]
                cursor = if (tgt == 0) lastPair else tgt
            }
            // On the shared first line LEFT/RIGHT pick a column; elsewhere
            // they step the focused option row.
            MenuNav.LEFT -> if (cursor < PAIR) {
                cursor = 0
                lastPair = 0
            } else rs.getOrNull(cursor)?.let { stepOption(it, forward = false) }
            MenuNav.RIGHT -> if (cursor < PAIR) {
                cursor = 1
                lastPair = 1
            } else rs.getOrNull(cursor)?.let { stepOption(it, forward = true) }
            // BACK collapses an open sub-view first (cursor lands on the entry
            // that opened it), then closes the menu from the top level.
            MenuNav.BACK -> if (expanded != null) collapse() else close()
            MenuNav.SELECT -> rs.getOrNull(cursor)?.let { activate(it) }
        }
    }

    private fun collapse() {
        val e = expanded ?: return
        expanded = null
        // Focus returns to the row that opened the sub-view.
        cursor = rowIndex(e)
        status = ""
    }

    /** Activate the focused row (controller A / Enter / tap). */
    private fun activate(row: MenuRowModel) {
        when (row) {
            is MenuRowModel.Top -> {
                if (isDisabled(row.action)) { status = stateUnavailableReason ?: ""; return }
                // Fast Forward closes the menu, then hands off to the host.
                if (row.action == MenuAction.FAST_FORWARD) { close(); onFastForward(); return }
                // Save/Load State act directly on the default slot.
                if (row.action == MenuAction.SAVE_STATE || row.action == MenuAction.LOAD_STATE) {
                    doState(save = row.action == MenuAction.SAVE_STATE); return
                }
                // Activating the open entry again collapses it.
                if (expanded == row.action) collapse()
                else {
                    expanded = row.action
                    status = ""
                    // This focuses the first child row, directly below its opener.
                    cursor = rowIndex(row.action) + 1
                }
            }
            is MenuRowModel.Slot -> doState(save = expanded == MenuAction.SAVE_STATE, slot = row.slot)
            is MenuRowModel.Confirm -> if (row.yes) {
                status = "Closing..."
                val s = session
                // The menu closes before teardown, so the gate, the resume and onDismiss all run
                // against a session that has not yet been closed.
                close()
                s.close()   // the real teardown
            } else collapse()
            is MenuRowModel.Bind -> {
                val p = row.pad
                capturingPad = p
                status = "Press a button for ${p.name}"
                armTimeout()
                // Backends with a live listener capture from the controller
                // themselves; either path (dispatched key OR heard button) binds.
                if (mapping.liveCapture) mapping.beginCapture(p) { ok ->
                    if (capturingPad == p) {
                        // Only the capture that registered this callback may finish it. If that
                        // capture was cancelled, timed out or replaced since then, the pad no
                        // longer matches and the result is dropped.
                        capturingPad = null
                        revision++
                        status = if (ok) "Bound ${p.name}" else "Cancelled"
                    }
                }
            }
            is MenuRowModel.Hot -> {
                val a = row.action
                capturingHotkey = a
                // Stale combo state from an earlier capture is cleared.
                heldCombo.clear()
                comboPeak = emptySet()
                status = "Hold buttons, then release"
                armTimeout()
                if (hotkeys.liveCapture) hotkeys.beginCapture(a) { ok ->
                    if (capturingHotkey == a) {
                        // Same guard as for binds: a late result from an abandoned hotkey capture
                        // changes nothing.
                        capturingHotkey = null
                        revision++
                        status = if (ok) "Hotkey set" else "Cancelled"
                    }
                }
            }
            MenuRowModel.Option -> {
                val o = getOption() ?: return
                val ok = runCatching { o.cycleOption() }.getOrDefault(false)
                revision++
                status = if (ok) "${o.optionLabel}: ${o.optionValue()}"
                    else "Could not change ${o.optionLabel}"
            }
            MenuRowModel.Toggle -> {
                val t = getToggle() ?: return
                val ok = runCatching { t.toggle() }.getOrDefault(false)
                revision++
                status = if (ok) toggleText.orEmpty() else "Could not change ${t.toggleLabel}"
            }
            MenuRowModel.Toggle2 -> {
                val t = getToggle2() ?: return
                val ok = runCatching { t.secondToggle() }.getOrDefault(false)
                revision++
                status = if (ok) toggle2Text.orEmpty() else "Could not change ${t.secondToggleLabel}"
            }
            MenuRowModel.Undo -> {
                status = "Restoring..."
                val undo = session as? StateUndoSupport
                worker.execute {
                    // Without StateUndoSupport this reports "Nothing to undo".
                    val ok = runCatching { undo?.undoSave(1) == true }.getOrDefault(false)
                    main.post {
                        revision++
                        refreshUndo()   // the stash is gone after use
                        cursor = 0     // the undo row may vanish
                        status = if (ok) "Previous save restored (Load State to use it)" else "Nothing to undo"
                    }
                }
            }
            MenuRowModel.Reset -> {
                // Inside Set Hotkeys reset the hotkeys, otherwise the controller mapping.
                if (expanded == MenuAction.SET_HOTKEYS) hotkeys.resetToDefaults()
                else mapping.resetToDefaults()
                revision++
                status = "Reset to defaults"
            }
            MenuRowModel.ClearHotkey -> {}
        }
    }

    // A single thread runs saves, loads and undo checks in submission order. Being a daemon
    // thread, it does not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nebulos-state").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /** Stop listening for a dead capture and say so (12 s with no press). */
    private val timeout = Runnable {
        // The timeout may fire after the capture already ended, by a bind or a cancel, and in that
        // case it does nothing.
        if (capturing) {
            cancelCapture()
            status = "Capture timed out"
        }
    }

    private fun armTimeout() {
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, CAPTURE_TIMEOUT_MS)
    }

    /** Cancel pending capture, leaving the row as it was. One place so the
     *  timeout and the BACK-cancel can't disagree. */
    private fun cancelCapture() {
        // Backends are told to cancel only when a capture was actually pending. comboPeak is left
        // as it is and is reset when the next hotkey capture starts.
        val was = capturing
        capturingPad = null
        capturingHotkey = null
        heldCombo.clear()
        status = ""
        main.removeCallbacks(timeout)
        if (was) {
            mapping.cancelCapture()
            hotkeys.cancelCapture()
        }
    }

    /** Cursor index for [action] in the current layout. */
    private fun rowIndex(action: MenuAction): Int {
        val rs = rows
        val i = rs.indexOfFirst { it is MenuRowModel.Top && it.action == action }
        // An action with no row, such as Fast Forward without support, falls back to index 0.
        return if (i < 0) 0 else i
    }

    /** Save/Load are disabled while save states are unavailable; activating
     *  them shows the reason. */
    fun isDisabled(action: MenuAction) =
        (action == MenuAction.SAVE_STATE || action == MenuAction.LOAD_STATE) &&
            stateUnavailableReason != null

    /** LEFT/RIGHT on a config row: the option row cycles back or forward,
     *  toggle rows just toggle. */
    private fun stepOption(row: MenuRowModel, forward: Boolean) {
        when (row) {
            MenuRowModel.Option -> {
                // Forward cycling reuses activate. Backward cycling leaves the status unchanged on
                // failure.
                if (forward) return activate(row)
                val o = getOption() ?: return
                val ok = runCatching { o.cycleOptionBack() }.getOrDefault(false)
                revision++
                if (ok) status = "${o.optionLabel}: ${o.optionValue()}"
            }
            // Toggles have no direction, so both LEFT and RIGHT flip them.
            MenuRowModel.Toggle, MenuRowModel.Toggle2 -> activate(row)
            else -> {}
        }
    }

    /** One state op (save or load) off the main thread. Save closes the menu
     *  first without resuming; the game resumes once the write has finished
     *  and the result is shown through [notice]. Loading keeps the menu open
     *  on failure and closes it on success. */
    private fun doState(save: Boolean, slot: Int = 1) {
        if (isDisabled(if (save) MenuAction.SAVE_STATE else MenuAction.LOAD_STATE)) {
            status = stateUnavailableReason ?: ""; return
        }
        if (save) {
            // The session stays paused while the write runs; the posted result resumes it once the
            // write has finished.
            close(wasPaused = false)
        } else {
            status = "Loading..."
        }
        worker.execute {
            // An exception counts as failure.
            val ok = runCatching {
                if (save) session.saveStateKeepingUndo(slot) else session.loadState(slot)
            }.getOrDefault(false)
            main.post {
                // Refresh slot-dependent labels.
                revision++
                if (save) {
                    // The save may have changed whether an undo is available.
                    refreshUndo()
                    // Only a successful save to the default slot counts as a quick save.
                    if (ok && slot == NebulosCoreHost.QUICK_SLOT) onQuickSaved?.invoke()
                    // The write is finished: resume the game paused by [open]
                    // unless the menu was reopened meanwhile.
                    if (!isOpen && wasPausedByUs) {
                        // If the menu was reopened meanwhile, open() paused again and owns the
                        // resume, so nothing is resumed here.
                        wasPausedByUs = false
                        session.resume()
                    }
                    notice(if (ok) "State saved" else "Save failed")
                } else if (ok) {
                    // Success closes the menu and resumes the session paused by open().
                    close()
                } else {
                    status = "No saved state"
                }
            }
        }
    }

    // --- sources ---

    /** Sink for raw key events while the menu is open; every event is consumed.
     *  DPAD navigates; Enter/A/DPAD center select; Back/Esc/B go back;
     *  Home/Mode close the menu. While capturing, BACK cancels and the next
     *  key-down is the bind (or part of the hotkey combo). */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!isOpen) return false
        val key = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        capturingPad?.let { p ->
            if (key == KeyEvent.KEYCODE_BACK && isDown) { cancelCapture(); return true }
            // Key auto-repeat is ignored so that holding a button cannot bind it twice.
            if (isDown && event.repeatCount == 0) {
                if (mapping.bind(p, event)) {
                    capturingPad = null
                    // The live listener is stopped too, so it cannot report a second bind for the
                    // same pad.
                    mapping.cancelCapture()
                    revision++
                    status = "Bound ${p.name}"
                }
            }
            // Every key is consumed during a capture, so nothing reaches navigation.
            return true
        }

        capturingHotkey?.let { a ->
            if (key == KeyEvent.KEYCODE_BACK && isDown) { cancelCapture(); return true }
            if (isDown) {
                heldCombo.add(key)
                // The peak only grows during a capture: it is the union of every key pressed since
                // capture began, even keys released before others were pressed.
                comboPeak = comboPeak + key
            } else {
                // Releasing the last held key assigns the peak combo.
                heldCombo.remove(key)
                // A release that finds nothing held and nothing recorded is ignored, so the
                // release of the button that started the capture cannot assign an empty combo.
                if (heldCombo.isEmpty() && comboPeak.isNotEmpty()) {
                    hotkeys.assign(a, comboPeak)
                    hotkeys.cancelCapture()
                    comboPeak = emptySet()
                    capturingHotkey = null
                    revision++
                    status = "Hotkey set"
                }
            }
            return true
        }

        if (isDown) when (key) {
            // Repeats are ignored so a held key cannot reopen and close the menu in turn.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BUTTON_MODE ->
                if (event.repeatCount == 0) close()
            // BACK: one step up. Inside a sub-view collapse to the menu, from
            // the menu close it.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B ->
                if (event.repeatCount == 0) nav(MenuNav.BACK)
            KeyEvent.KEYCODE_DPAD_UP -> nav(MenuNav.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> nav(MenuNav.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> nav(MenuNav.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> nav(MenuNav.RIGHT)
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_DPAD_CENTER -> if (event.repeatCount == 0) nav(MenuNav.SELECT)
        }
        // Every key is consumed while the menu is open, including unmapped ones and key-ups.
        return true
    }

    private var lastAxisNav = 0L

    /** Analog stick: one nav per deflection edge, re-armed on return to center. */
    fun onMotionEvent(event: MotionEvent): Boolean {
        if (!isOpen) return false
        // Non-joystick motion is left to other handlers.
        if ((event.source and InputDevice.SOURCE_JOYSTICK) == 0) return false
        // An analog-trigger bind captures from motion.
        capturingPad?.let { p ->
            if (mapping.bind(p, event)) {
                capturingPad = null
                mapping.cancelCapture()
                revision++
                status = "Bound ${p.name}"
            }
            return true
        }
        if (capturing) return true
        // Prefer the hat (d-pad) axis when deflected, else the stick's Y axis.
        val v = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.5f)
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        else
            event.getAxisValue(MotionEvent.AXIS_Y)
        val now = SystemClock.uptimeMillis()
        when {
            // An input is acted on past 0.6 and re-armed below 0.3, and between the two nothing
            // happens. A deflection held past 0.6 steps again every 180 ms.
            abs(v) > 0.6f && now - lastAxisNav > 180 -> {
                lastAxisNav = now
                nav(if (v < 0) MenuNav.UP else MenuNav.DOWN)
            }
            // Resetting to 0 makes the next deflection fire at once, since uptime is always past
            // 180 ms.
            abs(v) < 0.3f -> lastAxisNav = 0
        }
        return true
    }

    /** Pad input. The first three face buttons select, go back and clear the
     *  focused hotkey; directions navigate. Vertical moves happen on press and
     *  then auto-repeat while held: the first step waits REPEAT_DELAY_MS, then
     *  a step every REPEAT_MS until the pad releases. */
    fun onPad(pad: Pad, down: Boolean) {
        if (!isOpen) return
        // Releasing a pad other than the one repeating leaves the repeat running.
        if (!down) {
            // Releasing the held nav pad stops the repeat.
            if (repeatPad == pad) { repeatPad = null; main.removeCallbacks(repeater) }
            return
        }
        when (pad) {
            Pad.DPAD_DOWN, Pad.DPAD_UP, Pad.LS_DOWN, Pad.LS_UP -> {
                padNav(pad)
                // A new vertical press replaces any earlier repeat, so at most one repeat chain
                // runs at a time.
                repeatPad = pad
                main.removeCallbacks(repeater)
                main.postDelayed(repeater, REPEAT_DELAY_MS)
            }
            else -> when (pad.ordinal) {
                // The pad's ordinal decides which face button it is. Ordinals 0..2 never reach
                // padNav.
                0 -> nav(MenuNav.SELECT)
                1 -> nav(MenuNav.BACK)
                // Clears the focused hotkey; inert on any other row.
                2 -> {
                    val h = rows.getOrNull(cursor) as? MenuRowModel.Hot
                    if (h != null) {
                        hotkeys.clear(h.action)
                        revision++
                        status = "Cleared"
                    }
                }
                else -> padNav(pad)
            }
        }
    }

    // --- auto-repeat for held nav pads ---

    /** The nav pad currently held (null when none). */
    private var repeatPad: Pad? = null

    private val repeater = object : Runnable {
        override fun run() {
            // The chain ends once repeatPad has been cleared by release or close().
            val p = repeatPad ?: return
            padNav(p)
            main.postDelayed(this, REPEAT_MS)
        }
    }

    /** One nav step for a d-pad/left-stick press (also the held-repeat tick). */
    private fun padNav(pad: Pad) = when (pad) {
        Pad.DPAD_UP, Pad.LS_UP -> nav(MenuNav.UP)
        Pad.DPAD_DOWN, Pad.LS_DOWN -> nav(MenuNav.DOWN)
        Pad.DPAD_LEFT, Pad.LS_LEFT -> nav(MenuNav.LEFT)
        Pad.DPAD_RIGHT, Pad.LS_RIGHT -> nav(MenuNav.RIGHT)
        else -> Unit
    }

    companion object {
        /** Top-level row order. */
        val TOP = listOf(
            MenuAction.LOAD_STATE,
            MenuAction.SAVE_STATE,
            MenuAction.FAST_FORWARD,
            MenuAction.CHANGE_CONTROLLER_MAPPING,
            MenuAction.CLOSE_GAME,
        )

        /** A capture with no input for this long is cancelled. */
        const val CAPTURE_TIMEOUT_MS = 12_000L
        /** Rows below this index share the first line (two columns). */
        const val PAIR = 2
        /** Display title of a top-level row. */
        fun title(a: MenuAction) = when (a) {
            MenuAction.SAVE_STATE -> "Save State"
            MenuAction.LOAD_STATE -> "Load State"
            MenuAction.FAST_FORWARD -> "Fast Forward (hold)"
            MenuAction.CHANGE_CONTROLLER_MAPPING -> "Change Controller Mapping"
            MenuAction.CLOSE_GAME -> "Close Game"
            MenuAction.SET_HOTKEYS -> "Set Hotkeys"
        }

        /** Hold a nav d-pad/stick this long before auto-repeat starts... */
        private const val REPEAT_DELAY_MS = 350L
        /** ...then step this often while it stays held (scroll speed). */
        private const val REPEAT_MS = 90L
    }
    /** Buttons currently held while capturing a combo. */
    private val heldCombo = mutableSetOf<Int>()
    /** LARGEST simultaneous set seen (combo = peak set once fully released). */
    private var comboPeak = emptySet<Int>()
}
