package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be got
 */
final class TrackInfoErrorRunnable implements Runnable {
	/** The activity to call back to */
	final Audio107514 owner;
	/**
	 * Init
	 * @param owner the activity to call back to
	 */
	TrackInfoErrorRunnable(final Audio107514 owner) {
		this.owner = owner;
	}
	/**
	 * Toast needs a thread with a Looper, normally the main thread. Dialog 3 is removed first.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
