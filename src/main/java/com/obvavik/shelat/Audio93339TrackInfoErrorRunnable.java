package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93339TrackInfoErrorRunnable implements Runnable
{
	final Audio93339 this$0;

	Audio93339TrackInfoErrorRunnable(Audio93339 paramAudio93339) {
		this$0 = paramAudio93339;
	}
	
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
