/*
 * Passes fetched track info, with the item this listener was created for, to radio.showTrackInfo;
 * on error it only keeps the returned HTML.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoPlaybackListener implements TrackInfoFetcher.Listener {
    final Radio158707 radio;
    final AudioItem item;

    TrackInfoPlaybackListener(Radio158707 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML in radio.lastBadHtml; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
            default:
        }
    }
}
