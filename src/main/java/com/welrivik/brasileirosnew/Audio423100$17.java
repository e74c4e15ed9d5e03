/*
 * Fills the owner's track-info fields from a metadata lookup and then replaces dialog 3 with
 * dialog 2. Title and description always come from the item, and the Shoutcast field is always
 * blank.
 */
package com.welrivik.brasileirosnew;

final class Audio423100$17 implements TrackInfoCallback {
    final Audio423100 audio;
    final AudioItem item;
    
    Audio423100$17(Audio423100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null lookup result still shows dialog 2, with artist, album and year set to empty
        // strings instead of null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called only after every field is assigned, so the views show this item's values and
        // nothing left over from clearTrackInfo.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.stopTimeBlink();
        audio.showDialog(2);
    }
}
