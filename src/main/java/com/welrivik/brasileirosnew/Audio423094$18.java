/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then shows dialog 2 after removing dialog 3 and stopping the blinking.
 */
package com.welrivik.brasileirosnew;

final class Audio423094$18 implements Runnable {

	final Audio423094 audio;
	
	final AudioItem audioItem;
	
	Audio423094$18(Audio423094 audio, AudioItem audioItem) {
		this.audio     = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.stopBlinking();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = audioItem.description;
		audio.refreshTrackInfoState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
