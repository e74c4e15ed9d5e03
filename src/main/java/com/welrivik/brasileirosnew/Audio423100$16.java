package com.welrivik.brasileirosnew;

final class Audio423100$16 implements MetadataFetchTask.LoadListener {
    final Audio423100 this$0;
    final AudioItem val$item;

    Audio423100$16(Audio423100 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onLoaded(TrackData trackData) {
        Audio423100.showTrackInfoFor(this.this$0, this.val$item, trackData);
    }
    
    @Override
    public final void onError(String html, int resultCode) {
        // Codes -3 and -1 store the html in lastBadHtml. Every other code falls into an empty
        // default and changes nothing.
        switch (resultCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
        }        
    }
}
