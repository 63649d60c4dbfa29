/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76177$19 implements Runnable
{
	final Audio76177 audio;
	
	Audio76177$19(Audio76177 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
