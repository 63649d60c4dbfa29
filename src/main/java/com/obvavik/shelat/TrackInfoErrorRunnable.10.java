package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable 
implements Runnable {
	private final Audio92843 activity;

	//constructor
	TrackInfoErrorRunnable(Audio92843 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		//gỡ bỏ progress dialog đang load
		activity.removeDialog(3);
		//hiển thị thông báo lỗi dạng toast
		Toast
		.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
