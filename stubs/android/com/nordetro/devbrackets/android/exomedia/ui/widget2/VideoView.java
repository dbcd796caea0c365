// Stand-in for the app's vendored ExoMedia copy (absent; ExoMedia itself needs media3, which is
// not served): a SurfaceView played by android.media.MediaPlayer, with a VideoControls bar.
// start() before the video is prepared makes it play once prepared.
package com.nordetro.devbrackets.android.exomedia.ui.widget2;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.nordetro.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.nordetro.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.nordetro.devbrackets.android.exomedia.listener.OnErrorListener;
import com.nordetro.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.nordetro.devbrackets.android.exomedia.ui.widget.VideoControls;

public class VideoView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final VideoControls videoControls;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playRequested;
    private float volume = 1f;
    private int videoWidth;
    private int videoHeight;
    private boolean measureBasedOnAspectRatio;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        videoControls = new VideoControls(context);
        videoControls.setVideoView(this);
        addView(videoControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
            }
        });
    }

    public void setVideoURI(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = createPlayer();
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        videoWidth = 0;
        videoHeight = 0;
        if (uri == null) {
            return;
        }
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setVolume(volume, volume);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            reportError(e);
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playRequested) {
                    mp.start();
                }
                videoControls.updatePlaybackState(isPlaying());
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playRequested = false;
                videoControls.updatePlaybackState(false);
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        return player;
    }

    private void reportError(Exception e) {
        prepared = false;
        playRequested = false;
        videoControls.updatePlaybackState(false);
        if (onErrorListener != null) {
            onErrorListener.onError(e);
        }
    }

    public void start() {
        playRequested = true;
        if (prepared) {
            mediaPlayer.start();
        }
        videoControls.updatePlaybackState(isPlaying());
    }

    public void pause() {
        playRequested = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        videoControls.updatePlaybackState(false);
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** Stops playback and forgets the video; the player can take a new setVideoURI. */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        playRequested = false;
        videoWidth = 0;
        videoHeight = 0;
        videoControls.updatePlaybackState(false);
    }

    /** Frees the player; a later setVideoURI makes a new one. */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playRequested = false;
        videoControls.updatePlaybackState(false);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void showControls() {
        videoControls.show();
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    public void setMeasureBasedOnAspectRatioEnabled(boolean enabled) {
        measureBasedOnAspectRatio = enabled;
        requestLayout();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * With aspect-ratio measuring on, a height that is not fixed follows the width and the video's
     * aspect ratio. The surface is then sized inside the view by the scale type (it is centred).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean sized = videoWidth > 0 && videoHeight > 0;
        if (sized && measureBasedOnAspectRatio
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * videoHeight / videoWidth;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (sized && scaleType != ScaleType.FIT_XY) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float scaleX = (float) width / videoWidth;
            float scaleY = (float) height / videoHeight;
            float scale = scaleType == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            surfaceView.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(videoWidth * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(videoHeight * scale), MeasureSpec.EXACTLY));
        }
    }
}
