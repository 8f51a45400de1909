package com.torbeto.cakmad;

/**
 * Gives the same result as Audio587857$17 with a null trackInfo, except that access$5500 runs
 * before the fields are set.
 */
final class Audio587857$18 implements Runnable
{
  final Audio587857 this$0;
  final AudioItem val$item;

  Audio587857$18(Audio587857 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio587857.access$5300(this$0);
    Audio587857.access$5500(this$0);
    this$0.currentTrackDisplayCount = val$item.title;
    this$0.currentArtistPicSmall = "";
    this$0.currentArtistPicLarge = "";
    this$0.currentArtistDesc = "";
    this$0.currentTrackDesc = "";
    this$0.currentTrackDuration = val$item.description;
    Audio587857.access$5100(this$0);
    this$0.isPlayerActivated = true;
    this$0.showDialog(2);
  }
}
