package com.welrivik.brasileirosnew;

import android.widget.Toast;

final class Audio423098$19 implements Runnable {
    final Audio423098 this$0;
    
    Audio423098$19(Audio423098 audio) {
        super();
        this.this$0 = audio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // This dismisses dialog 3 and shows a long toast, and no info dialog opens.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
