/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched; it touches UI,
 * so it must run on the main thread.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable {
	final Audio119246 activity;

	TrackInfoErrorRunnable(Audio119246 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() 
	{ // Track Info
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
