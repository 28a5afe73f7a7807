/*
 * Passes a metadata fetch result for an item to Radio158717.showTrackInfo; errors show nothing and
 * only store their message in radio.lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	private final Radio158717 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio158717 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoResult(TrackInfo2 info) {
		Radio158717.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String message, int cacheStatus) {
		// Keep the message only for these two statuses
		if(cacheStatus == -3
			|| cacheStatus == -1) {
			radio.lastBadHtml = message;
		}
	}
}
