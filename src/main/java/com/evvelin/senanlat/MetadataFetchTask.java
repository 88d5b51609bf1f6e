package com.evvelin.senanlat;

// Alias of HtmlInfoTask (variant name kept by some sections).
class MetadataFetchTask extends HtmlInfoTask {
    MetadataFetchTask(HtmlInfoTask.FetchCallback cb) {
        super(cb);
    }
}
