/*
 * Passes a metadata fetch result for one audio item on to the owner, and keeps message text only
 * for two codes.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158718MetadataListener implements MetadataFetchTask.ResultListener {

    private final Radio158718 owner;

    private final AudioItem         currentItem;

    Radio158718MetadataListener(final Radio158718 owner, final AudioItem currentItem) {
        this.owner = owner;
        this.currentItem = currentItem;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
      // The item passed here is the one captured at construction, not whatever item the owner
      // holds now.
      owner.onTrackInfoFetched(currentItem, trackInfo2);
    }

    @Override
    public final void onMessage(final String result, final int retries) {
      // Only the codes -3 and -1 keep the text
      if (retries != -3 && retries != -1) {
        return;
      }
      // The stored text replaces any earlier value of lastBadHtml.
      owner.lastBadHtml = result;
    }

}
