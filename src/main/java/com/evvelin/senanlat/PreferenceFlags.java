package com.evvelin.senanlat;

// Alias of CacheSettings (variant name kept by some sections).
final class PreferenceFlags extends CacheSettings {
    /**
     * Private constructor, so this alias class is never instantiated from outside it.
     */
    private PreferenceFlags() {
    }
}
