/*
 * Fills Radio158728's track-info fields for one item from a lookup result, and opens dialog 2
 * after removing dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158728$16 implements TrackInfoCallback {
  final Radio158728 radio;
  final AudioItem item;

  Radio158728$16(final Radio158728 radio, final AudioItem item) {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo2) {
    this.radio.removeDialog(3);
    Radio158728.clearDialogState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (null != trackInfo2) {
      this.radio.trackInfoArtist = trackInfo2.artist;
      this.radio.trackInfoAlbum = trackInfo2.album;
      this.radio.trackInfoYear = trackInfo2.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio158728.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    // refreshTrackInfoView runs after showingTrackInfo is set, so it sees the flag as true.
    Radio158728.refreshTrackInfoView(this.radio);
    this.radio.showDialog(2);
  }
}
