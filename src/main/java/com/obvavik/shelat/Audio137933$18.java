package com.obvavik.shelat;

final class Audio137933$18 implements Runnable {
	final Audio137933 outer;
	final AudioItem item;

	Audio137933$18(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; every other field is blank.
		outer.removeDialog(3);
		Audio137933.access$5300(outer);
		Audio137933.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio137933.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
