/*
 * Runnable that shows the track-info dialog for an item with only its title and description filled
 * in. The artist, album, year and shoutcast fields are left empty.
 */
package com.obvavik.shelat;

final class Audio94197$18 implements Runnable {
	final Audio94197 outer;

	  Audio94197$18(Audio94197 paramAudio, AudioItem paramAudioItem)
	  {
		    this.outer = paramAudio;
		    this.item = paramAudioItem;
		  }

	final AudioItem item;
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
		// Unlike Audio94197$17, the dialog is refreshed here before the fields are set.
		this.outer.refreshTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
