package com.obvavik.shelat;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio107514 owner;
	final AudioItem item;
	/**
	 * Default constructor
	 * @param owner the activity to call back to
	 * @param item the current item to show the info for
	 */
	ShowTrackInfoTask(
		final Audio107514 owner,
		final AudioItem item
	) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// This fills the same fields as TrackInfoReadyCallback with a null info, using only the
		// item's own title and description.
		owner.removeDialog(3);
		owner.removeIfaceCallback();
		owner.removeTrackInfoTask();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.queryMediaStore();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
