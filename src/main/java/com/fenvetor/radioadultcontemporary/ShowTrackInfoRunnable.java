/*
 * Shows track details built only from the AudioItem's title and description, after clearing the
 * owner's previous track info, with artist, album, year and the shoutcast field set to empty
 * strings.
 */
package com.fenvetor.radioadultcontemporary;

final class ShowTrackInfoRunnable implements Runnable {
 
  final Radio158694 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Radio158694 inOwner, AudioItem inItem) {
    owner = inOwner;
    item = inItem;
  }

  @Override
  public final void run() {

    // Dismiss the progress dialog
    owner.removeDialog(3);

    Radio158694.clearTrackInfo(owner);

    Radio158694.hideTrackInfoProgress(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    
    owner.trackInfoShoutcast = "";
    
    owner.trackInfoDescription = item.description;
    
    // Runs after every field is assigned, so the refresh reads the new values.
    Radio158694.updateTrackInfoViews(owner);
    
    owner.showingTrackInfo = true;
    
    // Show the track info dialog
    owner.showDialog(2);
 
  }

}
