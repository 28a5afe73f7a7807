/*
 * Routes a metadata fetch result for one AudioItem: results go to owner.showTrackInfo, and error
 * codes -1 and -3 store the error text in owner.lastHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class StreamInfoCallback implements MetadataFetchTask.ResultListener {
	final Radio158726 owner;
	final AudioItem item;

	StreamInfoCallback(Radio158726 activity, AudioItem ai) {
		super();
		owner = activity;
		item = ai;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String s, int i) {
        // Only these two codes keep the returned text
        if (i == -1 || i == -3)
        {
			owner.lastHtml = s;
		}
	}
}
