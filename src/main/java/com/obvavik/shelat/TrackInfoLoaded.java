/*
 * Copies artist, album and year from the TrackInfo into the owner, or empty strings when it is
 * null; the title and description always come from the item and Shoutcast is always empty, before
 * dialog 2 replaces dialog 3.
 */
package com.obvavik.shelat;

/**
 * Callback routine for successful download of track information
 */
final class TrackInfoLoaded implements TrackInfoCallback {
	final AudioItem item ;
	final Audio95151 owner ;
	
	TrackInfoLoaded (final Audio95151 owner, final AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog (3) ;
		owner.setShowPlayerControls () ;
		owner.trackInfoTitle = item.title ;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year ;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "" ;
		owner.trackInfoDescription = item.description ;
		owner.setTrackArtPath () ;
		owner.showingTrackInfo = true ;
		// Runs after the fields are set, whereas TrackInfoFallback runs it before setting them.
		owner.updateInfoDlgControlsWhilePaused () ;
		owner.showDialog (2);
	}
}
