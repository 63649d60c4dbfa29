package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Runnable that closes the track info dialog and tells the user that the
 * track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable 
{
	
	/**
	 * Instantiates a new track info error runnable.
	 *
	 * @param a the host audio
	 */
	TrackInfoErrorRunnable(final Audio137930 a) 
	{
		this.audio = a;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		// dialog id 3: track info dialog
		this.audio.removeDialog(3);
		// Toast and removeDialog need a Looper thread, so this runnable must run on the UI thread.
		// The host serves as the Context.
		Toast.makeText(this.audio, 
				       R.string.unable_to_get_track_info, 
				       Toast.LENGTH_LONG).show();
	}
	
    /** The host audio. */
    private final Audio137930 audio;
}
// End of file.
