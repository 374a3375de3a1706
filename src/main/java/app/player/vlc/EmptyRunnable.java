/*
 * A Runnable whose run method performs no work.
 */
package app.player.vlc;

import com.vlc.lib.VlcVideoView;

public class EmptyRunnable implements Runnable {

    public EmptyRunnable(VlcVideoView videoView) {
    }
    @Override public void run() { }
}
