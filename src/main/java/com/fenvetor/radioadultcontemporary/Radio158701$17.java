/*
 * Runnable that fills the same track info fields as Radio158701$16 but without a lookup result, so
 * artist, album, year and shoutcast are empty and only the item's title and description remain;
 * here access$5400 runs before the fields are set, then dialog 2 is shown.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158701$17
        implements Runnable {
    Radio158701$17(Radio158701 radio158701, AudioItem audioItem) {
        outer = radio158701;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio158701.access$5200(outer);
        Radio158701.access$5400(outer);
        outer.trackInfoTitle = item.title;
        Radio158701 radio158701 = outer;
        String s = "";
        radio158701.trackInfoAlbum = s;
        radio158701.trackInfoArtist = s;
        radio158701.trackInfoYear = s;
        radio158701.trackInfoShoutcast = "";
        radio158701.trackInfoDescription = item.description;
        Radio158701.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio158701 outer;
    final AudioItem item;
}
