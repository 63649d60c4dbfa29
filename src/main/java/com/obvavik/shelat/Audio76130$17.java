/*
 * Fills the Audio76130 track-info fields from a TrackInfo for one item, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item, and a null TrackInfo blanks
 * artist, album and year.
 */
package com.obvavik.shelat;

final class Audio76130$17 implements TrackInfoCallback {
	final Audio76130 this$0;
	final AudioItem val$item;

	Audio76130$17(Audio76130 audio76130, AudioItem audioitem) {
		this.this$0 = audio76130;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateInfoDisplay();
		this.this$0.showDialog(2);
	}
}
