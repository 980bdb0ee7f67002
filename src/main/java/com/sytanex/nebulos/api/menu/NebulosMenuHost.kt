package com.sytanex.nebulos.api.menu

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.sytanex.nebulos.api.Pad
import com.sytanex.nebulos.api.input.InputRouter
import com.sytanex.nebulos.api.ui.NebulosUi
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.State as LifecycleState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * The attached menu: the [model], the Compose [view] to show/hide, the keycodes that
 * summon it, and the back callback. Produced by [NebulosMenu.attach].
 */
class NebulosMenuHost internal constructor(
    val activity: Activity,
    val model: MenuModel,
    openKeyCodes: Set<Int> = setOf(KeyEvent.KEYCODE_BACK),
    /** The pad router when the menu's input gate is one; it is handed pad events first
     *  while the menu is open. */
    private val router: InputRouter? = null,
) {
    /** The keycodes that summon the menu. */
    var openKeyCodes: Set<Int> = openKeyCodes

    /** Whether the menu is currently open. */
    val isOpen: Boolean get() = model.isOpen

    internal lateinit var view: ComposeView
    private var owner: SelfOwner? = null
    /**
     * Held as Any? and cast back on unregister. It is only ever set on API 33+.
     */
    private var backCallback: Any? = null
    /** uptimeMillis of the last BACK seen; dedupes the key hook and the back callback
     *  delivering the same press. */
    @Volatile internal var lastBackKeyMs: Long = -10_000L

    private companion object {
        /** Dedupe window for BACK (see [lastBackKeyMs]). */
        const val BACK_DEDUPE_MS = 500L

        /** Gamepad source bits: JOYSTICK | GAMEPAD | DPAD, without the class bits a keyboard shares. */
        const val GAMEPAD_SOURCES = (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_GAMEPAD or
            InputDevice.SOURCE_DPAD) and InputDevice.SOURCE_CLASS_MASK.inv()
    }

    /** Show and open the menu on the UI thread. */
    fun open() = activity.runOnUiThread { show(); model.open() }

    /** Close the menu on the UI thread. */
    fun close() = activity.runOnUiThread { model.close() }
    /**
     * isOpen is read on the calling thread, but open and close run later on the UI thread. Two
     * quick toggles can both see the same state.
     */
    fun toggle() = if (model.isOpen) close() else open()

    /**
     * Route a hardware key event to the menu.
     *
     * While open, keys other than BACK and ESCAPE go to the pad router first unless the
     * model is capturing raw input; they are consumed when the router takes them or when
     * they come from a gamepad source. Everything else goes to the model.
     *
     * While closed, one of [openKeyCodes] opens the menu on a fresh press and is consumed.
     */
    fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val isBack = e.keyCode == KeyEvent.KEYCODE_BACK
        // Stamped before the open check, so a BACK that opens or navigates the menu also stops the
        // back callback from acting on it for 500 ms.
        if (isBack) lastBackKeyMs = SystemClock.uptimeMillis()
        if (model.isOpen) {
            router?.let { r ->
                val source = e.source
                // BACK and ESCAPE skip the router, so they always reach the model.
                if (e.keyCode != KeyEvent.KEYCODE_BACK && e.keyCode != KeyEvent.KEYCODE_ESCAPE &&
                    !model.capturingRaw) {
                    // A gamepad key the router declines is still consumed, so it never falls
                    // through to the activity. Keys from other sources go to the model.
                    if (r.onKeyEvent(e, model.system) || (source and GAMEPAD_SOURCES) != 0) return true
                    return model.onKeyEvent(e)
                }
            }
            // Reached when there is no router, for BACK and ESCAPE, or while the model captures
            // raw input.
            return model.onKeyEvent(e)
        }
        if (e.keyCode in openKeyCodes) {
            // Summon only on a fresh press, not a held key's repeat.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) open()
            // Down, up and repeats of an open key are all consumed, so the activity never sees
            // them while the menu is closed.
            return true
        }
        return false
    }

    /**
     * Route a [MotionEvent] to the menu while it is open. Joystick-sourced events go to the
     * pad router and are consumed unless the model is capturing raw input; the rest go to
     * the model.
     */
    fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        // Closed: the event is not consumed.
        if (!model.isOpen) return false
        val r = router
        if (r != null && !model.capturingRaw && (e.source and InputDevice.SOURCE_JOYSTICK) != 0) {
            r.onMotionEvent(e, model.system)
            return true
        }
        return model.onMotionEvent(e)
    }

    /**
     * Remove the overlay, release its owner and back callback, close the menu and forget
     * this host.
     */
    fun detach() {
        // Unregistered first, so the callback can no longer call open() on this host.
        unregisterBackCallback()
        (view.parent as? ViewGroup)?.removeView(view)
        owner?.destroy()
        if (model.isOpen) model.close()
        // The router stops feeding pad presses to this model.
        router?.menuPadSink = null
        NebulosMenu.hosts.remove(activity)
    }

    private fun show() { view.visibility = View.VISIBLE }

    internal fun install(owner: SelfOwner?) {
        this.owner = owner
        // Dismissing the menu hides the overlay.
        model.onDismiss = { view.visibility = View.GONE }
    }

    // --- predictive-back callback (API 33+) ---
    // System BACK reaches the menu through an OnBackInvokedCallback: it goes to a showing
    // error card first, else navigates back inside the open menu, else opens the menu.

    internal fun registerBackCallback() {
        // The null check makes repeat calls register only one callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback == null) {
            val callback = OnBackInvokedCallback {
                // The key hook may already have delivered this press.
                if (SystemClock.uptimeMillis() - lastBackKeyMs < BACK_DEDUPE_MS) return@OnBackInvokedCallback
                // Stamped here too, so a second callback within 500 ms is dropped.
                lastBackKeyMs = SystemClock.uptimeMillis()
                // A showing error card owns BACK.
                val ui = NebulosUi.forActivity(activity)
                if (ui?.isErrorShowing == true) { ui.onErrorPad(Pad.BACK, true); return@OnBackInvokedCallback }
                if (model.isOpen) model.nav(MenuNav.BACK) else open()
            }
            backCallback = callback
            activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback,
            )
        }
    }

    private fun unregisterBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val cb = backCallback as? OnBackInvokedCallback
        if (cb != null) activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(cb)
        backCallback = null
    }

    /**
     * Minimal lifecycle and saved-state owner handed to the ComposeView when the activity
     * is not both itself. Resumed on creation, destroyed by [destroy].
     */
    class SelfOwner : LifecycleOwner, SavedStateRegistryOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)
        private val savedStateController = SavedStateRegistryController.create(this)

        override val lifecycle: Lifecycle get() = lifecycleRegistry
        override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

        /**
         * State is restored, empty, before the lifecycle advances; the saved-state controller
         * expects restore to happen first.
         */
        init {
            savedStateController.performRestore(null)
            lifecycleRegistry.currentState = LifecycleState.RESUMED
        }

        fun destroy() {
            // DESTROYED is final. A SelfOwner is never reused, and attach creates a fresh one.
            lifecycleRegistry.currentState = LifecycleState.DESTROYED
        }
    }
}
