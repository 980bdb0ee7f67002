/*
 * Routes Android key and joystick motion events either into the core session or, while a menu is
 * open, into a menu pad sink, and also drives hotkeys, button rebinding and hotkey capture. The
 * key and motion handlers call refresh to pick up store changes, resolve a cached PadMapper for
 * the device and system, and pass its PadEvents to dispatch. In dispatch, an active hotkey capture
 * claims non-stick events first, then the hotkey manager, then the event goes to the core or the
 * menu. Values sent to the core are tracked in injected so a release can zero whatever is still
 * held. Starting a rebind or a capture clears the other and releases all input.
 */
package com.sytanex.nebulos.api.input

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import com.sytanex.nebulos.api.CoreSession
import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.System
import com.sytanex.nebulos.api.menu.MenuInputGate
import java.util.EnumMap

class InputRouter(
    private val session: CoreSession,
    val mappings: MappingStore,
    val hotkeyStore: HotkeyStore,
    private val hotkeyListener: HotkeyListener,
) : MenuInputGate {

    /**
     * Builds both stores over PrefsKeyValueStore instances made from the given context.
     */
    constructor(context: Context, session: CoreSession, listener: HotkeyListener) : this(
        session = session,
        mappings = MappingStore(PrefsKeyValueStore(context)),
        hotkeyStore = HotkeyStore(PrefsKeyValueStore(context)),
        hotkeyListener = listener,
    )

    private val hotkeys = HotkeyManager(hotkeyStore.load())
    /**
     * Revision snapshots let refresh detect store changes cheaply on each event.
     */
    private var hotkeyRev = hotkeyStore.revision
    private var mapRev = mappings.revision

    /**
     * Turning game input off zeroes every pad still held in the core; assigning the current value
     * again does nothing.
     */
    var gameInputEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) releaseHeld()
        }

    /**
     * Volatile so readers on other threads see the latest write; key events update it only for
     * gamepad-like sources.
     */
    @Volatile var lastDevice: DeviceInfo? = null
        private set
    /**
     * Uptime in milliseconds of the last hotkey event or hotkey-driven release.
     */
    @Volatile var lastHotkeyAtMs: Long = 0L
        private set
    var menuPadSink: PadSink? = null

    /**
     * Keyed by device id and system; entries are dropped in refresh when the mapping revision
     * changes.
     */
    private val mappers = HashMap<Pair<Int, System>, Pair<DeviceInfo, PadMapper>>()
    /**
     * Holds the last nonzero value sent per pad, so an absent pad means zero.
     */
    private val injected = EnumMap<Pad, Float>(Pad::class.java)
    /**
     * Skips repeated values. For a trigger moving from 0.3 to 0.7, it sends the axis and a button
     * press; moving from 0.7 to 0.6 sends only the axis.
     */
    private fun inject(pad: Pad, value: Float) {
        val previous = injected[pad] ?: 0f
        if (previous == value) return
        if (value == 0f) injected.remove(pad) else injected[pad] = value
        when {
            pad.isStick -> session.injectAxis(pad, value)
            pad.isTrigger -> {
                // Triggers report both the analog value and a digital press at half travel.
                session.injectAxis(pad, value)
                val was = previous >= 0.5f
                val now = value >= 0.5f
                if (was != now) session.injectButton(pad, now)
            }
            else -> session.injectButton(pad, value > 0f)
        }
    }

    /**
     * True when the key's bound pad appears in any hotkey combo, so such keys stay consumed even
     * while game input is off.
     */
    private fun isHotkeyKey(mapper: PadMapper, keyCode: Int): Boolean {
        val pad = mapper.profile.bindings[PhysicalControl.key(keyCode)] ?: return false
        return hotkeys.config.combos.values.any { combo -> combo.any { pad in it } }
    }

    private var hotkeyCapture: HotkeyCapture? = null
    /**
     * Reports null to the caller if the capture is cancelled; the completion callback clears it,
     * so onFinished runs once.
     */
    private var hotkeyCaptureCancel: (() -> Unit)? = null

    /**
     * Holds a rebind request until the next input event shows which device it applies to.
     */
    class PendingRebind(val target: Pad, val system: System?, val onState: (RebindState) -> Unit)
    private var rebind: RebindSession? = null
    private var pendingRebind: PendingRebind? = null

    /**
     * Pads the menu sink currently sees as down; cleared whenever the menu opens or closes.
     */
    private val sinkDown: EnumMap<Pad, Boolean> = EnumMap(Pad::class.java)

    private fun sink(pad: Pad, value: Float) {
        val sink = menuPadSink ?: return
        val wasDown = sinkDown[pad] == true
        // Sticks use hysteresis so menu navigation does not flicker around the threshold.
        val down = if (pad.isStick) {
            // A stick at 0.5 is not down until it reaches 0.6, and once down it stays down until
            // it falls below 0.3.
            if (wasDown) value >= 0.3f else value >= 0.6f
        } else value >= 0.5f
        if (down == wasDown) return
        if (down) sinkDown[pad] = true else sinkDown.remove(pad)
        sink.onPad(pad, down)
    }

    /**
     * Binds the pending request to the device that produced the first event after beginRebind.
     */
    private fun startPending(info: DeviceInfo) {
        val pending = pendingRebind ?: return
        pendingRebind = null
        rebind = RebindSession(mappings, info, pending.system, pending.onState).also { it.listen(pending.target) }
    }

    fun beginRebind(
        target: Pad,
        system: System? = null,
        onState: (RebindState) -> Unit,
    ) {
        cancelRebind()
        cancelHotkeyCapture()
        pendingRebind = PendingRebind(target, system, onState)
        // Releases everything so no pad stays held in the core while the next input is captured.
        releaseAll()
    }

    fun beginHotkeyCapture(action: HotkeyAction, onFinished: (Set<Pad>?) -> Unit) {
        cancelHotkeyCapture()
        cancelRebind()
        hotkeyCaptureCancel = { onFinished(null) }
        startHotkeyCapture(HotkeyCapture(action) { pads ->
            hotkeyCaptureCancel = null
            onFinished(pads)
        })
    }

    fun cancelHotkeyCapture() {
        // Cleared before the callback so the callback sees no capture running.
        hotkeyCapture = null
        hotkeyCaptureCancel?.invoke()
        hotkeyCaptureCancel = null
    }

    fun cancelRebind() {
        // Only a request that has not yet started is reported as Cancelled here.
        pendingRebind?.onState?.invoke(RebindState.Cancelled)
        pendingRebind = null
        rebind?.cancel()
        rebind = null
    }

    internal fun dispatch(events: List<PadEvent>, system: System) {
        for (e in events) {
            // Sticks bypass hotkeys and go nowhere while a hotkey capture runs.
            if (e.pad.isStick) {
                if (gameInputEnabled && hotkeyCapture == null) {
                    inject(forFamily(system, e.pad), e.value)
                } else if (!gameInputEnabled && hotkeyCapture == null) {
                    sink(e.pad, e.value)
                }
                continue
            }
            // Non-stick events count as pressed at half travel.
            val pressed = e.value >= 0.5f
            val capture = hotkeyCapture
            if (capture != null) {
                capture.onPad(e.pad, pressed)
                if (capture.finished) hotkeyCapture = null
                continue
            }
            val hk = hotkeys.onPad(e.pad, pressed)
            if (hk.toRelease.isNotEmpty() || hk.event != null) {
                lastHotkeyAtMs = SystemClock.uptimeMillis()
            }
            for (released in hk.toRelease) {
                // Only pads actually held in the core are released.
                if (injected[released] != null) inject(released, 0f)
            }
            hk.event?.let(hotkeyListener::onHotkey)

            // HOME and BACK never reach the core or the menu sink, whatever the hotkey result.
            val owned = hk.swallow || e.pad == Pad.HOME || e.pad == Pad.BACK
            if (owned) continue

            if (!gameInputEnabled) {
                sink(e.pad, e.value)
                continue
            }
            inject(forFamily(system, e.pad), e.value)
        }
    }

    /**
     * Returns true when the event is consumed. Only down and up actions are handled, and only
     * gamepad-like sources or the HOME, MODE and BACK keys.
     */
    fun onKeyEvent(event: KeyEvent, system: System): Boolean {
        val keyCode = event.keyCode
        val down = when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> false
            else -> return false
        }
        val gamepad = event.source.isGamepadSource()
        if (!gamepad && keyCode != KeyEvent.KEYCODE_HOME &&
            keyCode != KeyEvent.KEYCODE_BUTTON_MODE &&
            keyCode != KeyEvent.KEYCODE_BACK
        ) return false

        refresh()
        // With no InputDevice, falls back to an empty-named DeviceInfo that still carries the
        // device id.
        val info = event.device?.let(DeviceInfo::from) ?: DeviceInfo("", deviceId = event.deviceId)
        if (gamepad) lastDevice = info
        // Runs before the rebind check so the first key after beginRebind is offered to the new
        // session.
        startPending(info)
        rebind?.let { session ->
            val captured = session.offerKey(keyCode, down)
            // The session ends once it leaves Listening, and input is released for a clean
            // restart.
            if (session.state !is RebindState.Listening) {
                rebind = null
                releaseAll()
            }
            return captured || gamepad
        }

        val mapper = mapperFor(info, system)
        if (!mapper.handlesKey(keyCode)) return false
        // Key repeats are not dispatched but are consumed under the same rule as the first press.
        if (down && event.repeatCount > 0) return gameInputEnabled || isHotkeyKey(mapper, keyCode)
        dispatch(mapper.onKey(keyCode, down), system)
        return gameInputEnabled || isHotkeyKey(mapper, keyCode)
    }

    /**
     * Handles only ACTION_MOVE from joystick sources; during a rebind, every such event is
     * consumed.
     */
    fun onMotionEvent(event: MotionEvent, system: System): Boolean {
        if (event.action != MotionEvent.ACTION_MOVE) return false
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK) return false
        refresh()
        val info = event.device?.let(DeviceInfo::from) ?: DeviceInfo("", deviceId = event.deviceId)
        lastDevice = info
        startPending(info)
        rebind?.let { session ->
            for (axis in CAPTURE_AXES) {
                if (session.state !is RebindState.Listening) break
                session.offerAxis(axis, event.getAxisValue(axis))
            }
            if (session.state !is RebindState.Listening) {
                rebind = null
                releaseAll()
            }
            return true
        }
        val mapper = mapperFor(info, system)
        val events = ArrayList<PadEvent>()
        // Events from all profile axes are gathered and then dispatched in one pass.
        for (axis in mapper.profile.axes) events.addAll(mapper.onAxis(axis, event.getAxisValue(axis)))
        dispatch(events, system)
        return gameInputEnabled
    }

    /**
     * A hotkey change only swaps the config. A mapping change drops every cached mapper and zeroes
     * held core input, so no pad pressed under the old mapping stays held.
     */
    internal fun refresh() {
        if (hotkeyRev != hotkeyStore.revision) {
            hotkeyRev = hotkeyStore.revision
            hotkeys.config = hotkeyStore.load()
        }
        if (mapRev != mappings.revision) {
            mapRev = mappings.revision
            mappers.clear()
            releaseHeld()
        }
    }

    /**
     * Unlike releaseHeld, this also clears each mapper's internal state and the hotkey manager's
     * state.
     */
    fun releaseAll() {
        releaseHeld()
        for ((_, pair) in mappers) pair.second.releaseAll()
        hotkeys.reset()
    }

    fun releaseHeld() {
        // Iterates over a copy because inject removes entries while the loop runs.
        for ((pad, value) in injected.toMap()) if (value != 0f) inject(pad, 0f)
        injected.clear()
    }

    private fun mapperFor(info: DeviceInfo, system: System): PadMapper {
        val key = info.deviceId to system
        mappers[key]?.let { return it.second }
        val mapper = PadMapper(mappings.resolve(info, system))
        mappers[key] = info to mapper
        return mapper
    }

    /**
     * Opening the menu resets hotkey tracking; closing it cancels any rebind or capture begun from
     * the menu.
     */
    override fun setMenuOpen(open: Boolean) {
        gameInputEnabled = !open
        sinkDown.clear()
        if (open) hotkeys.reset() else {
            cancelRebind()
            cancelHotkeyCapture()
        }
    }

    fun startHotkeyCapture(capture: HotkeyCapture) {
        hotkeyCapture = capture
        rebind = null
        pendingRebind = null
        releaseAll()
    }

    fun startRebind(session: RebindSession) {
        rebind = session
        hotkeyCapture = null
        releaseAll()
    }

    companion object {
        // Axes probed, in order, while a rebind session is listening.
        internal val CAPTURE_AXES =
            intArrayOf(
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS,
            )

        /**
         * Matches the full gamepad or dpad source bits, or any joystick-class bit.
         */
        private fun Int.isGamepadSource(): Boolean =
            this and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                this and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD ||
                this and InputDevice.SOURCE_CLASS_JOYSTICK != 0

        /**
         * Returns the pad unchanged for every system.
         */
        fun forFamily(system: System, pad: Pad): Pad = pad

        /**
         * Adds FLAG_KEEP_SCREEN_ON to the activity's window.
         */
        fun keepScreenOn(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
