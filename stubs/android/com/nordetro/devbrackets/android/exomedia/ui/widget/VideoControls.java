// Stand-in for the app's vendored ExoMedia copy (absent): a bar with a play/pause button and a
// full-screen button whose click goes to the listener set by setOnScreenChangeClickListener.
// While the video plays the bar hides itself a few seconds after being shown.
package com.nordetro.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nordetro.devbrackets.android.exomedia.ui.widget2.VideoView;

public class VideoControls extends LinearLayout {
    private static final long HIDE_DELAY_MS = 2500;

    private final ImageButton playPauseButton;
    private VideoView videoView;
    private View.OnClickListener onScreenChangeClickListener;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public VideoControls(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x80000000);

        playPauseButton = new ImageButton(context);
        playPauseButton.setBackground(null);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(new View(context), new LayoutParams(0, 0, 1f));

        ImageButton fullScreenButton = new ImageButton(context);
        fullScreenButton.setBackground(null);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onScreenChangeClickListener != null) {
                    onScreenChangeClickListener.onClick(v);
                }
            }
        });
        addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setOnScreenChangeClickListener(View.OnClickListener listener) {
        onScreenChangeClickListener = listener;
    }

    /** Sets the play/pause icon and shows the bar. */
    public void updatePlaybackState(boolean isPlaying) {
        playPauseButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        show();
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        if (videoView != null && videoView.isPlaying()) {
            postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }
}
