/*
 * Passes a metadata fetch result for one AudioItem on to Radio158724.access$3100; on error status
 * -1 or -3 it stores the error string in outer.lastBadHtml, and it ignores other codes.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158724$15 implements MetadataFetchTask.ResultListener {
	final Radio158724 outer;
	final AudioItem item;
	Radio158724$15(Radio158724 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		Radio158724.access$3100(this.outer, item, trackInfo);
	}
	
	@Override
	public final void onError(String error, int statusCode) {
		switch (statusCode) {
			case -1:
			case -3: {
				outer.lastBadHtml = error;
				break;
			}
		}
	}
}
