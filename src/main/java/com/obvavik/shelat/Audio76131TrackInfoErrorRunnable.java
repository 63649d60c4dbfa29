/*
 * Dismisses the activity's dialog with id 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76131TrackInfoErrorRunnable implements Runnable {
	Audio76131TrackInfoErrorRunnable(Audio76131 activity) {
		this.activity = activity;
	}

	final Audio76131 activity;				
	
	@Override
	public final void run() {
		
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}	
}
