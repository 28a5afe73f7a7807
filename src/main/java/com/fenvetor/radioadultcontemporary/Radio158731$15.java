/*
 * Passes metadata-fetch results for one AudioItem to Radio158731: track info goes to
 * showTrackInfo, and only failures with reason -3 or -1 store the raw HTML in lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158731$15 implements MetadataFetchTask.ResultListener {
    final Radio158731 radio;
    final AudioItem item;

    Radio158731$15(Radio158731 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(String rawHtml, int reason) {
        if (reason == -3 || reason == -1) {
            radio.lastBadHtml = rawHtml;
        }
    }
}
