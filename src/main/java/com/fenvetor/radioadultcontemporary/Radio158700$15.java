/*
 * Passes the outcome of a stream-info lookup for one AudioItem back to the Radio158700 instance.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158700$15 implements StreamInfoTask.PlaybackListener {
    final Radio158700 radio;
    final AudioItem item;

    Radio158700$15(Radio158700 radio158700, AudioItem audioItem) {
        this.radio = radio158700;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        // The captured item travels with the resolved track.
        Radio158700.access$3100(this.radio, this.item, trackInfo);
    }

    @Override
    public final void onTrackError(String html, int code) {
        // the response is kept only for error codes -3 and -1
        if (code == -3 || code == -1) {
            // Other codes are ignored and the earlier value stays.
            this.radio.lastBadHtml = html;
        }
    }
}
