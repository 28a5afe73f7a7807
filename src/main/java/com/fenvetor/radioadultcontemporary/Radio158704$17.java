/*
 * Runnable that shows track info for one AudioItem without fetched details: it closes dialog 3,
 * keeps only the item's title and description, and blanks artist, album, year and shoutcast before
 * setting showingTrackInfo and showing dialog 2. Unlike Radio158704$16, it calls access$5400
 * before filling the fields.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158704$17 implements Runnable
  {
    final Radio158704 this$0;
    final AudioItem val$ai;
    
    Radio158704$17(Radio158704 radio158704, AudioItem audioitem)
    {
        this.this$0 = radio158704; this.val$ai = audioitem;
    }
    
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Radio158704.access$5200(this.this$0);
        Radio158704.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        Radio158704.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
  }
