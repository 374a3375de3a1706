// Stand-in for com.vlc.lib.VlcVideoView, a libVLC video view whose renderer cannot run on the host JVM: a TextureView driving the app's MediaRateController over the libVLC stand-in.
package com.vlc.lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import app.player.vlc.MediaRateController;
import app.player.vlc.VideoSurfaceListener;
import app.player.vlc.listener.FragmentCallback;

import org.videolan.libvlc.MediaPlayer;

public class VlcVideoView extends TextureView {
    public final MediaRateController playback;
    private boolean loop;

    public VlcVideoView(Context context) {
        this(context, null);
    }

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playback = new MediaRateController(context);
        setSurfaceTextureListener(new VideoSurfaceListener(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        playback.attached = true;
        // With no hardware renderer on the host the TextureView never makes its surface: hand the
        // listener one once the view is laid out.
        post(() -> {
            if (!isAvailable() && !playback.surfaceReady && playback.attached) {
                getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), getWidth(), getHeight());
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        playback.attached = false;
        super.onDetachedFromWindow();
    }

    public MediaRateController getVlcPlayer() {
        return playback;
    }

    public MediaPlayer getMediaPlayer() {
        return playback.mediaPlayer;
    }

    public void setMediaListenerEvent(FragmentCallback callback) {
        playback.callback = callback;
    }

    /** Kept for the player; the app only turns looping off. */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setPath(String path) {
        playback.path = path;
    }

    public void setAddSlave(String subtitlePath) {
        playback.subtitlePath = subtitlePath;
    }

    public boolean isPlaying() {
        return playback.isActive() && playback.mediaPlayer.isPlaying();
    }

    public void start() {
        playback.start();
    }

    public void pause() {
        playback.pause();
    }

    /** Length in ms, 0 while unknown. */
    public int getDuration() {
        return playback.isActive() ? (int) Math.max(playback.mediaPlayer.getLength(), 0) : 0;
    }

    public int getCurrentPosition() {
        return playback.isActive() ? (int) playback.mediaPlayer.getTime() : 0;
    }

    /** Seeks to the time in ms. */
    public void seekTo(long time) {
        if (playback.isActive()) {
            playback.mediaPlayer.setTime(time);
        }
    }

    public float getPlaybackSpeed() {
        return playback.isActive() ? playback.mediaPlayer.getRate() : playback.rate;
    }

    /** What the player knows of the media, for the debug overlay. */
    public String getMediaInfoString() {
        return "video: " + playback.videoCodec + " " + playback.videoWidth + "x" + playback.videoHeight
                + ", audio: " + playback.audioCodec
                + ", " + getCurrentPosition() + "/" + getDuration() + " ms x" + getPlaybackSpeed();
    }
}
