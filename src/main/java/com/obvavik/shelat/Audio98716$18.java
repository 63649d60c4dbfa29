/*
 * Runnable bound to one AudioItem that removes dialog 3 and shows dialog 2 with only the item's
 * title and description. Artist, album, year and Shoutcast are left empty, and access$5500 runs
 * before the fields are filled.
 */
package com.obvavik.shelat;

final class Audio98716$18 implements Runnable {
	final Audio98716 owner;
	final AudioItem item;

	Audio98716$18(Audio98716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Audio98716.access$5300(this.owner);
		Audio98716.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio98716.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
