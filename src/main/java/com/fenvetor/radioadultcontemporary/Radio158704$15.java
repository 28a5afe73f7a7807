/*
 * Listener bound to one Radio158704 and one AudioItem: track info is passed on through
 * Radio158704.access$3100 together with that item, and a response's text may be stored in the
 * activity's lastHtml, while other codes leave lastHtml unchanged.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158704$15 implements StreamInfoTask.PlaybackListener
  {
    final Radio158704 this$0;
    final AudioItem val$ai;
    
    Radio158704$15(Radio158704 radio158704, AudioItem audioitem)
    {
        this.this$0 = radio158704; this.val$ai = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Radio158704.access$3100(this.this$0, this.val$ai, trackinfo2);
    }
    
    @Override
    public final void onResponse(String s, int i)
    {
        // only these result codes keep the returned text
        switch (i) {
        case -1:
        case -3:
            this.this$0.lastHtml = s;
            break;
        }
    }
  }
