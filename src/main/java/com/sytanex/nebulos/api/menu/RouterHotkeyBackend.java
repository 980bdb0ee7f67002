/*
 * Adapts the InputRouter's hotkey store to the menu's HotkeyBackend, so five menu actions can be
 * shown, captured, assigned and cleared as button chords. Each menu action is first translated to
 * a HotkeyAction. Every write loads the stored config, replaces that action's combo list through
 * with, and saves the result back. Captured key codes become pads through the mapping resolved for
 * the last-used device, else the first connected one, else a blank device. When the open-menu
 * hotkey is saved or cleared here, the back-only chord is kept as a fallback.
 */
package com.sytanex.nebulos.api.menu;

import com.sytanex.nebulos.api.MenuAction;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.input.DeviceInfo;
import com.sytanex.nebulos.api.input.HotkeyAction;
import com.sytanex.nebulos.api.input.HotkeyConfig;
import com.sytanex.nebulos.api.input.HotkeyStore;
import com.sytanex.nebulos.api.input.InputRouter;
import com.sytanex.nebulos.api.input.PhysicalControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class RouterHotkeyBackend implements HotkeyBackend {

    private final InputRouter router;

    private final HotkeyStore getStore() {
        return this.router.getHotkeyStore();
    }

    /**
     * The fixed order shown in the menu; SET_HOTKEYS is the entry for the open-menu hotkey.
     */
    private final List<MenuAction> actions = ArraysKt.asList(new MenuAction[]{
            MenuAction.SET_HOTKEYS,
            MenuAction.SAVE_STATE,
            MenuAction.LOAD_STATE,
            MenuAction.FAST_FORWARD,
            MenuAction.CLOSE_GAME
    });

    @Override
    public boolean getLiveCapture() {
        return true;
    }

    @Override
    public List<MenuAction> getActions() {
        return this.actions;
    }

    /**
     * Any action outside the five gives null. describe then shows a dash, assign and clear do
     * nothing, and beginCapture reports false at once.
     */
    private final HotkeyAction map(MenuAction menuAction) {
        switch (menuAction) {
            case SET_HOTKEYS: return HotkeyAction.OPEN_MENU;
            case SAVE_STATE: return HotkeyAction.SAVE_STATE;
            case LOAD_STATE: return HotkeyAction.LOAD_STATE;
            case CLOSE_GAME: return HotkeyAction.CLOSE_GAME;
            case FAST_FORWARD: return HotkeyAction.FAST_FORWARD;
            default: return null;
        }
    }

    @Override
    public String title(MenuAction menuAction) {
        // Only SET_HOTKEYS gets its own title; every other action returns null.
        return menuAction == MenuAction.SET_HOTKEYS ? "Open Menu" : null;
    }

    @Override
    public String describe(MenuAction menuAction) {
        Map<HotkeyAction, List<Set<Pad>>> combos = this.getStore().load().getCombos();
        HotkeyAction action = this.map(menuAction);
        if (action == null) {
            return "-";
        }
        List currentList = combos.get(action);
        if (currentList == null) currentList = CollectionsKt.emptyList();
        if (currentList.isEmpty()) {
            return "Unset";
        }
        // Each stored combo is labeled by comboLabel and joined with " / ", with no prefix,
        // postfix or limit. For example, two stored combos give "label1 / label2".
        return CollectionsKt.joinToString(currentList, " / ", "", "", -1, "...", (Function1) it -> describe$lambda$0((Set) it));
    }

    @Override
    public void resetToDefaults() {
        this.getStore().reset();
    }

    @Override
    public void assign(MenuAction menuAction, Set<Integer> captured) {
        HotkeyAction action = this.map(menuAction);
        if (action == null) {
            return;
        }
        // Same device fallback as the mapping backend: a failure listing connected devices counts
        // as having none, which ends in a blank DeviceInfo.
        DeviceInfo deviceInfo = this.router.getLastDevice();
        if (deviceInfo == null) {
            try {
                deviceInfo = CollectionsKt.firstOrNull(DeviceInfo.Companion.connected());
            } catch (Throwable ignored) {
                deviceInfo = null;
            }
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo("", 0, 0, "", -1, "", "");
            }
        }
        // Bindings are resolved with a null second argument, then each captured key code is looked
        // up as a key control; codes with no bound pad are dropped.
        Map<PhysicalControl, Pad> bindings = this.router.getMappings().resolve(deviceInfo, null).getBindings();
        
        ArrayList pads = new ArrayList();
        for (Integer element : captured) {
            int code = element.intValue();
            Pad pad = bindings.get(PhysicalControl.Companion.key(code));
            if (pad != null) {
                pads.add(pad);
            }
        }
        // toSet removes duplicate pads. If no captured code mapped to a pad, nothing is saved and
        // the existing combo stays.
        Set chord = CollectionsKt.toSet(pads);
        if (!chord.isEmpty()) {
            this.save(action, chord);
        }
    }

    @Override
    public void clear(MenuAction menuAction) {
        HotkeyAction action = this.map(menuAction);
        if (action == null) {
            return;
        }
        // Clearing the open-menu hotkey leaves it as back-only rather than empty, while any other
        // action gets an empty list.
        getStore().save(this.getStore().load().with(action, action == HotkeyAction.OPEN_MENU ? 
                CollectionsKt.listOf(BACK_ONLY) : CollectionsKt.emptyList()));
    }

    @Override
    public void beginCapture(MenuAction menuAction, Function1 sendComplete) {
        HotkeyAction action = this.map(menuAction);
        if (action == null) {
            sendComplete.invoke(false);
            return;
        }
        // The router calls back with the captured combo, or null on cancel. The callback saves
        // first and then reports true, or false on cancel.
        this.router.beginHotkeyCapture(action, (Function1) it -> beginCapture$lambda$1(sendComplete, this, action, (Set) it));
    }

    @Override
    public void cancelCapture() {
        this.router.cancelHotkeyCapture();
    }

    private final void save(HotkeyAction action, Set<? extends Pad> combo) {
        List combos;
        if (action == HotkeyAction.OPEN_MENU) {
            // A custom chord is stored first and BACK_ONLY second. If the chord already equals
            // BACK_ONLY it is stored once, so the list never holds it twice.
            if (!Intrinsics.areEqual(combo, BACK_ONLY)) {
                combos = ArraysKt.asList(new Set[]{combo, BACK_ONLY});
            } else {
                combos = CollectionsKt.listOf(combo);
            }
        } else {
            combos = CollectionsKt.listOf(combo);
        }
        getStore().save(getStore().load().with(action, combos));
    }

    private static final CharSequence describe$lambda$0(Set it) {
        it.getClass();
        return HotkeyConfig.Companion.comboLabel(it);
    }

    // A null combo means the capture was cancelled.
    private static final Unit beginCapture$lambda$1(Function1 callback, RouterHotkeyBackend this$0, HotkeyAction action, Set combo) {
        if (combo != null) {
            this$0.save(action, (Set<? extends Pad>)combo);
        }
        callback.invoke(combo != null);
        return Unit.INSTANCE;
    }

    public static final int $stable = InputRouter.$stable;

    public RouterHotkeyBackend(InputRouter router) {
        this.router = router;
    }

    private static final Set<Pad> BACK_ONLY = HotkeyConfig.Companion.getBACK_ONLY();

    public static final class Companion {
        private Companion() {}

        public final Set<Pad> getBACK_ONLY() {
            return RouterHotkeyBackend.BACK_ONLY;
        }
    }

    private static final Companion Companion = new Companion();
}
