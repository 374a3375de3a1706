/*
 * Ties a TextureView's surface lifecycle to the MediaRateController that a VlcVideoView holds as
 * playback. When the texture becomes available, it records the size, wraps the texture in a
 * Surface, and either starts a play that was waiting for it or reattaches the output and resumes.
 * When the texture is destroyed, it clears the surface fields, disables video and detaches the
 * views for a kept-alive player, then releases the Surface. Size changes update the stored size
 * and the player's window.
 */
package app.player.vlc;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.vlc.lib.VlcVideoView;

public class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final VlcVideoView videoView;

    public VideoSurfaceListener(VlcVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The size is stored even before a player exists; only an existing player has its output
        // window resized.
        videoView.playback.width = width;
        videoView.playback.height = height;
        if (videoView.playback.mediaPlayer != null)
            videoView.playback.mediaPlayer.getVLCVout().setWindowSize(width, height);
        MediaRateController playback = videoView.playback;
        Surface newSurface = new Surface(surface);
        playback.surfaceReady = true;
        playback.surface = newSurface;
        // A texture-backed surface replaces any holder-based one, so the holder is cleared.
        playback.surfaceHolder = null;
        // Start a playback that was requested before the surface existed, or reattach the output
        if (playback.pendingPlay && playback.attached) {
            playback.pendingPlay = false;
            playback.startPlay();
        } else if (playback.attached) {
            playback.attachViews();
            int state = playback.state;
            // Only the resume and play states restart playback after reattaching; a paused state
            // stays paused.
            if (state == MediaRateController.STATE_RESUME || state == MediaRateController.STATE_PLAY) {
                playback.start();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MediaRateController playback = videoView.playback;
        Surface oldSurface = playback.surface;
        playback.surfaceReady = false;
        playback.surface = null;
        playback.surfaceHolder = null;
        // Clearing keepAlive also changes the Buffering and Playing guards in the player listener,
        // which from now on pause the player.
        if (playback.keepAlive) {
            playback.keepAlive = false;
            if (playback.mediaPlayer != null) {
                if (playback.attached) {
                    playback.mediaPlayer.setVideoTrackEnabled(false);
                    playback.videoTrackDisabled = true;
                }
                playback.mediaPlayer.getVLCVout().detachViews();
            }
        }
        // The Surface made in onSurfaceTextureAvailable goes with its texture.
        if (oldSurface != null) {
            oldSurface.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        videoView.playback.width = width;
        videoView.playback.height = height;
        if (videoView.playback.mediaPlayer != null)
            videoView.playback.mediaPlayer.getVLCVout().setWindowSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
