/*
 * Shows track details for an AudioItem using only its title and description: artist, album, year
 * and shoutcast fields are blanked, then dialog 3 is replaced by dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158715$17
implements Runnable {
    final Radio158715 outer;
    final AudioItem val$item;

    Radio158715$17(Radio158715 radio, AudioItem item) {
        this.outer = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio158715.access$5200(this.outer);
        // Unlike the tags listener, this path calls access$5400 before the fields are set rather
        // than after.
        Radio158715.access$5400(this.outer);
        this.outer.trackTitle = this.val$item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.val$item.description;
        Radio158715.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
