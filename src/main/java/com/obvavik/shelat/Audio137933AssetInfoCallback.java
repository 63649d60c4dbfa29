/*
 * Takes the result of a track-info lookup for one AudioItem and shows it on the Audio137933
 * activity. It closes dialog 3, clears the activity's task fields, copies the item's title and
 * description plus the looked-up artist, album and year, then opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio137933AssetInfoCallback implements TrackInfoCallback {
	final Audio137933 outer;
    final AudioItem item;

	Audio137933AssetInfoCallback(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
          
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
        } else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
          }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.supportInvalidateOptionsMenu();
        outer.showDialog(2);
	}
}
