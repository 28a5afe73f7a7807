/*
 * Forwards track info fetched for one AudioItem to its Radio158706 owner. On error it stores the
 * HTML in lastFailedHtml only for status codes -3 and -1; any other code leaves the field
 * unchanged.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158706ResultListener implements MetadataFetchTask.ResultListener
{
    final Radio158706 owner;
    final AudioItem item;

    Radio158706ResultListener(Radio158706 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo_)
    {
        owner.onTrackInfoFetched(item, trackInfo_);
    }

    @Override
    public final void onError(String html, int statusCode) {
        if ((statusCode != -3) && (statusCode != -1))
            return;
        owner.lastFailedHtml = html;
    }
}
