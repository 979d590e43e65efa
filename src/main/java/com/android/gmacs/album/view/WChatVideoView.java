/*
 * Plays the video at a given path inside a TextureView, with a seek bar, elapsed and total time
 * labels, and play/pause buttons. The first startPlaying call only builds a TextureView. When its
 * surface becomes available, the same call runs again with the stored path and flags, and this
 * time it creates a MediaPlayer that prepares in the background and starts in onPrepared. A
 * TimerHandler on the view runs two jobs: message 1 refreshes progress every 100 ms while playing,
 * and message 2 hides the bottom bar after 5 seconds. Destroying the surface or calling
 * stopPlaying tears the player down, so the next startPlaying rebuilds everything, and a
 * CoverListener is told when a still cover should appear or go.
 */
package com.android.gmacs.album.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.utils.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class WChatVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnLongClickListener {
    private SeekBar seekBar;
    /**
     * True while the bottom bar is hidden, so the next tap (with showProgress on) shows it;
     * hideBottomBar sets it true and showBottomBar sets it false.
     */
    private boolean showBar = true;
    private TextView beginTimeView;
    private TextView totalTimeView;
    private ImageView playPauseButton;
    /**
     * Carries message 1 (progress tick) and message 2 (hide bottom bar), handled on the thread
     * that created the view.
     */
    private Handler timerHandler = new TimerHandler(this);
    private FrameLayout textureContainer;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Set once the player reports it is prepared; onCompletion does nothing before that.
     */
    private boolean prepared;
    /**
     * When true, taps toggle the bottom bar and the progress ticker runs; when false, taps pause
     * or resume playback instead.
     */
    private boolean showProgress;
    private LinearLayout bottomLayout;
    private boolean mute;
    private View.OnLongClickListener longClickListener;
    /**
     * True while the user drags the seek bar; it stops the auto-hide from being scheduled, so the
     * bar stays up during a drag.
     */
    private boolean tracking;
    private ImageView fullScreenButton;
    private View.OnClickListener clickListener;
    /**
     * Kept so onSurfaceTextureAvailable can run startPlaying again with the same arguments.
     */
    private String videoPath;
    private CoverListener coverListener;

    public WChatVideoView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one; it runs after the view's
     * own tap handling.
     */
    public void addOnClickListener(View.OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public boolean isShowBar() {
        return showBar;
    }

    @Override
    public void onClick(View v) {
        // With showProgress on, the tap toggles the bar using showBar's inverted meaning.
        // Otherwise it toggles playback and shows the centre play button only while paused. A null
        // player ignores the tap, but the outer listener still runs.
        if (showProgress) {
            if (showBar) {
                showBottomBar();
            } else {
                hideBottomBar();
            }
        } else {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    fullScreenButton.setVisibility(VISIBLE);
                } else {
                    mediaPlayer.start();
                    fullScreenButton.setVisibility(GONE);
                }
            }
        }
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (prepared) {
            playPauseButton.setImageResource(R.drawable.wchat_btn_video_play);
            seekBar.setProgress(seekBar.getMax());
            mediaPlayer.seekTo(0);
            fullScreenButton.setVisibility(VISIBLE);
            if (coverListener != null) {
                coverListener.showCover();
            }
            hideBottomBar();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (coverListener != null) {
                coverListener.hideCover();
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) longClickListener.onLongClick(v);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        totalTimeView.setText(StringUtil.secondsToClockTime(Math.round(mediaPlayer.getDuration() / 1000f)));
        play();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaPlayer == null) {
            return;
        }
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer == null) {
            return;
        }
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer == null) {
            return;
        }
        tracking = false;
        seekTo(seekBar.getProgress());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (this.surface == null) {
            this.surface = new Surface(surface);
            startPlaying(videoPath, showProgress, mute);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (textureView != null) {
            int textureWidth = 0;
            int textureHeight = 0;
            if (getHeight() * width > getWidth() * height) {
                textureWidth = getWidth();
                textureHeight = (int) (height * 1.f * getWidth() / width);
            } else if (getHeight() * width < getWidth() * height) {
                textureWidth = (int) (width * 1.f * getHeight() / height);
                textureHeight = getHeight();
            }
            if (textureWidth != 0 && textureHeight != 0) {
                LayoutParams lp = new LayoutParams(textureWidth, textureHeight);
                lp.gravity = Gravity.CENTER;
                textureView.setLayoutParams(lp);
            }
        }
    }

    public void setCoverListener(CoverListener coverListener) {
        this.coverListener = coverListener;
    }

    public void setLongClickListener(OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Empty paths are ignored. Without a surface, this only installs a fresh TextureView. With a
     * surface but no player, it creates and prepares one. With an existing player, it resumes
     * playback and hides the cover.
     */
    public void startPlaying(String videoPath, boolean showProgress, boolean mute) {
        if (!TextUtils.isEmpty(videoPath)) {
            this.videoPath = videoPath;
            this.showProgress = showProgress;
            this.mute = mute;
            if (surface == null) {
                setVisibility(VISIBLE);
                textureContainer.removeAllViews();
                textureView = new TextureView(getContext());
                textureView.setSurfaceTextureListener(this);
                textureContainer.addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(videoPath);
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Preparation runs in the background; playback starts from onPrepared, not
                        // here.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(this);
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.setOnInfoListener(this);
                        mediaPlayer.setOnVideoSizeChangedListener(this);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } else {
                    play();
                    if (coverListener != null) {
                        coverListener.hideCover();
                    }
                }
            }
        }
    }

    /**
     * Unlike a pause, this discards the player and the texture, so the next startPlaying begins
     * again from surface setup.
     */
    public void stopPlaying() {
        releasePlayer();
        if (coverListener != null) {
            coverListener.showCover();
        }
        hideBottomBar();
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wchat_video_player_layout, this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        beginTimeView = (TextView) findViewById(R.id.tv_begin_time);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);
        playPauseButton = (ImageView) findViewById(R.id.iv_play_or_pause);
        fullScreenButton = (ImageView) findViewById(R.id.iv_full_screen_play);

        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        // On API 19 and later, the bar's bottom padding is set to the navigation bar height from
        // UIKitEnvi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bottomLayout.setPadding(0, 0, 0, UIKitEnvi.navigationBarHeight);
        }
        textureContainer = (FrameLayout) findViewById(R.id.texture_container);
        setOnClickListener(this);
        // Long presses go to onLongClick, with haptic feedback turned off.
        setOnLongClickListener(this);
        setHapticFeedbackEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        // Pausing here also cancels the pending auto-hide, so the bar stays visible while paused.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.wchat_btn_video_play);
                    fullScreenButton.setVisibility(GONE);
                    timerHandler.removeMessages(2);
                } else {
                    play();
                }
            }
        });
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    /**
     * Resumes playback and applies mute again on every call, then switches the button to its pause
     * image. It starts the progress ticker if enabled and restarts the 5-second auto-hide unless a
     * drag is in progress. A null player makes the call do nothing.
     */
    private void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            if (mute) {
                mediaPlayer.setVolume(0, 0);
            }
            playPauseButton.setImageResource(R.drawable.wchat_btn_video_pause);
            fullScreenButton.setVisibility(GONE);
            if (showProgress) {
                timerHandler.sendEmptyMessage(1);
            }
            timerHandler.removeMessages(2);
            if (!tracking) {
                timerHandler.sendEmptyMessageDelayed(2, 5000);
            }
        }
    }

    /**
     * The progress value is in milliseconds because the seek bar's max is the duration. The time
     * label updates at once rather than waiting for the next tick, and seeking to the very end
     * does not resume playback.
     */
    private void seekTo(int progress) {
        int duration = mediaPlayer.getDuration();
        beginTimeView.setText(StringUtil.secondsToClockTime(Math.round(progress / 1000f)));
        mediaPlayer.seekTo(progress);
        if (progress < duration) {
            play();
        }
    }

    /**
     * Sets showBar to true so the next tap shows the bar again.
     */
    private void hideBottomBar() {
        showBar = true;
        bottomLayout.setVisibility(GONE);
    }

    private void releasePlayer() {
        // Clearing the view and the Surface makes the next startPlaying build a new TextureView
        // before creating a player.
        textureContainer.removeAllViews();
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public WChatVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void updateProgress() {
        // Skipped while paused, so the bar keeps its last value; max is refreshed from the
        // duration on each tick, keeping progress in milliseconds.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            seekBar.setProgress(position);
            seekBar.setMax(duration);
            beginTimeView.setText(StringUtil.secondsToClockTime(Math.round(position / 1000f)));
        }
    }

    private void showBottomBar() {
        // Cancels any pending hide, then schedules a new 5-second hide only while playing and not
        // dragging.
        timerHandler.removeMessages(2);
        showBar = false;
        bottomLayout.setVisibility(VISIBLE);
        if (mediaPlayer != null && mediaPlayer.isPlaying() && !tracking) {
            timerHandler.sendEmptyMessageDelayed(2, 5000);
        }
    }

    public WChatVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Holds the view weakly, so queued ticks do not keep a detached view alive.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<WChatVideoView> viewRef;

        TimerHandler(WChatVideoView wChatVideoView) {
            viewRef = new WeakReference<>(wChatVideoView);
        }

        @Override
        public void handleMessage(Message msg) {
            WChatVideoView wChatVideoView = viewRef.get();
            if (wChatVideoView != null) {
                switch (msg.what) {
                    case 1:
                        wChatVideoView.updateProgress();
                        if (wChatVideoView.mediaPlayer != null && wChatVideoView.mediaPlayer.isPlaying()) {
                            // Posts itself again every 100 ms only while playing; a pause ends the
                            // chain until play sends message 1 again.
                            wChatVideoView.timerHandler.sendEmptyMessageDelayed(1, 100);
                        }
                        break;

                    case 2:
                        wChatVideoView.hideBottomBar();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Implemented by the host to show a still cover before the first frame renders and after
     * playback ends or stops.
     */
    public interface CoverListener {
        void showCover();

        void hideCover();
    }
}
