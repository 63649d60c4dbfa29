/*
 * Replaces a failed track-info fetch on the given screen: run() drops dialog 3, clears the pending
 * task and item, fills the info fields from the item alone, and opens dialog 2.
 */
package com.obvavik.shelat;

final class AssetFailureRunnable implements Runnable {
	/**
	 * Screen whose dialogs and track info fields run() updates.
	 */
	final Audio137933 outer;
	final AudioItem item;

	AssetFailureRunnable(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; every other field is blank.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.supportInvalidateOptionsMenu();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
