package com.obvavik.shelat;

final class Audio154024NoTrackInfoRunnable implements Runnable {
	Audio154024NoTrackInfoRunnable(Audio154024 audio154024, AudioItem audioitem) {
		super();
		this$0 = audio154024;
		val$item = audioitem;
	}

	final Audio154024 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		// Fallback without track info: only title and path come from the item.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set only after all track fields are filled.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
