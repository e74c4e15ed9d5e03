/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welrivik.brasileirosnew;

import android.widget.Toast;

final class Audio423100$19 implements Runnable {
    final Audio423100 audio;
    
    Audio423100$19(Audio423100 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
