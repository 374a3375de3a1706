/*
 * Carries one play-state flag from player events to the registered screen.
 */
package app.player.vlc.listener;

/**
 * Told by the VLC player when its media starts playing (true) or pauses (false).
 */
public interface FragmentCallback {
    void eventPlay(boolean playing);
}
