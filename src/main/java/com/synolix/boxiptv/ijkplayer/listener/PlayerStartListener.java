package com.synolix.boxiptv.ijkplayer.listener;

/**
 * Told by xciptvPlayer when the media player starts playing a prepared stream.
 */
public interface PlayerStartListener {

    /**
     * Called after the event and state listeners' onPrepared, once playback has started.
     */
    void onStartPlay();
}
