/*
 * Shows track info for an item without looking any up: dialog 3 is removed, title and description
 * come from the item, the other fields are cleared, and dialog 2 is shown after the fields are
 * set.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158697$17 implements Runnable
{
  final Radio158697 radio;
  final AudioItem val$item;

  Radio158697$17(Radio158697 radio, AudioItem item) {
    this.radio = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio158697.access$5200(this.radio);
    Radio158697.access$5400(this.radio);
    this.radio.trackInfoTitle = this.val$item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;
    Radio158697.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
