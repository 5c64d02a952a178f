package com.quarolin.lite.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Plays a raw video resource muted and in a loop, without taking the audio focus. A cover image
 * shows until the first frame is drawn, and a fallback image replaces the video if it cannot play.
 */
public class PassiveVideoView extends FrameLayout {

    private VideoView mVideoView;
    private ImageView mImageView;
    private Uri mVideoUri;
    private int mFallbackResId;
    private int mCoverResId;

    public PassiveVideoView(Context context) {
        super(context);
    }

    public PassiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassiveVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the video and the image views. Must be called before setVideoResource.
     */
    public void onCreate(Context context) {
        mVideoView = new VideoView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setVolume(0f, 0f);
                mp.setLooping(true);
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mImageView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The error is handled here, so VideoView shows no dialog.
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mImageView.setImageResource(mFallbackResId);
                mImageView.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    /**
     * @param rawResId the video in res/raw
     * @param fallbackResId shown when the video cannot be played
     * @param coverResId shown until the video draws its first frame
     */
    public void setVideoResource(int rawResId, int fallbackResId, int coverResId) {
        mFallbackResId = fallbackResId;
        mCoverResId = coverResId;
        mVideoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + rawResId);

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(mVideoUri);
        play();
    }

    private void play() {
        mImageView.setImageResource(mCoverResId);
        mImageView.setVisibility(View.VISIBLE);
        mVideoView.start();
    }

    /**
     * VideoView stops when its surface goes away, so playing starts again each time the view is
     * shown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mVideoUri != null && mVideoView.getVisibility() == View.VISIBLE && isShown() && !mVideoView.isPlaying()) {
            play();
        }
    }

    public void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }
}
