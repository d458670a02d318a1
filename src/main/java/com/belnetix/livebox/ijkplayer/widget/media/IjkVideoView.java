/*
 * Wraps an ijkplayer media player behind a start/pause/stop API and draws it on a SurfaceView that
 * it adds to itself. setVideoPath releases any current player and opens a new one with
 * prepareAsync. A start() before preparation only sets startWhenPrepared, which the internal
 * prepared callback acts on. The surface callbacks attach and detach the display as the surface
 * comes and goes, and the listener fields are kept so that each new player gets them.
 */
package com.belnetix.livebox.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one stream through an IjkMediaPlayer onto a SurfaceView it holds. Each setVideoPath opens
 * a new player; the listeners given here are handed to every player it opens.
 */
public class IjkVideoView extends FrameLayout {

    /**
     * Null until the surface is created, and again after it is destroyed.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Null when no stream is open; openVideo and releasePlayer keep at most one player.
     */
    private IjkMediaPlayer mediaPlayer;
    private String videoPath;
    // The player has reported prepared.
    private boolean prepared;
    // start() came before the player was prepared.
    private boolean startWhenPrepared;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    // The surface may appear after the player was opened, so it is attached here
                    // as well.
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
                    // Detached so the player is not left holding a destroyed surface.
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // Cleared so that a start() made for an earlier stream does not play this one: start()
        // then setVideoPath(p) waits, while setVideoPath(p) then start() plays once prepared.
        startWhenPrepared = false;
        openVideo();
    }

    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        // Also cancels a start that is still waiting for preparation.
        startWhenPrepared = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Opens the last path again after stopPlayback; otherwise the same as start().
     */
    public void resume() {
        // stopPlayback cleared startWhenPrepared, so the reopened stream is prepared but waits for
        // start().
        if (mediaPlayer == null) {
            if (videoPath != null) {
                openVideo();
            }
        } else {
            start();
        }
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        releasePlayer();
    }

    /**
     * Not passed to the player: the internal prepared callback reads this field when preparation
     * ends, so a new listener also reaches the current player.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(listener);
        }
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(listener);
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(listener);
        }
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    private void openVideo() {
        // Releasing first also clears prepared, so a start() on the new stream defers.
        releasePlayer();
        if (videoPath == null) {
            return;
        }
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                // The caller's listener runs before the deferred start, with prepared already
                // true.
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnInfoListener(onInfoListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        // surfaceHolder may still be null here; surfaceCreated attaches the display later.
        mediaPlayer.setDisplay(surfaceHolder);
        try {
            mediaPlayer.setDataSource(videoPath);
        } catch (IOException e) {
            // A path the player can't open is reported as a player error.
            if (onErrorListener != null) {
                // The player is left in place and unprepared, so a later start() only sets the
                // flag.
                onErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        // Returns at once; playback can start only after onPrepared.
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        // Cleared first so that start() defers until the next player is prepared.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
