/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blanked.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158722$17 implements Runnable {
    final Radio158722 this$0;
    final AudioItem val$a;

    Radio158722$17(Radio158722 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio158722.access$5200(this.this$0);
        // Unlike Radio158722$16, this class calls access$5400 before the fields are filled.
        Radio158722.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio158722.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
