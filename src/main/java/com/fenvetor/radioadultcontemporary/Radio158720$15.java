/*
 * Listener for one audio item that passes stream track info on to the radio activity, and keeps
 * the returned string as lastBadHtml when onResult gets a result code of -3 or -1.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158720$15
implements StreamInfoTask.ResultListener {
    final Radio158720 radio;
    final AudioItem item;

    Radio158720$15(Radio158720 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamTrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onResult(String string, int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = string;
        }
    }
}
