/*
 * Passes fetch results to showTrackInfo; on an error it only records the returned HTML.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {
	final Radio158699 radio;
	final AudioItem audioItem;
	TrackInfoLoadListener(Radio158699 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(audioItem, info);
	}
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 save badHtml; any other code is ignored and nothing is shown.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		}
	}
}
