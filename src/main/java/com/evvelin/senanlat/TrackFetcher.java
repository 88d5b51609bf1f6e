package com.evvelin.senanlat;

// Holder of a variant name of HtmlInfoTask.FetchCallback.
final class TrackFetcher {
    interface FetchCallback extends HtmlInfoTask.FetchCallback {
    }
}
