/*
 * Listens for the metadata fetch result for one audio item and passes that item and the result to
 * showTrackInfo. On error codes -1 or -3 it stores the returned HTML in lastBadHtml; all other
 * codes are ignored.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158723$15 implements MetadataFetchTask.ResultListener {
	final Radio158723 radio;
	final AudioItem item;

	 Radio158723$15(Radio158723 radio, AudioItem item) {
		this.radio = radio;

		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {

		radio.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
