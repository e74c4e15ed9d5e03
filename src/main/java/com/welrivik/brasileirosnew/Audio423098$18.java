package com.welrivik.brasileirosnew;

final class Audio423098$18 implements Runnable {
    final Audio423098 this$0;
    final AudioItem val$item;
    
    Audio423098$18(Audio423098 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // This shows the same dialog as the metadata callback, but without metadata. Title and
        // description come from the item and every other field is blank.
        this.this$0.removeDialog(3);
        Audio423098.clearTrackInfo(this.this$0);
        Audio423098.stopTitleBlink(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio423098.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
