package com.fenvetor.radioadultcontemporary;

import android.os.AsyncTask;

/**
 * Base of the track info tasks, so an activity keeps whichever one runs in one field and can
 * cancel it. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
