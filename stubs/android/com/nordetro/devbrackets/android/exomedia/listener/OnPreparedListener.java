// Stand-in for the app's vendored ExoMedia copy (absent): told when a video is ready to play.
package com.nordetro.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
