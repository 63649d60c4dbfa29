/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3. Artist,
 * album, year and shoutcast are blanked, and updateInfoDisplay runs before these fields are set.
 */
package com.obvavik.shelat;

final class Audio76130$18 implements Runnable {
	final Audio76130 this$0;
	final AudioItem val$item;

	Audio76130$18(Audio76130 audio76130, AudioItem audioitem) {
		this.this$0 = audio76130;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.updateInfoDisplay();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
