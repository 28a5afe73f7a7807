package com.fenvetor.radioadultcontemporary;

// Receives the result of a track info lookup
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Radio158696 outer;
    final AudioItem item;

    TrackInfoResultListener(Radio158696 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // The activity's static helper does the actual display.
        Radio158696.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // only these two result codes keep the returned text
        if (resultCode != -3 && resultCode != -1) {
            // Any other code leaves the previously stored lastHtml unchanged.
            return;
        }
        outer.lastHtml = html;
    }
}
