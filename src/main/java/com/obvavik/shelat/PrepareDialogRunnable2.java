/*
 * Runnable that removes dialog 3, clears the screen's task and pending item, and rebuilds the
 * menu. It then shows dialog 2 with only the item's title and description; artist, album, year and
 * shoutcast stay blank.
 */
package com.obvavik.shelat;

final class PrepareDialogRunnable2 implements Runnable {
	final Audio96528 owner;
	final AudioItem item;
	
	PrepareDialogRunnable2(final Audio96528 audio, final AudioItem audio_item) {
		owner = audio;
		item = audio_item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.supportInvalidateOptionsMenu();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
