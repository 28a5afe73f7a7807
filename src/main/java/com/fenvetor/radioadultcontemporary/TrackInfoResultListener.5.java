package com.fenvetor.radioadultcontemporary;

import com.fenvetor.radioadultcontemporary.MetadataFetcher.ResultListener;

/**
* Handles the result of the metadata fetch for an item.
*/
final class TrackInfoResultListener implements ResultListener {
	/**
	 * The item is fixed at construction, so the result is shown for the item that was requested.
	 */
	final Radio158721 owner;
	final AudioItem item;

	TrackInfoResultListener(final Radio158721 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(
			final String message, 
			final int status) {
		// Only these two error codes carry a message worth keeping
		if (status == -3
				|| status == -1) {
			owner.lastHtml = message;
		}
	}
}
