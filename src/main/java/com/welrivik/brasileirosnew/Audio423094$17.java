/*
 * Callback that removes dialog 3, rebuilds the activity's track-info fields from the item and the
 * metadata (blank artist, album and year when metadata is null), stops blinking and shows dialog
 * 2.
 */
package com.welrivik.brasileirosnew;

final class Audio423094$17 implements TrackInfoCallback {
	
	final Audio423094 audio;
	
	final AudioItem audioItem;

	Audio423094$17(Audio423094 audio, AudioItem audioItem) {
		this.audio     = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = audioItem.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths, metadata or not.
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = audioItem.description;
		audio.refreshTrackInfoState();
		audio.showingTrackInfo = true;
		audio.stopBlinking();
		audio.showDialog(2);
	}
	
}
