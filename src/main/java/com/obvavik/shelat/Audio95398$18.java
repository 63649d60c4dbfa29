package com.obvavik.shelat;

final class Audio95398$18 implements Runnable
{

	@Override
	public final void run()
	{
		// Same fields as a null result in Audio95398$17, but access$5500 runs before the fields
		// are set.
		audio.removeDialog(3);
		Audio95398.access$5300(audio);
		Audio95398.access$5500(audio);
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio95398.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio95398$18(Audio95398 audio95398_1, AudioItem audioitem)
	{
		audio = audio95398_1;
		audioItem = audioitem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
