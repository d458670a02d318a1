/*
 * Drives an IjkVideoView for one stream URL and turns its player events into OnPlayListener calls.
 * The constructor loads the native libraries and installs every view listener once, so play,
 * pause, resume and stop only act on the view. A prepared stream starts itself, and the isPausing
 * flag decides how resume restarts playback.
 */
package com.belnetix.livebox.model;

import com.belnetix.livebox.ijkplayer.widget.media.IjkVideoView;
import com.belnetix.livebox.utils.LogUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayModel {

    private final String TAG = "PlayModel";

    private IjkVideoView mVideoView;
    private String mRtmpUrl;
    private OnPlayListener mOnPlayListener;

    /**
     * True only between a pause and the next resume or stop.
     */
    private boolean isPausing;

    public PlayModel(IjkVideoView videoView) {
        this.mVideoView = videoView;

        initPlayer();
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.mOnPlayListener = listener;
    }

    public void setRtmpUrl(String rtmpUrl) {
        mRtmpUrl = rtmpUrl;
    }

    /**
     * Does nothing for a null or empty URL. Otherwise it hands the URL to the view, and the
     * prepared listener below is what calls start.
     */
    public void play() {
        if (mRtmpUrl != null && !mRtmpUrl.isEmpty()) {
            mVideoView.setVideoPath(mRtmpUrl);
        }
    }

    /**
     * After a pause, start continues the paused player; otherwise the view's resume is used.
     * onStart is reported here and again from onPrepared, so listeners can receive it more than
     * once.
     */
    public void resume() {
        if (isPausing) {
            mVideoView.start();
        } else {
            mVideoView.resume();
        }
        isPausing = false;

        if (mOnPlayListener != null) {
            mOnPlayListener.onStart();
        }
    }

    public void stop() {
        mVideoView.stopPlayback();
        isPausing = false;
    }

    public void pause() {
        mVideoView.pause();
        isPausing = true;

        if (mOnPlayListener != null) {
            mOnPlayListener.onStop();
        }
    }

    private void initPlayer() {
        // The native libraries are loaded before the view creates any player; loadLibrariesOnce
        // loads them only on its first call.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        IjkMediaPlayer.native_setLogLevel(6);

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                LogUtils.d(TAG, "onPrepared");
                mp.start();

                if (mOnPlayListener != null) {
                    mOnPlayListener.onStart();
                }

            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtils.d(TAG, "onError");
                if (mOnPlayListener != null) {
                    mOnPlayListener.onError(what);
                }
                return false;
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtils.d(TAG, "onInfo " + what);
                if (mOnPlayListener != null) {
                    // Only buffering start and buffering end are forwarded; every other info code
                    // is only logged.
                    switch (what) {
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mOnPlayListener.onBufferingStart();
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            mOnPlayListener.onBufferingEnd();
                            break;
                    }

                }

                return false;
            }
        });

        mVideoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (mOnPlayListener != null) {
                    mOnPlayListener.onBufferingUpdate(percent);
                }
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                LogUtils.d(TAG, "onCompletion");
                if (mOnPlayListener != null) {
                    // Completion reports onStop before onFinish, so listeners get the same stop
                    // notice they get after a pause.
                    mOnPlayListener.onStop();
                    mOnPlayListener.onFinish();
                }
            }
        });


    }

    public interface OnPlayListener {
        void onStart();

        void onStop();

        void onFinish();

        void onError(int errCode);

        void onBufferingStart();

        void onBufferingEnd();

        void onBufferingUpdate(int percent);
    }
}
