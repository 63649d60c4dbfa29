/*
 * Listener that fills the activity's track-info fields for one audio item, refreshes the views and
 * dialog, then shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio94197$17 implements TrackInfoListener {
	final Audio94197 outer;

	  Audio94197$17(Audio94197 paramAudio, AudioItem paramAudioItem)
	  {
		    this.outer = paramAudio;
		    this.item = paramAudioItem;
		  }

	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null; the
		// title and description always come from the item.
		if(trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
