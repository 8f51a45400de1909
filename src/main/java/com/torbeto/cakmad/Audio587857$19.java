package com.torbeto.cakmad;

import android.widget.Toast;

final class Audio587857$19 implements Runnable
{
  final Audio587857 this$0;

  Audio587857$19(Audio587857 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // this$0 serves as the Context. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
