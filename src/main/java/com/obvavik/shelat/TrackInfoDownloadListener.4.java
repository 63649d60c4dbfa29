package com.obvavik.shelat;

/**
 * Callback invoked when a track info (artist, album, year etc) download is
 * complete or has failed.
 */
final class TrackInfoDownloadListener implements ShoutcastUrl.DownloadListener 
{
    
    	/**
	    * Instantiates a new track info download listener.
	    *
	    * @param a the host audio
	    * @param item the audio item whose info is downloaded
	    */
	   TrackInfoDownloadListener(final Audio137930 a,
                                     final AudioItem item) 
	   {
		   this.audio = a;
		   this.item = item;
	   }

    	
	   @Override
	   public final void onTrackInfo(final TrackInfo2 trackInfo) 
	   {
	    	   this.audio.showTrackInfo(this.item, trackInfo);
	   }


	   @Override
	   public final void onError(final String value, 
			                     final int returnCode) 
	   {
        	// Only return codes -3 and -1 store the value in lastBadHtml; any other code is
        	// dropped without action.
        	if (returnCode == -3 || 
               	    returnCode == -1)
               	{
                          this.audio.lastBadHtml = value;
               	}
	   }
	   
	   /** The audio. */
	   private final Audio137930 audio;
	   
	   
    	/** The item. */
       private final AudioItem item;
}
// End of file.
