package com.obvavik.shelat;

// Shows the track info dialog with only the item's own title and description.
final class Audio132688$18 implements Runnable {
	final Audio132688 owner;
	final AudioItem item;

	Audio132688$18(Audio132688 _audio, AudioItem item) {
		owner = _audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimeout();
		owner.refreshTrackInfoViews();
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoIcon();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
