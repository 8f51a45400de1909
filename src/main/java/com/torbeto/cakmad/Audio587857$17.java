package com.torbeto.cakmad;

final class Audio587857$17 implements TrackInfoCallback
{
  final Audio587857 this$0;
  final AudioItem val$item;

  Audio587857$17(Audio587857 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    // A null trackInfo sets the artist fields to empty strings, never null. The track description
    // is always cleared. Every field is set before isPlayerActivated turns true and showDialog(2)
    // runs.
    this$0.removeDialog(3);
    Audio587857.access$5300(this$0);
    this$0.currentTrackDisplayCount = val$item.title;
    if (trackInfo != null)
    {
      this$0.currentArtistPicSmall = trackInfo.artist;
      this$0.currentArtistPicLarge = trackInfo.album;
      this$0.currentArtistDesc = trackInfo.year;
    }
    else
    {
      this$0.currentArtistPicSmall = "";
      this$0.currentArtistPicLarge = "";
      this$0.currentArtistDesc = "";
    }
    this$0.currentTrackDesc = "";
    this$0.currentTrackDuration = val$item.description;
    Audio587857.access$5100(this$0);
    this$0.isPlayerActivated = true;
    Audio587857.access$5500(this$0);
    this$0.showDialog(2);
  }
}
