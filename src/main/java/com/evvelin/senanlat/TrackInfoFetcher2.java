package com.evvelin.senanlat;

// Holder of a variant name of HtmlInfoTask.FetchCallback.
final class TrackInfoFetcher2 {
    interface FetchCallback extends HtmlInfoTask.FetchCallback {
    }
}
