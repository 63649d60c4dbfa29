package com.obvavik.shelat;

final class Audio95398$17 implements TrackInfoCallback
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
	// A null trackinfo blanks artist, album and year so values from an earlier track do not
	// remain.
	fillFields:
		{

			audio.removeDialog(3);
			Audio95398.access$5300(audio);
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
		Audio95398.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio95398.access$5500(audio);
		// Dialog 3 is removed before dialog 2 is shown.
		audio.showDialog(2);
	}

	Audio95398$17(Audio95398 audio95398_1, AudioItem audioitem)
	{
		audio = audio95398_1;
		audioItem = audioitem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
