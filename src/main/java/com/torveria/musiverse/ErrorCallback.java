/*
 * Receives the what and extra codes of a MediaPlayer error, passed on by MediaPlayerListener.
 */
package com.torveria.musiverse;

interface ErrorCallback{
    public void OnMediaPlayerError(int what, int extra);
}
