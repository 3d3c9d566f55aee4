/*
 * MediaPlayer error listener that logs each error and passes its what and extra codes on to an
 * ErrorCallback.
 */
package com.torveria.musiverse;

import android.media.MediaPlayer;
import android.util.Log;

class MediaPlayerListener implements android.media.MediaPlayer.OnErrorListener{

    private ErrorCallback _callback;

    public MediaPlayerListener(ErrorCallback callback)
    {
        _callback = callback;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("Android player", "onError triggered");
        _callback.OnMediaPlayerError(what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
