package com.synolix.boxiptv.ijkplayer.listener;

/**
 * An action on the player's control.
 */
public interface OnControlActionListener {

    /**
     * Carries no details; the implementer decides what the action means.
     */
    void onAction();
}
