/*
 * Shows track info built only from the captured AudioItem. It closes dialog 3, takes the title and
 * description from the item, and blanks the artist, album, year and shoutcast fields. It then
 * marks track info as showing and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158729$17 implements Runnable {
    Radio158729$17(Radio158729 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio158729.access$5200(this$0);
        Radio158729.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio158729.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    final Radio158729 this$0;
    final AudioItem val$item;
}
