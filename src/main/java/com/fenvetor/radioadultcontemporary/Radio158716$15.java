/*
 * Listener for one AudioItem's TrackInfo2Loader request: a result goes with the item to
 * Radio158716.access$3100, while only error codes -3 and -1 keep their message in lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158716$15 implements TrackInfo2Loader.ResultListener {
	final Radio158716 radio;
	final AudioItem item;
	
	Radio158716$15(Radio158716 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		Radio158716.access$3100(radio, item, trackInfo);
	}
	
	@Override
	public final void onError(String msg, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = msg;
		}
	}
	
}
