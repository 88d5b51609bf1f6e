package com.evvelin.senanlat;

// Another name for Blinker
public class BlinkTimer extends Blinker {
    public BlinkTimer(Runnable task) {
        super(task);
    }
}
