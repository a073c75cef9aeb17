/*
 * Wraps an IjkMediaPlayer in a view. play(url) releases any current player, notifies the state and
 * event listeners, then creates a new player, registers one MediaPlayerCallbacks object for all
 * its callbacks and prepares it asynchronously. When preparation finishes, the callbacks start
 * playback and pass each event on to the event, state and start listeners. start, pause, seekTo
 * and the position queries act on the current player, and do nothing or return false or 0 when
 * there is none. onPause records whether playback was running, so onResume restarts only in that
 * case.
 */
package com.synolix.boxiptv.ijkplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.synolix.boxiptv.ijkplayer.listener.OnControlActionListener;
import com.synolix.boxiptv.ijkplayer.listener.PlayerEventListener;
import com.synolix.boxiptv.ijkplayer.listener.PlayerStartListener;
import com.synolix.boxiptv.ijkplayer.listener.PlayerStateListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The FFmpeg (ijkplayer) player view. play(url) drops the current media player, starts a new one
 * on the URL and passes its callbacks on to the start, event and state listeners.
 */
public class xciptvPlayer extends FrameLayout {

    /**
     * The player's control. It keeps the state code the activities give it and the media player
     * control it drives (null: none).
     */
    public static class Control {
        private int state;
        private MediaController.MediaPlayerControl mediaPlayerControl;

        public void setIMediaPlayerControl(MediaController.MediaPlayerControl mediaPlayerControl) {
            this.mediaPlayerControl = mediaPlayerControl;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    private final Control control = new Control();
    private IjkMediaPlayer mediaPlayer;
    private boolean live;
    private int scaleType;
    /**
     * Set by onPause and read by onResume.
     */
    private boolean playingBeforePause;

    private PlayerStartListener startListener;
    private PlayerEventListener eventListener;
    private PlayerStateListener stateListener;
    private OnControlActionListener controlActionListener;

    public xciptvPlayer(Context context) {
        super(context);
    }

    public xciptvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Control getControl() {
        return control;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public xciptvPlayer setStartListener(PlayerStartListener listener) {
        startListener = listener;
        return this;
    }

    public xciptvPlayer setEventListener(PlayerEventListener listener) {
        eventListener = listener;
        return this;
    }

    public xciptvPlayer setPlayerStateListener(PlayerStateListener listener) {
        stateListener = listener;
        return this;
    }

    public xciptvPlayer setOnControlActionListener(OnControlActionListener listener) {
        controlActionListener = listener;
        return this;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public void play(String url) {
        // Releasing first keeps at most one media player alive. The listeners hear onReset and
        // onPreparing before the new player exists.
        release();
        if (stateListener != null)
            stateListener.onReset();
        if (eventListener != null)
            eventListener.onPreparing();

        mediaPlayer = new IjkMediaPlayer();
        // One object serves all five callback kinds, so each event reaches the listeners in the
        // same order.
        MediaPlayerCallbacks callbacks = new MediaPlayerCallbacks();
        mediaPlayer.setOnPreparedListener(callbacks);
        mediaPlayer.setOnCompletionListener(callbacks);
        mediaPlayer.setOnErrorListener(callbacks);
        mediaPlayer.setOnInfoListener(callbacks);
        mediaPlayer.setOnVideoSizeChangedListener(callbacks);
        mediaPlayer.setDataSource(url);
        // This returns at once. Playback begins in MediaPlayerCallbacks.onPrepared, not here.
        mediaPlayer.prepareAsync();
    }

    public void start() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        // The player reports milliseconds as a long, and this narrows it to int. It returns 0 when
        // no player exists.
        return mediaPlayer != null ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null ? (int) mediaPlayer.getDuration() : 0;
    }

    public void stopPlayback() {
        release();
    }

    public void release() {
        // Nulling the field turns later start, pause, seekTo and query calls into no-ops until the
        // next play.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void onResume() {
        if (playingBeforePause)
            start();
    }

    public void onPause() {
        // isPlaying is read before pausing, since it would report false afterwards.
        playingBeforePause = isPlaying();
        pause();
    }

    public void onDestroy() {
        release();
    }

    /**
     * Starts the prepared stream and passes each media player callback on to the listeners.
     */
    private class MediaPlayerCallbacks implements IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnInfoListener, IMediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Starts playback before notifying anyone, so the listeners see a playing stream.
            // onStartPlay is sent last.
            mediaPlayer.start();
            if (eventListener != null)
                eventListener.onPrepared(mp);
            if (stateListener != null)
                stateListener.onPrepared(mp);
            if (startListener != null)
                startListener.onStartPlay();
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (eventListener != null)
                eventListener.onCompletion(mp);
            if (stateListener != null)
                stateListener.onCompletion(mp);
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // The event listener's answer is taken first. The state listener is still called, and
            // |= makes the result true if either returns true; for example, false and then true
            // gives true.
            boolean handled = false;
            if (eventListener != null)
                handled = eventListener.onError(mp, what, extra);
            if (stateListener != null)
                handled |= stateListener.onError(mp, what, extra);
            return handled;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            boolean handled = false;
            // Same combining as onError: both listeners are asked, and the event counts as handled
            // if either returns true.
            if (eventListener != null)
                handled = eventListener.onInfo(mp, what, extra);
            if (stateListener != null)
                handled |= stateListener.onInfo(mp, what, extra);
            return handled;
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (eventListener != null)
                eventListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            if (stateListener != null)
                stateListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
        }
    }
}
