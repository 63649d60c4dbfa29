/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, the
 * long duration.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio76136 activity;

	TrackInfoFailedRunnable(Audio76136 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
