/*
 * Relays the outcome of a metadata fetch for one audio item to its Audio423100 owner: success
 * shows the track info, and error codes -3 and -1 store the returned HTML.
 */
package com.welrivik.brasileirosnew;

final class Audio423100$16 implements MetadataFetchTask.LoadListener {
    final Audio423100 audio;
    final AudioItem item;

    Audio423100$16(Audio423100 audio, final AudioItem item) {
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
                // Codes -3 and -1 both land here; the empty default leaves lastBadHtml unchanged
                // for every other code.
                audio.lastBadHtml = html;
            default:
        }        
    }
}
