package com.obvavik.shelat;

final class FinalTrackInfoCallback
implements TrackInfoCallback
{
final Audio107513 activity;
final AudioItem item;

FinalTrackInfoCallback(Audio107513 activity, AudioItem i)
{
  this.activity = activity;
  this.item = i;
}

@Override
public void onTrackInfo(TrackInfo info)
{
  // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
  activity.removeDialog(3);
  activity.resetTrackInfo();
  activity.infoTitle = this.item.title;
  // With no info, the artist, album and year fields are cleared rather than left from an earlier
  // track.
  if (info != null) {
    activity.infoArtist = info.artist;
    activity.infoAlbum = info.album;
    activity.infoYear = info.year;
  } else {
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
  }
  activity.infoComment = "";
  activity.infoUrl = this.item.url;
  activity.applyTrackInfoFields();
  // Set only after the fields are applied and before the dialog opens.
  activity.infoReady = true;
  activity.hideTrackInfoProgress();
  activity.showDialog(2);
}
}
