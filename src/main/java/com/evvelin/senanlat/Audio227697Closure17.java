/*
 * Handles a track info result by closing dialog 3, filling the info fields for the item and then
 * opening dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227697Closure17 implements TrackInfoCallback {
final AudioItem item;
final Audio227697 audio;

Audio227697Closure17(Audio227697 audio227697, AudioItem audioItem) {
this.audio=audio227697;
this.item=audioItem;}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
audio.removeDialog(3);
Audio227697.clearTrackInfoItem(audio);
audio.infoTitle=item.title;
// A null result leaves artist, album and genre empty; the comment is always cleared, and the
// description always comes from the item.
if (trackInfo!= null) {audio.infoArtist=trackInfo.artist;audio.infoAlbum=trackInfo.album;audio.infoGenre=trackInfo.year;}
 else {audio.infoArtist="";audio.infoAlbum="";audio.infoGenre="";}audio.infoComment="";audio.infoDescription=item.description;
Audio227697.resetTrackInfoScroll(audio);
audio.showTrackInfo=true;
Audio227697.clearTrackInfoTask(audio);
audio.showDialog(2);}
}
