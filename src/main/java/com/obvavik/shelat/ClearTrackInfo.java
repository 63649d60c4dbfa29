/*
 * Runnable that removes dialog 3 of its screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class ClearTrackInfo implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	ClearTrackInfo(Audio95398 audio)
	{
		this.audio = audio;
	}
	final Audio95398 audio;
}
