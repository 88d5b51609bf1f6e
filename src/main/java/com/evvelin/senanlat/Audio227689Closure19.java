/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227689Closure19
  implements Runnable
{
  final Audio227689 audio;

  Audio227689Closure19(Audio227689 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
