/*
 * Receives a track info fetch result: success goes to showStreamInfo, while error codes -3 and -1
 * store the message in fetchErrorMessage and other codes are ignored.
 */
package com.evvelin.senanlat;

final class Audio227697Closure16 implements TrackInfoFetcher.FetchCallback {
final AudioItem item;
final Audio227697 audio;

Audio227697Closure16(Audio227697 audio227697, AudioItem audioItem) {
this.audio=audio227697;
this.item=audioItem;}

@Override
public final void onFetched(TrackInfo2 trackInfo) {
Audio227697.showStreamInfo(audio, item, trackInfo);}

@Override
public final void onError(String errorMessage, int errorCode) {
switch(errorCode){case -3:case -1:audio.fetchErrorMessage=errorMessage;break;default:break;}}
}
