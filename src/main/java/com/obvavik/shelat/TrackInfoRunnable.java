/*
 * Shows track info for one AudioItem without lookup data: removes dialog 3, takes title and
 * description from the item, blanks artist, album, year and Shoutcast fields, then shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoRunnable implements Runnable {
	private final Audio137057 this$0;
	final AudioItem val$a;

	TrackInfoRunnable(Audio137057 arg1, AudioItem var2) {
		super();
		this.this$0 = arg1;
		this.val$a = var2;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio137057.access$5300(this.this$0);
		Audio137057.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Audio137057.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
