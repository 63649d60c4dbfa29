/*
 * Fills the Audio93343 track-info fields from a TrackInfo lookup for one item and shows dialog 2
 * after removing dialog 3. A null result leaves artist, album and year empty, while title and
 * description still come from the item.
 */
package com.obvavik.shelat;

final class Audio93343$17 implements TrackInfoCallback
{

	final Audio93343 audio;
	final AudioItem item;

	Audio93343$17(Audio93343 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio93343.refreshTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio93343.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		Audio93343.resetTrackInfo(audio);
		audio.showDialog(2);
	}

}
