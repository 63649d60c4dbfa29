/*
 * Shows the track info dialog with only the item's title and description. It blanks the artist,
 * album, year and shoutcast fields after removing dialog 3 and dismissing loading.
 */
package com.obvavik.shelat;

final class Audio95154$18
	implements Runnable
{
	final Audio95154 audio;
	final AudioItem item;
	
	Audio95154$18(Audio95154 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.dismissLoading();
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
