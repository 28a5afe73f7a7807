package com.fenvetor.radioadultcontemporary;

/** Result of an AssetInfoTask or UrlMetadataTask, on the UI thread. */
interface TrackInfoCallback {
    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
