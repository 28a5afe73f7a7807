/*
 * Passes a metadata result for the captured AudioItem to Radio158729.access$3100. On error codes
 * -3 or -1 it keeps the returned HTML in lastHtml, and it ignores other errors.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158729$15 implements MetadataFetchTask.ResultListener {
    Radio158729$15(Radio158729 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Radio158729.access$3100(this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1))
        {
            this$0.lastHtml = html;
        }
    }

    final Radio158729 this$0;
    final AudioItem val$item;
}
