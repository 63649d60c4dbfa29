package com.obvavik.shelat;

import android.widget.Toast;

// Reports that the track info could not be obtained.
final class Audio132688$19 implements Runnable {

	final Audio132688 owner;

	Audio132688$19(Audio132688 _audio) {
		owner = _audio;
	}

	@Override
	public void run() {
		// Closes the loading dialog first so it does not stay up behind the toast.
		owner.removeDialog(3);
		// Toast error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
