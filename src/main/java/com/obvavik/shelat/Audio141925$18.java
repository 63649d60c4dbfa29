/*
 * Shows the track info dialog using only the item's title and description, with every other field
 * left blank.
 */
package com.obvavik.shelat;

final class Audio141925$18 implements Runnable {
	final Audio141925 outer;
	final AudioItem item;

	Audio141925$18(Audio141925 audio1925, AudioItem audioItem) {
		outer = audio1925;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio141925.hideTrackInfoLoading(outer);
		// The views are cleared before the fields are reset, the reverse of the order in the info
		// callback.
		Audio141925.clearTrackInfoViews(outer);
		outer.trackInfoTitle = item.mTitle;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.mDescription;
		Audio141925.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}
