/*
 * Forwards a metadata fetch result to Radio158730 for the given item, and keeps the error text in
 * lastBadHtml for codes -3 and -1.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158730$15 implements MetadataFetchTask.ResultListener {
	final Radio158730 radio;
	final AudioItem item;

	Radio158730$15(Radio158730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		radio.handleTrackInfoFetchResults(item, trackInfo2);
	}

	@Override
	public final void onCodeError(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				radio.lastBadHtml = s;
				return;

			// Any other code is ignored, leaving lastBadHtml unchanged.
			default:
				return;
		}
	}
}
