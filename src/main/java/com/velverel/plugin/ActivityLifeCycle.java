package com.velverel.plugin;

/**
 * The main activity's life cycle steps that are handed on to the plugins.
 */
public enum ActivityLifeCycle {
    /**
     * Only Create carries a Bundle, the saved state; Resume and Pause pass null.
     */
    Create,
    Resume,
    Pause
}
