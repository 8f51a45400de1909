package com.torbeto.cakmad;

/**
 * Forwards results for val$item. Of the messages, only codes -3 and -1 are kept, as errorMessage.
 */
final class Audio587857$16
  implements Callbacks.Listener
{
  final Audio587857 this$0;
  final AudioItem val$item;

  Audio587857$16(Audio587857 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(Result result)
  {
    Audio587857.access$3300(this$0, val$item, result);
  }

  @Override
  public final void onTrackInfoError(String message, int code)
  {
    if (code == -3 || code == -1)
    {
      this$0.errorMessage = message;
    }
  }
}
