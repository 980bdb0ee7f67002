/*
 * An optional capability a core can implement to switch fast-forward on or off. Availability
 * defaults to true, and the multiplier constant 5 is exposed both on the interface and on its
 * companion.
 */
package com.sytanex.nebulos.api;

/**
 * Optional fast-forward capability.
 */
public interface FastForwardSupport {
    int MAX_MULTIPLIER = 5;

    public static final FastForwardSupport.Companion COMPANION = FastForwardSupport.Companion.$$INSTANCE;
    
    default boolean getFastForwardAvailable() {
        return true;
    }
    
    boolean setFastForward(boolean enabled);
    
    public static final class Companion {
        public static final int MAX_MULTIPLIER = 5;
        static final Companion $$INSTANCE = new Companion();
        
        private Companion() {
            super();
        }
    }
    
    public static final class DefaultImpls {
    }
}
