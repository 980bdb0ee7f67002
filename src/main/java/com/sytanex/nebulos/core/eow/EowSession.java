package com.sytanex.nebulos.core.eow;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.ToggleOptionSupport;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;
import com.sytanex.recompsdl.RecompPad;

import java.io.File;

import kotlin.jvm.functions.Function0;

import unnamed.PadInputSession;

/**
 * Decorator over a [PadInputSession] that adds the 4:3 [ToggleOptionSupport] option, kept as an
 * "aspect169" flag file in the directory supplied by {@code dir}.
 */
public final class EowSession implements CoreSession, StateSlotProvider, StateSupport, ToggleOptionSupport {

    private final PadInputSession inner;
    private final Function0 dir;

    /**
     * Label for the toggle; the change takes effect on the next launch. */
    private static final String toggleLabel = "4:3 (NEXT LAUNCH)";

    public EowSession(PadInputSession inner, Function0 dir) {
        this.inner = inner;
        this.dir = dir;
    }

    @Override public String getStateUnavailableReason() { return inner.getStateUnavailableReason(); }
    @Override public void injectButton(Pad pb, boolean ds) { inner.injectButton(pb, ds); }

    @Override public void injectAxis(Pad pa, float v) { inner.injectAxis(pa, v); }

    /**
     * Always returns false whatever inner does; loadState below does the same.
     */
    @Override public boolean saveState(int slot) { inner.saveState(slot); return false; }

    @Override public boolean loadState(int slot) { inner.loadState(slot); return false; }

    @Override public SlotInfo slotInfo(int slot) { return inner.slotInfo(slot); }

    /**
     * dir is asked again on every call, so availability follows the directory appearing or
     * disappearing.
     */
    @Override public boolean getToggleAvailable() { return dir.invoke() != null; }

    @Override public String getToggleLabel() { return toggleLabel; }

    /** @return True when the 16:9 flag file is absent, i.e. 4:3 is on. */
    @Override public boolean toggleValue() {
        File f = flag();
        // With no directory this still reports 4:3 (true), though the toggle is then unavailable
        // and toggle() returns false.
        return !(f != null && f.exists());
    }

    /** Deletes the 16:9 flag file if it exists, else creates it.
     * @return The result of the delete or create; false if there is no directory or it fails. */
    @Override public boolean toggle() {
        File f = flag();
        if (f == null) {
            return false;
        }
        try {
            // delete() and createNewFile() report failure as false; any thrown error, such as an
            // IOException, also yields false.
            return f.exists() ? f.delete() : f.createNewFile();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override public void pause() {
        try {
            // Releases native input directly rather than through inner; resume() undoes nothing.
            RecompPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override public void resume() {}

    @Override public void close() { inner.close(); }

    // The 16:9 flag file in the directory from dir, or null if there is no directory.
    private File flag() { File d = (File) dir.invoke(); return d == null ? null : new File(d, "aspect169"); }
}
