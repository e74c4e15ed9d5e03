/*
 * Relays the outcome of a metadata fetch for one audio item to its Audio423098 owner: success
 * shows the track info, and error codes -3 and -1 keep the returned HTML.
 */
package com.welrivik.brasileirosnew;

final class Audio423098$16 implements MetadataFetchTask.LoadListener {
    final Audio423098 audio;
    final AudioItem item;
    
    Audio423098$16(Audio423098 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackData trackData) {
        audio.showTrackInfo(item, trackData);
    }
    
    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                // Codes -3 and -1 fall through to here; every other code returns and leaves
                // lastBadHtml as it was.
                audio.lastBadHtml = html;
            default:
                return;
        }
    }
}
