/*
 * Receives MetadataFetchTask results for one AudioItem. A TrackInfo2 result is handed to
 * radio.showTrackInfo together with the item, and errors never touch the display.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoFetchListener implements MetadataFetchTask.ResultListener {
	final Radio158703 radio;
	final AudioItem item;

	TrackInfoFetchListener(Radio158703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String errorResult, int exceptionHandlingValue) {
		// Only these error codes keep the failed response.
		if (exceptionHandlingValue == -3 || exceptionHandlingValue == -1) {
			radio.lastBadHtml = errorResult;
		}
	}

	@Override
	public void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(
				item, trackInfo);
	}
}
