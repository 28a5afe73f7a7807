package com.fenvetor.radioadultcontemporary;

/**
 * Track info for the bound item goes to radio.showTrackInfo. Errors only record the last page, and
 * only for codes -3 and -1.
 */
final class TrackInfoResultListener implements ResultListener {
	final Radio158702 radio;
	
	final AudioItem item;
	
	TrackInfoResultListener(final Radio158702 r, final AudioItem i) {
		radio = r;
		item  = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 ti) {
		radio.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(final String lastHtml, final int error) {
		// Only these error codes keep the page that was last read
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = lastHtml;
			break;
		}
	}
}
