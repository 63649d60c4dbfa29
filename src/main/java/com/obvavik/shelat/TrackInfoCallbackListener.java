/*
 * Fills the track-info fields of Audio137057 for one AudioItem when TrackInfo arrives, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	private final Audio137057 this$0;
	final AudioItem val$a;

	TrackInfoCallbackListener(Audio137057 arg1, AudioItem var2) {
		super();
		this.this$0 = arg1;
		this.val$a = var2;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio137057.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		// A null info blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Audio137057.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio137057.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
