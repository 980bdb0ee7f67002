package com.sytanex.nebulos.api.menu;

/**
 * Optional capability for systems/backends that can explain WHY State is disabled.
 */
public interface StateSupport {
    /**
     * Returns a readable reason why State is disabled for this system or backend.
     */
    public String getStateUnavailableReason();
}
