/*
 * Passes a metadata fetch result for one AudioItem to Radio158725: track info starts playback,
 * error codes -3 and -1 store the message in errorMessage, and any other code is ignored.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158725$15 implements MetadataFetchTask.ResultListener {

	final Radio158725 radio;
	final AudioItem item;

	Radio158725$15(final Radio158725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio158725.startPlayback(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {

		switch (errorCode) {
		case -3: {
			radio.errorMessage = errorMessage;
			break;
		}
		case -1: {
			radio.errorMessage = errorMessage;
			break;
		}
		}
	}
}
