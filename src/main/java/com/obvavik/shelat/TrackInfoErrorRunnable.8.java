/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio166939 activity;
	
	TrackInfoErrorRunnable(Audio166939 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
