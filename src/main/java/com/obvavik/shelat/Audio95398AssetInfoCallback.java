package com.obvavik.shelat;

final class Audio95398AssetInfoCallback implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
	// A null trackinfo blanks artist, album and year so values from an earlier track do not
	// remain.
	fillFields:
		{

			audio.removeDialog(3);
			audio.infoLoader = null;
			audio.trackInfoItem = null;
			audio.trackInfoTitle = audioItem.title;
			if (trackinfo != null)
			{
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
				break fillFields;
			}
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared; title and description always come from audioItem.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.supportInvalidateOptionsMenu();
		// Dialog 3 is removed before dialog 2 is shown.
		audio.showDialog(2);
	}

	Audio95398AssetInfoCallback(Audio95398 audio95398_1, AudioItem audioitem)
	{
		audio = audio95398_1;
		audioItem = audioitem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
