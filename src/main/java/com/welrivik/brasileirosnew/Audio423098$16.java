package com.welrivik.brasileirosnew;

final class Audio423098$16 implements MetadataFetchTask.LoadListener {
    final Audio423098 this$0;
    final AudioItem val$item;
    
    Audio423098$16(Audio423098 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onLoaded(TrackData trackData) {
        Audio423098.showTrackInfoFor(this.this$0, this.val$item, trackData);
    }
    
    @Override
    public final void onError(String html, int resultCode) {
        // Codes -3 and -1 record the html in lastBadHtml and fall through to return. Any other
        // code leaves the activity unchanged.
        switch (resultCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
                return;
        }
    }
}
