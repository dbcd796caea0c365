// Stand-in for the app's vendored ExoMedia copy (absent): how a video is fitted into its view.
package com.nordetro.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    /** Whole video visible, aspect ratio kept, centred. */
    FIT_CENTER,
    /** View filled, aspect ratio kept, overflow cropped. */
    CENTER_CROP,
    /** View filled, aspect ratio ignored. */
    FIT_XY
}
