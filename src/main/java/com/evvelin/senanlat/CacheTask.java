package com.evvelin.senanlat;

// Alias of CacheLoader (variant name kept by some sections).
interface CacheTask extends CacheLoader {
}
