/*
 * Fills the activity's track fields from the item alone, with no fetched info, clears its pending
 * task and item, then removes dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio154024NoTrackInfoRunnable implements Runnable {
	Audio154024NoTrackInfoRunnable(Audio154024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	final Audio154024 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		// Blanking these fields keeps values left by an earlier item from showing.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
