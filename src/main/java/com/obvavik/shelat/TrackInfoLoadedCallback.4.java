package com.obvavik.shelat;

/**
 * Callback that fills in and shows the track info dialog once the track info
 * has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback 
{
	
	/**
	 * Instantiates a new track info loaded callback.
	 *
	 * @param a the host audio
	 * @param item the audio item whose info is shown
	 */
	TrackInfoLoadedCallback(final Audio137930 a,
			                     final AudioItem item) 
	{
		this.audio = a;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) 
	{
		// dialog id 3: track info dialog
		this.audio.removeDialog(3);
		// Old state is cleared before the new fields are set, so nothing from the previous item
		// remains.
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) 
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} 
		else 
		{
			// With no track info, artist, album and year are shown as empty strings rather than
			// null.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoFields();
		// Fields and the flag are set before prepareTrackInfoDialog and showDialog(2) run.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		// dialog id 2: play info dialog
		this.audio.showDialog(2);
	}
    
    	/** The audio. */
	private final Audio137930 audio;
	
    	/** The item. */
    	private final AudioItem item;
}
// End of file.
