/*
 * Receives a MetadataFetchTask outcome for one AudioItem and forwards the item and its TrackInfo2
 * to Radio158722.access$3100.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158722$15 implements MetadataFetchTask.ResultListener {
    final Radio158722 this$0;
    final AudioItem val$a;

    Radio158722$15(Radio158722 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Radio158722.access$3100(this.this$0, this.val$a, trackInfo);
    }

    @Override
    public final void onStatusChanged(String text, int code) {
        // Only codes -3 and -1 replace lastTrackInfoHtml; any other code leaves it unchanged.
        if ((code == -3) || (code == -1))
            this.this$0.lastTrackInfoHtml = text;
    }
}
