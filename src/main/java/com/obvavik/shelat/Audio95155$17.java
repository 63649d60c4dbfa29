/*
 * Fills Audio95155's track-info fields from the item's title and description and from the artist,
 * album and year in info, which are blanked when info is null. It then sets showingTrackInfo and
 * shows dialog 2, after first removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio95155$17 implements TrackInfoCallback
{
	final Audio95155 this$0;
	final AudioItem val$item;

	Audio95155$17(Audio95155 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);

		Audio95155.access$5300(this.this$0);

		this.this$0.trackInfoTitle = this.val$item.title;

		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.val$item.description;

		Audio95155.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;

		Audio95155.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
