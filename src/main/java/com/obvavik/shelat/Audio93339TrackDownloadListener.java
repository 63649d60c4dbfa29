package com.obvavik.shelat;

final class Audio93339TrackDownloadListener implements Downloader.DownloadListener {
	final Audio93339 this$0;
	final AudioItem val$a;
	
	Audio93339TrackDownloadListener(Audio93339 paramAudio93339, AudioItem paramAudioItem) {
		this$0 = paramAudio93339;
		val$a = paramAudioItem;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 paramDownloadResult) {
		this$0.showTrackInfo(val$a, paramDownloadResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this$0.errorMessage = paramString;
		}
	}
}
