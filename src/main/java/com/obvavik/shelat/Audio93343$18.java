/*
 * Shows track info for an item that has no lookup data. It removes dialog 3 and resets the fields,
 * fills only the title and description from the item, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio93343$18 implements Runnable
{

	final Audio93343 audio;
	final AudioItem item;

	Audio93343$18(Audio93343 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
    public final void run()
	{
		audio.removeDialog(3);
		Audio93343.refreshTrackInfo(audio);
		Audio93343.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio93343.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
