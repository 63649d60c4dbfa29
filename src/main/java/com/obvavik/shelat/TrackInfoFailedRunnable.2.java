/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio161507 activity;


	TrackInfoFailedRunnable(final Audio161507 _activity)
	{
		activity = _activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows progress
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
