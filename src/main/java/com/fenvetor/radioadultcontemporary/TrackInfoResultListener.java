/*
 * Passes a successful metadata fetch for the stored item to the owner's showTrackInfo.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  
  final Radio158694 owner;
  final AudioItem item;
  
  TrackInfoResultListener(Radio158694 inOwner, AudioItem inItem) {
    owner = inOwner;
    item = inItem;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onFailure(String html, int reason) {
    // Only reasons -3 and -1 store the HTML in the owner's lastBadHtml; other reasons change
    // nothing.
    switch (reason) {
    case -3 :
    case -1 :

      owner.lastBadHtml = html;
      break;
    }
  }
}
