/*
 * Fallback track-info display: removes dialog 3, fills the track-info fields from the item's title
 * and description only, leaves artist, album, year and shoutcast empty, and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio95155$18 implements Runnable
{
	final Audio95155 this$0;
	final AudioItem val$item;

	Audio95155$18(Audio95155 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);

		Audio95155.access$5300(this.this$0);

		Audio95155.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		Audio95155.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
