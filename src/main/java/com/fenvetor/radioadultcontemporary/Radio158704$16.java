/*
 * Callback bound to one Radio158704 and the AudioItem that was asked about. When track info
 * arrives it closes dialog 3 and fills the activity's trackInfo fields: title and description come
 * from the item, and artist, album and year come from the result, or are empty strings when the
 * result is null. It then sets showingTrackInfo and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158704$16 implements TrackInfoCallback
  {
    final Radio158704 this$0;
    final AudioItem val$ai;
    
    Radio158704$16(Radio158704 radio158704, AudioItem audioitem)
    {
        this.this$0 = radio158704; this.val$ai = audioitem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this.this$0.removeDialog(3);
        Radio158704.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$ai.title;
        if (trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        Radio158704.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio158704.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
  }
