package com.evvelin.senanlat;

// How a podcast/audio track is played
public enum PlayerType {
    STREAM
}
