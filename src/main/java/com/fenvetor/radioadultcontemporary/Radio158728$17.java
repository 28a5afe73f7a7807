/*
 * Shows an item's track info without a lookup: title and description come from the item, every
 * other field is blank, and dialog 2 replaces dialog 3. Unlike the callback in Radio158728$16,
 * refreshTrackInfoView runs before the fields are set and before showingTrackInfo becomes true.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158728$17 implements Runnable {
  final Radio158728 radio;
  final AudioItem item;

  Radio158728$17(final Radio158728 radio, final AudioItem item) {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio158728.clearDialogState(this.radio);
    Radio158728.refreshTrackInfoView(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio158728.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
