package com.evvelin.senanlat;

// Alias of HtmlInfoTask (variant name kept by some sections).
class StreamInfoTask extends HtmlInfoTask {
    StreamInfoTask(HtmlInfoTask.FetchCallback cb) {
        super(cb);
    }
}
