/*
 * Shows a fetched TrackInfo for the given AudioItem: the title and description come from the item,
 * and the artist, album and year come from the result.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  
  final Radio158694 owner;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Radio158694 inOwner, AudioItem inItem) {
    owner = inOwner;
    item = inItem;
  }
  
  @Override
  public final void onResult(TrackInfo info) {
    
    // Dismiss the progress dialog
    owner.removeDialog(3);
    
    Radio158694.clearTrackInfo(owner);

    owner.trackInfoTitle = item.title;
    
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";    
    }

    owner.trackInfoShoutcast = "";
    
    owner.trackInfoDescription = item.description;
    
    Radio158694.updateTrackInfoViews(owner);
    
    owner.showingTrackInfo = true;

    Radio158694.hideTrackInfoProgress(owner);

    // Show the track info dialog
    owner.showDialog(2);
  }
}
