/*
 * Callback bound to one AudioItem that removes dialog 3 and fills the owner's track-info fields.
 * It takes artist, album and year from the info, or empty strings when the info is null, plus the
 * item's title and description, and it always clears the Shoutcast field. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio98716$17 implements TrackInfoCallback {
	final Audio98716 owner;
	final AudioItem item;

	Audio98716$17(Audio98716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio98716.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio98716.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio98716.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
