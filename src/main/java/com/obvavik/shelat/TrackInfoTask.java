package com.obvavik.shelat;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track-info dialog. A screen keeps the running one and cancels it
 * with the dialog; a cancelled task never calls back (AsyncTask runs onCancelled instead of
 * onPostExecute).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
