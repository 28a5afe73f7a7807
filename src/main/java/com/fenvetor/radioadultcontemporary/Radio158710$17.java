/*
 * Runnable that ends a track-info lookup without details: it closes dialog 3, stops the lookup,
 * fills the radio's track-info fields with the item's title and description and blanks the rest,
 * refreshes the views, then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

 final class Radio158710$17 implements Runnable {
	    final com.fenvetor.radioadultcontemporary.Radio158710 radio;
	    final com.fenvetor.radioadultcontemporary.AudioItem item;

	 Radio158710$17(com.fenvetor.radioadultcontemporary.Radio158710 radio, com.fenvetor.radioadultcontemporary.AudioItem item)
	 {
	  this.radio = radio;
	  this.item = item;
	 }


	 @Override
	 public final void run()
	 {
	  radio.removeDialog(3);
	  radio.stopTrackInfoLookup();
	  radio.updateControls();
	  radio.trackInfoTitle = item.title;
	  radio.trackInfoArtist = "";
	  radio.trackInfoAlbum = "";
	  radio.trackInfoYear = "";
	  radio.trackInfoShoutcast = "";
	  radio.trackInfoDescription = item.description;
	  radio.updateTrackInfoViews();
	  radio.showingTrackInfo = true;
	  radio.showDialog(2);
	 }
	}
