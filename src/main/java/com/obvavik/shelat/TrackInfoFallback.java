package com.obvavik.shelat;

final class TrackInfoFallback 
implements Runnable {
	private final Audio92843 activity;
	private final AudioItem audioItem;

	//constructor
	TrackInfoFallback(Audio92843 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		//gỡ bỏ dialog đang load
		activity.removeDialog(3);
		Audio92843.resetTrackInfoState(activity);
		// This refresh runs before the fields below are assigned.
		Audio92843.refreshTrackInfoView(activity);
		//gán lại tiêu đề cho track
		activity.trackInfoTitle = this.audioItem.title;
		//info unknown in the given situation
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		Audio92843.loadTrackInfoDefaults(activity);
		//PHẦN HIỂN THỊ 1 HỘP THOẠI
		activity.showingTrackInfo = true;
		//activity tự show dialog với đối số là mã số của dialog cần hiển thị
		//trong ví dụ này là dialog thông tin bài hát với mã là 2
		activity.showDialog(2);
	}
}
