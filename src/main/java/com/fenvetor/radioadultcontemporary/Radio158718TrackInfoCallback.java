/*
 * Fills the owner's track-info fields from a lookup result and the item's own title and
 * description, then updates the notification and shows the track-info dialog.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158718TrackInfoCallback implements TrackInfoCallback {

    private final Radio158718 owner;

    private final AudioItem currentItem;

    Radio158718TrackInfoCallback(final Radio158718 owner, final AudioItem currentItem) {
        this.owner = owner;
        this.currentItem = currentItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
      owner.removeDialog(3);
      owner.dismissTrackInfoDialog();
      owner.trackInfoTitle = currentItem.title;	
      // A null result is handled like an empty lookup: artist, album and year become empty
      // strings, not null.
      if (result != null) {
        owner.trackInfoArtist = result.artist;
        owner.trackInfoAlbum = result.album;
        owner.trackInfoYear = result.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = currentItem.description;
      owner.updateNotification();
      owner.showingTrackInfo = true;
      // Here orientation is locked after the fields are set, just before the dialog is shown.
      owner.lockOrientation();
      owner.showDialog(2);
    }

}
