package com.welrivik.brasileirosnew;

final class Audio423098$17 implements TrackInfoCallback {
    final Audio423098 this$0;
    final AudioItem val$item;
    
    Audio423098$17(Audio423098 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is dismissed first and dialog 2 is shown last, after every field is set.
        this.this$0.removeDialog(3);
        Audio423098.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata still opens the dialog, with empty artist, album and year rather than
        // nulls.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast is blank on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio423098.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio423098.stopTitleBlink(this.this$0);
        this.this$0.showDialog(2);
    }
}
