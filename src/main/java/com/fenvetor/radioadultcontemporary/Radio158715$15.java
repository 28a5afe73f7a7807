/*
 * Passes the result of a track-info lookup for one AudioItem back to Radio158715: info that is
 * ready is forwarded together with the item, and errors -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158715$15
implements TrackInfoFetcher.ResultListener {
    final Radio158715 outer;
    /**
     * The item the lookup was started for, passed along with the result.
     */
    final AudioItem val$item;

    Radio158715$15(Radio158715 radio, AudioItem item) {
        this.outer = radio;
        this.val$item = item;
    }

    @Override
    public final void onInfoReady(TrackInfo2 trackInfo) {
        Radio158715.access$3100(this.outer, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 fall through to store the HTML; every other code returns without
        // changing anything.
        switch (errorCode) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.outer.lastBadHtml = html;
    }
}
