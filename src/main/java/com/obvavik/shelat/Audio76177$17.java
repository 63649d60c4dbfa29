/*
 * Callback that shows the info dialog for an item once track info arrives: it removes dialog 3,
 * resets the counter, fills the trackInfo fields from the item and the result, disables controls
 * and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio76177$17 implements TrackInfoCallback
{
	final Audio76177 audio;
	final AudioItem item; 
	
	Audio76177$17(Audio76177 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoCounter();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving earlier values.
		if (ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
			
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.addTrackInfoActions();
		audio.trackInfoShowing = true;
		audio.disableControls();
		audio.showDialog(2);
	}
}
