package com.obvavik.shelat;

final class Audio95398TrackInfoFailure implements Runnable
{

	@Override
	public final void run()
	{
		// Same fields as a null result in Audio95398AssetInfoCallback, but the options menu is
		// refreshed before the fields are set.
		audio.removeDialog(3);
		audio.infoLoader = null;
		audio.trackInfoItem = null;
		audio.supportInvalidateOptionsMenu();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio95398TrackInfoFailure(Audio95398 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
