package com.sytanex.nebulos.api.menu

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.sytanex.nebulos.api.CoreSession
import com.sytanex.nebulos.api.input.InputRouter
import com.sytanex.nebulos.api.input.PadSink
import java.util.WeakHashMap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * The controller menu overlay. [attach] adds it to an activity; one [NebulosMenuHost] is
 * kept per activity.
 */
object NebulosMenu {

    /**
     * One host per activity. Only attach adds an entry, and detach removes its own.
     */
    internal val hosts = WeakHashMap<Activity, NebulosMenuHost>()

    /**
     * Attach the menu to [activity] for [session], reading the guest's [system] surface.
     * A host already attached to [activity] is detached first. The backends default to the
     * router-backed ones when [gate] is an [InputRouter], else to the prefs-backed ones.
     */
    @JvmStatic
    @JvmOverloads
    fun attach(
        activity: Activity,
        session: CoreSession,
        system: com.sytanex.nebulos.api.System,
        gate: MenuInputGate = NoopMenuInputGate,
        mappingBackend: MappingBackend =
            if (gate is InputRouter) RouterMappingBackend(gate) else PrefsMappingBackend(activity),
        hotkeyBackend: HotkeyBackend =
            if (gate is InputRouter) RouterHotkeyBackend(gate) else PrefsHotkeyBackend(activity),
    ): NebulosMenuHost {
        // The old host removes its overlay and back callback and clears its entry, so two menus
        // never stack on one activity.
        hosts[activity]?.detach()
        val model = MenuModel(session, system, mappingBackend, hotkeyBackend, gate)
        // The host gets the router only when the gate is one; otherwise every event goes straight
        // to the model.
        val host = NebulosMenuHost(activity, model, router = gate as? InputRouter)
        // The router hands raw pad presses straight to the model.
        (gate as? InputRouter)?.let { router ->
            router.menuPadSink = PadSink { pad, pressed -> model.onPad(pad, pressed) }
        }

        val view = ComposeView(activity)
        host.view = view
        // Own a minimal lifecycle for the ComposeView when the activity is not both a
        // lifecycle owner and a saved-state registry owner itself.
        val owner = if (activity is LifecycleOwner && activity is SavedStateRegistryOwner) null else NebulosMenuHost.SelfOwner()
        view.apply {
            owner?.let {
                setViewTreeLifecycleOwner(it)
                setViewTreeSavedStateRegistryOwner(it)
            }
            setViewCompositionStrategy(ViewCompositionStrategy.Default)
            setContent { NebulosMenuContent(model) }
            // It starts hidden and unfocusable. open() shows it, and the dismiss hook installed
            // below hides it again.
            visibility = View.GONE
            isFocusable = false
        }
        host.install(owner)
        activity.addContentView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // Registered only after the view is in the layout, so hostFor stays null until the overlay
        // exists.
        hosts[activity] = host
        host.registerBackCallback()
        return host
    }

    /** The attached host for [activity], or null before [attach]. */
    @JvmStatic
    fun hostFor(activity: Activity): NebulosMenuHost? = hosts[activity]
}
