package com.obvavik.shelat;

import android.widget.Toast;

//Report that no track info could be fetched
final class Audio107513TrackInfoErrorTask implements Runnable
{
	final Audio107513 activity;

	Audio107513TrackInfoErrorTask(Audio107513 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		// Removes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
