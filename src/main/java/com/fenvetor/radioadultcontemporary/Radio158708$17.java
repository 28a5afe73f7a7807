/*
 * Runnable that shows dialog 2 with only the item's title and description, with every other info
 * field set to an empty string.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158708$17 implements Runnable {
    final Radio158708 this$0;
    final AudioItem val$item;

    Radio158708$17(Radio158708 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio158708.access$5200(this$0);
        Radio158708.access$5400(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Radio158708.access$5000(this$0);
        // showingTrackInfo is set before showDialog(2), in the same order as the track info
        // callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
