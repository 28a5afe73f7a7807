/*
 * Fallback that opens the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast fields cleared.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158700$17
implements Runnable {
    final Radio158700 radio;
    final AudioItem item;

    Radio158700$17(Radio158700 radio158700, AudioItem audioItem) {
        this.radio = radio158700;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio158700.access$5200(this.radio);
        // Unlike Radio158700$16, this call runs before the fields are assigned rather than after
        // showingTrackInfo is set.
        Radio158700.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio158700.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
