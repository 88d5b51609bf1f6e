package com.evvelin.senanlat;

// State of a section's PlaylistManager, stored by name in its SharedPreferences and sent in its broadcasts.
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant breaks saved statuses.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, SAVED, ERROR_SAVING
}
