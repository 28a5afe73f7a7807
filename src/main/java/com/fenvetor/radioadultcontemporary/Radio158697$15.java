/*
 * Handles the metadata fetch result for one audio item: a result is passed on with the item to the
 * radio, and only error codes -1 and -3 store the returned html in lastHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158697$15 implements MetadataFetchTask.ResultListener
{
  final Radio158697 radio;
  final AudioItem val$item;

  Radio158697$15(Radio158697 radio, AudioItem item) {
    this.radio = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    Radio158697.access$3100(this.radio, this.val$item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Example: code -2 returns without a change, while -1 falls through to store the html.
    switch (errorCode)
    {
    case -2:
    case 0:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastHtml = html;
  }
}
