/*
 * Removes dialog 3 and shows a toast with duration 1, Toast.LENGTH_LONG, saying the track info
 * could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93343$19 implements Runnable
{

	final Audio93343 audio;

	Audio93343$19(Audio93343 audio)
	{
		this.audio = audio;
	}

	@Override
    public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

}
