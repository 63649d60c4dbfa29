/*
 * Handles loaded track info. It removes dialog 3, dismisses the loading display, fills the track
 * info fields from TrackInfo (or with empty strings when it is null), takes the title and
 * description from the item, refreshes the views, and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio95154$17
	implements TrackInfoCallback
{
	final Audio95154 audio;
	final AudioItem item;

	Audio95154$17(Audio95154 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.dismissLoading();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.clearTrackInfo();
		audio.showDialog(2);
	}
}
