/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95155$19 implements Runnable
{
	final Audio95155 this$0;

	Audio95155$19(Audio95155 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);

		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
