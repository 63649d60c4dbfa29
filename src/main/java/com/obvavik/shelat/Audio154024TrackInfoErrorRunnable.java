package com.obvavik.shelat;

import android.widget.Toast;

final class Audio154024TrackInfoErrorRunnable implements Runnable {
	Audio154024TrackInfoErrorRunnable(Audio154024 audio154024) {
		super();
		this$0 = audio154024;
	}

	final Audio154024 this$0;

	@Override
	public final void run() {
		// Removes dialog 3 before showing the failure toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
