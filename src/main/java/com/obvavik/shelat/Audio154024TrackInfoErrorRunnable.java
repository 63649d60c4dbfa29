/*
 * Reports a failed track info lookup: run closes the activity's dialog 3, then shows a long
 * failure toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio154024TrackInfoErrorRunnable implements Runnable {
	Audio154024TrackInfoErrorRunnable(Audio154024 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Also serves as the Context the toast is created with.
	 */
	final Audio154024 activity;

	@Override
	public final void run() {
		// Removes dialog 3 before showing the failure toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
