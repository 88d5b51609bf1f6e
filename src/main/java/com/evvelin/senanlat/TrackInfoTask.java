package com.evvelin.senanlat;

import android.os.AsyncTask;

// Common type of the track-info tasks (stream status and ID3 tags).
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
