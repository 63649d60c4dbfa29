package com.obvavik.shelat;

final class Audio137933$17 implements TrackInfoCallback {
	final Audio137933 outer;
    final AudioItem item;

	Audio137933$17(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio137933.access$5300(outer);
		outer.trackInfoTitle = item.title;
          
		// Without track info, artist, album and year are blank strings rather than null. Title and
		// description always come from the item.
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
        Audio137933.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio137933.access$5500(outer);
        outer.showDialog(2);
	}
}
