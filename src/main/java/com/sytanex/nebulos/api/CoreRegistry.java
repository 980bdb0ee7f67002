/*
 * A process-wide registry of core descriptors held in a LinkedHashMap keyed by id, so iteration
 * follows the order of first registration. Every method synchronizes on the singleton, so
 * registrations and lookups from different threads never interleave.
 */
package com.sytanex.nebulos.api;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The set of registered cores, keyed by id.
 */
public final class CoreRegistry {
    public static final int $stable = 0;
    public static final CoreRegistry INSTANCE = new CoreRegistry();
    
    private static final LinkedHashMap<String, CoreDescriptor> cores = new LinkedHashMap<>();
    
    private CoreRegistry() {
        super();
    }

    public final synchronized List<CoreDescriptor> all() {
        // Returns a snapshot list, so callers can iterate it without holding the lock.
        return CollectionsKt.toList(cores.values());
    }

    /**
     * The first registered descriptor whose systems include the given one wins; returns null when
     * none does.
     */
    public final synchronized CoreDescriptor forSystem(System system) {
        for (CoreDescriptor descriptor : cores.values()) {
            if (descriptor.getSystems().contains(system)) {
                return descriptor;
            }
        }
        return null;
    }

    public final synchronized void register(CoreDescriptor descriptor) {
        // Registering an existing id replaces the descriptor but keeps its original position in
        // iteration order.
        cores.put(descriptor.getId(), descriptor);
    }
}
