/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result is shown through the outer
 * object's showTrackInfo; error codes -3 and -1 store the returned HTML in its lastBadHtml, and
 * other codes are ignored.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158719$15 implements MetadataFetchTask.ResultListener {
	
	private final AudioItem item; 
	private final Radio158719 outer;
	
	Radio158719$15(Radio158719 radioTrackInfo_0, AudioItem item) { 
	    outer = radioTrackInfo_0;
	    this.item = item;
	}
    
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
       outer.showTrackInfo(item, trackInfo2);
	}
	
	@Override
	public final void onError(String lastBadHtml, int error) {
		switch (error) {
		case -3: 
		case -1:
			outer.lastBadHtml = lastBadHtml; 
			break;
		}
	}
}
