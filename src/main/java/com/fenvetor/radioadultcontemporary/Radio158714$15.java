/*
 * Listener for a metadata fetch about one AudioItem: a result is passed to the activity's
 * setTrackInfoAndTitle for that item, and for error codes -3 and -1 the returned HTML is kept in
 * lastHtml.
 */
package com.fenvetor.radioadultcontemporary;

final
	 class Radio158714$15 implements MetadataFetchTask.ResultListener {
    final Radio158714 this$0;

	final AudioItem item;

	Radio158714$15(Radio158714 radio158714, AudioItem audioitem) {
	    this$0 = radio158714;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 records) {
		this$0.setTrackInfoAndTitle(item, records);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored and leaves lastHtml unchanged.
		if (errorCode != -3 &&
				errorCode != -1) {
			return;
		} else {
			this$0.lastHtml = html;
			return;
		}
	}

}
