package com.evvelin.senanlat;

// Another name for Blinker
public class ProgressBlinker extends Blinker {
    /**
     * Only passes the task through; all behaviour comes from Blinker.
     */
    public ProgressBlinker(Runnable task) {
        super(task);
    }
}
