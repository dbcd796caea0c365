// Stand-in for the app's vendored ExoMedia copy (absent): told when a video plays to its end.
package com.nordetro.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
