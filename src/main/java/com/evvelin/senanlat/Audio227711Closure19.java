/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227711Closure19
  implements Runnable
{
  final Audio227711 activity;

  Audio227711Closure19(Audio227711 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
