/*
 * Shows an item's track info without any looked-up metadata. Title and description come from the
 * item, the other fields are blanked, and dialog 3 gives way to dialog 2.
 */
package com.welrivik.brasileirosnew;

final class Audio423100$18 implements Runnable {
    final Audio423100 audio;
    final AudioItem item;
    
    Audio423100$18(Audio423100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.stopTimeBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set, so the views hold this item's title and description and
        // blanks for the rest.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
