/*
 * Removes dialog 3, then shows dialog 2 with only the item's title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.obvavik.shelat;

final class Audio92841$18 implements Runnable {
	final Audio92841 owner;
	final AudioItem val$item;

	Audio92841$18(Audio92841 msradio, AudioItem audioitem) {
		owner = msradio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio92841.access$5300(owner);
		Audio92841.access$5500(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio92841.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
