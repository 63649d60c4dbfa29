/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio76138 activity;
	
	TrackInfoFailedRunnable(Audio76138 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
