package com.synolix.boxiptv.ijkplayer.listener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * xciptvPlayer's playback events: onPreparing when play(url) begins, then the media player's own
 * callbacks.
 */
public interface PlayerEventListener {

    /**
     * Called before the new media player exists, so no IMediaPlayer is passed.
     */
    void onPreparing();

    void onPrepared(IMediaPlayer iMediaPlayer);

    void onCompletion(IMediaPlayer iMediaPlayer);

    /**
     * Its result is ORed with the state listener's, so true from either marks the error as
     * handled.
     */
    boolean onError(IMediaPlayer iMediaPlayer, int what, int extra);

    boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra);

    void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen);
}
