/*
 * Passes a stream-info result for one item to Radio158711.showTrackInfo; on an error it keeps the
 * returned HTML in lastHtml, but only for codes -1 and -3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158711$15 implements StreamInfoTask.ResultListener {
	final Radio158711 adapter;

	final AudioItem item;

	Radio158711$15(Radio158711 radio, AudioItem audioItem) {
		adapter = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		adapter.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -1) || (code == -3))
			adapter.lastHtml = html;
	}
}
