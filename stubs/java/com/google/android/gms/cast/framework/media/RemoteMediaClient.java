// Stand-in for Google Cast's com.google.android.gms.cast.framework.media.RemoteMediaClient (Cast needs Play services on a device): keeps the loaded MediaInfo, position and player state, and tells its callbacks.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    /** Position at positionSetAt; it advances with the clock while playing. */
    private long position;
    private long positionSetAt;

    public RemoteMediaClient() {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getApproximateStreamPosition() {
        long now = position + (isPlaying() ? SystemClock.elapsedRealtime() - positionSetAt : 0);
        long duration = mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /**
     * Applies the request at once and tells callbacks before returning, where Cast sends it to the
     * receiver, returns a PendingResult and reports status later; a null autoplay plays, as in
     * Cast.
     */
    public void load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        setPosition(request.getCurrentTime());
        playerState = Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
        statusUpdated();
    }

    public void play() {
        if (mediaInfo == null) return;
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        statusUpdated();
    }

    public void pause() {
        if (mediaInfo == null) return;
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        statusUpdated();
    }

    public void seek(long position) {
        if (mediaInfo == null) return;
        setPosition(position);
        statusUpdated();
    }

    public void stop() {
        mediaInfo = null;
        setPosition(0);
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        statusUpdated();
    }

    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * periodInMs is ignored: listeners hear only on status changes, not every period as in Cast.
     */
    public void addProgressListener(ProgressListener listener, long periodInMs) {
        if (listener != null && !progressListeners.contains(listener)) progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    private void setPosition(long newPosition) {
        position = newPosition;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    /** Tells callbacks and progress listeners after each change. */
    private void statusUpdated() {
        for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
        long duration = mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
        long now = getApproximateStreamPosition();
        for (ProgressListener listener : new ArrayList<>(progressListeners)) listener.onProgressUpdated(now, duration);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }
}
