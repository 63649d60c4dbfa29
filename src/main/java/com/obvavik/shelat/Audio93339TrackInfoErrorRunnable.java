/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93339TrackInfoErrorRunnable implements Runnable
{
	final Audio93339 activity;

	Audio93339TrackInfoErrorRunnable(Audio93339 activity) {
		this.activity = activity;
	}
	
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
