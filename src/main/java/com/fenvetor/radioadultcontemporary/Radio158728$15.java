/*
 * Passes a metadata fetch result for one item to Radio158728 for display; on two error codes it
 * keeps the fetched HTML on the radio instead.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158728$15 implements MetadataFetchTask.ResultListener {
  final Radio158728 radio;
  final AudioItem item;

  Radio158728$15(final Radio158728 radio, final AudioItem item) {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackInfo2 trackInfo2) {
    Radio158728.showTrackInfo(this.radio, this.item, trackInfo2);
  }

  @Override
  public final void onError(final String lastFetchedHtml, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      this.radio.lastFetchedHtml = lastFetchedHtml;
    }
  }
}
