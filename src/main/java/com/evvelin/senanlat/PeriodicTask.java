package com.evvelin.senanlat;

// Another name for Blinker
public class PeriodicTask extends Blinker {
    public PeriodicTask(Runnable task) {
        super(task);
    }
}
