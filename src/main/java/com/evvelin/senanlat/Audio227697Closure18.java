/*
 * Closes dialog 3, clears the pending item and task, and fills the info fields from the item
 * alone, leaving artist, album, genre and comment empty, before opening dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227697Closure18 implements Runnable {
final AudioItem item;
final Audio227697 audio;

Audio227697Closure18(Audio227697 audio227697, AudioItem audioItem) {
this.audio=audio227697;
this.item=audioItem;}

@Override
public final void run() {
audio.removeDialog(3);
Audio227697.clearTrackInfoItem(audio);
Audio227697.clearTrackInfoTask(audio);
audio.infoTitle=item.title;audio.infoArtist="";audio.infoAlbum="";audio.infoGenre="";audio.infoComment="";audio.infoDescription=item.description;
Audio227697.resetTrackInfoScroll(audio);
audio.showTrackInfo=true;
audio.showDialog(2);}
}
