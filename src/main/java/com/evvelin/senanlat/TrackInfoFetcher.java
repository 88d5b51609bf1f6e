/*
 * Three empty interfaces that each just extend HtmlInfoTask.FetchCallback, adding no methods of
 * their own.
 */
package com.evvelin.senanlat;

// Holder of variant names of HtmlInfoTask.FetchCallback.
final class TrackInfoFetcher {
    interface FetchCallback extends HtmlInfoTask.FetchCallback {
    }

    interface DownloadListener extends HtmlInfoTask.FetchCallback {
    }

    interface Callback extends HtmlInfoTask.FetchCallback {
    }
}
