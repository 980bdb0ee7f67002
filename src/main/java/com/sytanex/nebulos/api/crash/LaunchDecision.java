package com.sytanex.nebulos.api.crash;

/** What the crash flow decides about a launch. */
public enum LaunchDecision {
    START,

    ABORT_RELAUNCH
}
