/*
 * Relays a metadata fetch for one audio item back to the activity: a loaded track goes to
 * showTrackInfo, and the result text of errors -3 and -1 is kept in lastBadHtml.
 */
package com.welrivik.brasileirosnew;

final class Audio423094$16 implements MetadataFetchTask.LoadListener {
	
	final Audio423094 audio;
	
	final AudioItem audioItem;

	Audio423094$16(Audio423094 audio, AudioItem audioItem) {
		this.audio     = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onError(String result, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = result;
			break;
		}
	}

	@Override
	public final void onLoaded(TrackData resolvedTrack) {
		audio.showTrackInfo(audioItem, resolvedTrack);
	}
	
}
