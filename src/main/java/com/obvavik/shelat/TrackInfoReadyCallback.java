package com.obvavik.shelat;

/**
 * Shows the track info dialog once the track info is ready
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio107514 owner;
	final AudioItem item;
	/**
	 * Default constructor
	 * @param owner the activity to call back to
	 * @param item the current item to show the info for
	 */
	TrackInfoReadyCallback(
		final Audio107514 owner,
		final AudioItem item
	) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReady(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.removeIfaceCallback();
		owner.trackInfoTitle = item.title;
		// A null info shows empty artist, album and year instead of null. The shoutcast field is
		// always cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.queryMediaStore();
		// The flag is set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.removeTrackInfoTask();
		owner.showDialog(2);
	}
}
