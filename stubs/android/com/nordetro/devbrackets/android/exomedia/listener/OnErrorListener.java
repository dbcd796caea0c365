// Stand-in for the app's vendored ExoMedia copy (absent): told when a video fails to load or play.
package com.nordetro.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
