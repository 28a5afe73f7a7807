/*
 * Listens for the result of a metadata fetch for one song: a result is passed to the owning
 * Radio158695 through access$3100, and some error kinds store the returned text in lastBadHtml.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158695$15 implements MetadataFetchTask.ResultListener {
    	final Radio158695 this$0;
    	final AudioItem val$song;
    	
    	Radio158695$15(final Radio158695 this$0, final AudioItem val$song) {
            this.this$0 = this$0;
            this.val$song = val$song;
    	}
    	
    	@Override
    	public final void onResult(final TrackInfo2 meta) {
            Radio158695.access$3100(this.this$0, this.val$song, meta);
    	}
    	
    	@Override
    	public final void onError(final String bundleData, final int errorKind) {
    		// Kinds -3 and -1 store bundleData and then fall into the empty cases; -2 and every
    		// other kind do nothing.
    		switch (errorKind) {
    			case -3:
    			case -1: {
                    this.this$0.lastBadHtml = bundleData;
                }
                case -2:
                default: {}
    		}
		}
}
