/*
 * Callback for metadata on one audio item. On success it shows the item's track info in the
 * activity; on error codes -3 or -1 it stores the error message in the activity's lastFailedUrl.
 */
package com.obvavik.shelat;

final class Audio94197$16 implements MetadataFetcher.Callback {
	final Audio94197 outer;

	  Audio94197$16(Audio94197 paramAudio, AudioItem paramAudioItem)
	  {
		    this.outer = paramAudio;
		    this.item = paramAudioItem;
		  }

	final AudioItem item;
	@Override
	public final void onSuccess(Metadata paramAudioItem)
	{
		outer.showTrackInfo(this.item, paramAudioItem);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
		{
			this.outer.lastFailedUrl = errorMessage;
		}
	}
}
