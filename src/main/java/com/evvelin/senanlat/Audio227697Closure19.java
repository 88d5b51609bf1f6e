/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227697Closure19 implements Runnable {
final Audio227697 audio;

Audio227697Closure19(Audio227697 audio227697) {
this.audio=audio227697;}

@Override
public final void run() {
audio.removeDialog(3);
Toast.makeText(audio,R.string.unable_to_get_track_info,1).show();}
}
