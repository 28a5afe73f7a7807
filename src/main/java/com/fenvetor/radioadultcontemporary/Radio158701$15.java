/*
 * Listener bound to one Radio158701 and one AudioItem for a metadata fetch: a result is passed
 * with the item to Radio158701.access$3100, and a status change with code -3 or -1 stores its
 * string in lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158701$15
        implements MetadataFetchTask.ResultListener {
    Radio158701$15(Radio158701 radio158701, AudioItem audioItem) {
        outer = radio158701;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Radio158701.access$3100(outer, item, trackinfo2);
    }

    @Override
    public final void onStatusChanged(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            case -2:
            default:
                break;
        }
    }

    final Radio158701 outer;
    final AudioItem item;
}
