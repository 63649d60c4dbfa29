/*
 * Copies the result of a track info lookup for one AudioItem into the trackInfo fields of
 * Audio95398, then removes dialog 3, clears infoLoader and trackInfoItem, refreshes the options
 * menu and shows dialog 2. Title and description always come from the AudioItem, and the shoutcast
 * text is always blanked.
 */
package com.obvavik.shelat;

final class Audio95398AssetInfoCallback implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	// A null info blanks artist, album and year so values from an earlier track do not
	// remain.
	fillFields:
		{

			audio.removeDialog(3);
			audio.infoLoader = null;
			audio.trackInfoItem = null;
			audio.trackInfoTitle = audioItem.title;
			if (info != null)
			{
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
				break fillFields;
			}
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.supportInvalidateOptionsMenu();
		audio.showDialog(2);
	}

	Audio95398AssetInfoCallback(Audio95398 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
