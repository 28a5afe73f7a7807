/*
 * Listener that passes track info for the captured item to Radio158708.access$3100 and keeps only
 * some error messages.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158708$15 implements TrackInfoRequest.Listener {
    final Radio158708 this$0;
    final AudioItem val$item;

    Radio158708$15(Radio158708 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Radio158708.access$3100(this$0, val$item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 are remembered
        if (code != -3 && code != -1) {
            return;
        }
        // For any other code trackInfoError is left unchanged, so an earlier message stays.
        this$0.trackInfoError = message;
    }
}
