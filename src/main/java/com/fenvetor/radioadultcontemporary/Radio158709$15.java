/*
 * Result listener that hands downloaded track info for one AudioItem to radio.showTrackInfo and,
 * on certain error codes, stores the returned page in radio.lastHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158709$15 implements TrackInfoDownloader.ResultListener {
	final AudioItem item;
	final Radio158709 radio;
	
	Radio158709$15(Radio158709 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoDownloaded(DownloadedTrackInfo newTrackInfo) {
		radio.showTrackInfo(item, newTrackInfo);
	}
	
	@Override
	public final void onError(String html, int errorNum) {
		// Only the error codes -3 and -1 keep the returned page.
		if (errorNum == -3 || 
				errorNum == -1) 
			radio.lastHtml = html;
	}
}
