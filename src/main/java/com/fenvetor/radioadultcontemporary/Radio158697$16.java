/*
 * Shows track info for an item once its lookup finishes: dialog 3 is removed, the title and
 * description come from the item, and artist, album and year come from the result or are blank
 * when it is null. The Shoutcast field is always cleared, showingTrackInfo is set and dialog 2 is
 * shown last, after the fields it displays are filled.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158697$16 implements TrackInfoCallback
{
  final Radio158697 radio;
  final AudioItem val$item;

  Radio158697$16(Radio158697 radio, AudioItem item) {
    this.radio = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio158697.access$5200(this.radio);
    this.radio.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;
    Radio158697.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio158697.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
