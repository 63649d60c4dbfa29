/*
 * Fills the owner's track-info fields from the item's title and description only and sets the
 * artist, album, year and Shoutcast fields to empty strings, then removes dialog 3 and shows
 * dialog 2.
 */
package com.obvavik.shelat;

/**
 * Shows the track information dialog without downloaded details 
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem item ;
	final Audio95151 owner ;

	TrackInfoFallback (final Audio95151 owner, final AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}

	@Override
	public final void run()
	{
		owner.removeDialog (3);
		owner.setShowPlayerControls () ;
		owner.updateInfoDlgControlsWhilePaused () ;
		owner.trackInfoTitle = item.title ;
		// Clearing these fields keeps values from an earlier track from showing.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "" ;
		owner.trackInfoDescription = item.description ;
		owner.setTrackArtPath() ;
		owner.showingTrackInfo = true ;
		owner.showDialog (2);
	}
}
