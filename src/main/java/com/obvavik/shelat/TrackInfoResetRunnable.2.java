package com.obvavik.shelat;

/**
 * The Class TrackInfoResetRunnable. Runnable object run by activity to reset UI
 * prior to showing track info.
 */
final class TrackInfoResetRunnable implements Runnable 
{
	/**
	 * Instantiates a new track info reset runnable.
	 *
	 * @param a the host audio
	 * @param item the audio item whose info is shown
	 */
	TrackInfoResetRunnable(final Audio137930 a,
			               final AudioItem item) 
	{
		this.audio = a;
		this.item = item;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		// dialog id 3: track info dialog
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoState();
		// Unlike TrackInfoLoadedCallback, the dialog is prepared before the fields are filled.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast stay blank until info arrives. Only the title and
		// description come from the item.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoFields();
		this.audio.showingTrackInfo = true;
		// dialog id 2: play info dialog
		this.audio.showDialog(2);
	}
	
	
	/** The host audio. */
	private final Audio137930 audio;
	
    /** The audio item. */
    private final AudioItem item;
}
// End of file.
