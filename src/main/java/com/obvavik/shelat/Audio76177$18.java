/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the other
 * trackInfo fields, after removing dialog 3, resetting the counter and disabling controls.
 */
package com.obvavik.shelat;

final class Audio76177$18 implements Runnable
{
	final Audio76177 audio;
	final AudioItem item; 
	
	Audio76177$18(Audio76177 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoCounter();
		audio.disableControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.addTrackInfoActions();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
