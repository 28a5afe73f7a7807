/*
 * Handles a track-details result for one item: it closes dialog 3 and stops the lookup, fills the
 * radio's track-info fields from the item and the details, refreshes the views and controls, then
 * shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158710$16 implements TrackDetailsListener {
 final com.fenvetor.radioadultcontemporary.Radio158710 radio;
 final com.fenvetor.radioadultcontemporary.AudioItem item;

 Radio158710$16(com.fenvetor.radioadultcontemporary.Radio158710 radio, com.fenvetor.radioadultcontemporary.AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }


 @Override
 public final void onTrackDetails(TrackDetails details)
 {
  radio.removeDialog(3);
  radio.stopTrackInfoLookup();
  radio.trackInfoTitle = item.title;
  // A null result still opens the dialog, with the artist, album and year blank and only the
  // item's title and description filled in.
  if(details != null)
  {
   radio.trackInfoArtist = details.artist;
   radio.trackInfoAlbum = details.album;
   radio.trackInfoYear = details.year;
  } else
  {
   radio.trackInfoArtist = "";
   radio.trackInfoAlbum = "";
   radio.trackInfoYear = "";
  }
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  radio.updateTrackInfoViews();
  radio.showingTrackInfo = true;
  radio.updateControls();
  radio.showDialog(2);
 }
}
