/*
 * Checks CoreRegistry's ordering rules with stub descriptors that differ only by id and system.
 */
package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.List;
import java.util.Set;

public class CoreRegistryTest {
    /**
     * A minimal descriptor whose display name is its id, serving one system and no extensions.
     */
    private static CoreDescriptor core(String id, System system) {
        return new CoreDescriptor() {
            public String getId() { return id; }
            public String getDisplayName() { return id; }
            public Set<System> getSystems() { return Set.of(system); }
            public Set<String> getExtensions() { return Set.of(); }
            public Intent launchIntent(Context context, LaunchRequest request) { return null; }
        };
    }

    @Test
    public void keepsRegistrationOrderAndReplacesASameIdInPlace() {
        CoreDescriptor first = core("reg-first", System.NDS);
        CoreDescriptor second = core("reg-second", System.NDS);
        CoreDescriptor again = core("reg-first", System.NDS);
        // CoreRegistry.INSTANCE is shared across the process, so the ids carry a reg- prefix and
        // positions are checked relative to again rather than by absolute index.
        CoreRegistry.INSTANCE.register(first);
        CoreRegistry.INSTANCE.register(second);
        CoreRegistry.INSTANCE.register(again);

        // Re-registering reg-first drops first and puts again in its slot, so the order first,
        // second becomes again, second. forSystem then answers again, not second, for NDS.
        List<CoreDescriptor> all = CoreRegistry.INSTANCE.all();
        int at = all.indexOf(again);
        assertEquals(-1, all.indexOf(first));
        assertSame(second, all.get(at + 1));
        assertSame(again, CoreRegistry.INSTANCE.forSystem(System.NDS));
    }
}
