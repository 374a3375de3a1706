/*
 * Receives cast session lifecycle events for one player control fragment and tries to move local
 * playback to the receiver when a session starts or resumes. Started and resumed sessions go to
 * handleSessionConnected. It stores the session on the controller, checks the local stream's
 * codecs, pauses the local player and loads the same media on the remote client at the seek bar
 * position. Ended and failed sessions go to handleSessionDisconnected, which only logs. The
 * starting, ending, resuming and suspended events also only log.
 */
package app.cast.controls;

import android.widget.Toast;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vlc.lib.VlcVideoView;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;

public class CastSessionListener implements SessionManagerListener<CastSession> {
    public final PlayerControlFragment controller;

    public CastSessionListener(PlayerControlFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        LogUtils.i("mPlayerController", "mCastSession onSessionEnded");
        handleSessionDisconnected();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        LogUtils.i("mPlayerController", "mCastSession onSessionResumed");
        // A resumed session takes the same path as a new one, so media is loaded again if local
        // playback is running.
        handleSessionConnected(session);
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        LogUtils.i("mPlayerController", "mCastSession onSessionResumeFailed");
        handleSessionDisconnected();
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        LogUtils.i("mPlayerController", "mCastSession onSessionStarted");
        handleSessionConnected(session);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        LogUtils.i("mPlayerController", "mCastSession onSessionStartFailed");
        handleSessionDisconnected();
    }

    @Override
    public void onSessionStarting(CastSession session) {
        LogUtils.i("mPlayerController", "mCastSession onSessionStarting");
    }

    @Override
    public void onSessionEnding(CastSession session) {
        LogUtils.i("mPlayerController", "mCastSession onSessionEnding");
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        LogUtils.i("mPlayerController", "mCastSession onSessionResuming");
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        LogUtils.i("mPlayerController", "mCastSession onSessionSuspended");
    }

    public final void handleSessionConnected(CastSession session) {
        // Stored before the null-item check, so a session that connects while no item is set is
        // still kept on the controller.
        controller.castSession = session;
        // Until startPlaying sets the item and the player (e.g. while the resume question is
        // open), there is nothing to hand over.
        if (controller.item == null) {
            return;
        }

        LogUtils.i("mPlayerController", "mCastSession onApplicationConnected", controller.player.getMediaInfoString());

        VlcVideoView player = controller.player;
        // Codec names are upper-cased so the matches below ignore case; for example, "h264" passes
        // as "H264".
        String videoCodec = player.playback.videoCodec.toUpperCase();
        String audioCodec = player.playback.audioCodec.toUpperCase();
        // Video passes only for H264 or VP8, and audio only for one of the six listed names; both
        // must pass.
        boolean isVideoOK = videoCodec.contains("H264") || videoCodec.contains("VP8");
        boolean isAudioOK = audioCodec.contains("AAC") || audioCodec.contains("MP3") || audioCodec.contains("VORBIS") || audioCodec.contains("WAV") || audioCodec.contains("FLAC") || audioCodec.contains("OPUS");
        boolean isOK = isVideoOK && isAudioOK;

        // Items with IsChangeMobile set get the same error toast as unsupported codecs, and
        // nothing is sent to the receiver.
        if (!isOK || controller.item.IsChangeMobile) {
            Toast.makeText(Objects.requireNonNull(controller.getActivity()).getApplicationContext(),
                    R.string.app_cast_error, Toast.LENGTH_LONG).show();
        } else {
            LogUtils.i("mPlayerController", "mCastSession onApplicationConnected codec OK", controller.player.getMediaInfoString());
            if (controller.item != null) {
                // A playing local stream is the only one handed over; if it is paused or stopped,
                // the session is stored but no media is loaded.
                if (controller.player.isPlaying()) {
                    controller.player.pause();
                    // The seek bar progress is read after pausing and becomes the remote start
                    // time passed to setCurrentTime.
                    final int position = controller.seekBar.getProgress();
                    if (controller.castSession == null) {
                        LogUtils.e("mPlayerController", "mCastSession is null");
                        return;
                    }

                    RemoteMediaClient remoteMediaClient = controller.castSession.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        LogUtils.i("mPlayerController", "loadRemoteMedia");
                        // The callback is registered before load is called, so it is attached when
                        // this load's status updates arrive.
                        remoteMediaClient.registerCallback(new ExpandedLaunchCallback(controller, remoteMediaClient));

                        // Track id 1 is made active only in the subtitle branch, where
                        // buildMediaInfo is asked for its subtitle variant.
                        long[] trackIds = {1};
                        MediaLoadRequestData.Builder builder;

                        if (!controller.item.getSubtitleURI().isEmpty()) {
                            builder = new MediaLoadRequestData.Builder()
                                    .setMediaInfo(controller.buildMediaInfo(true))
                                    .setAutoplay(true).setActiveTrackIds(trackIds);
                        } else {
                            builder = new MediaLoadRequestData.Builder()
                                    .setMediaInfo(controller.buildMediaInfo(false))
                                    .setAutoplay(true);
                        }

                        // Autoplay is set in both branches, so the receiver starts playing from
                        // the given position once the media loads.
                        remoteMediaClient.load(builder.setCurrentTime(position).build());
                    }
                }
            }
        }
    }

    /**
     * Only logs; the controller's castSession field keeps whatever session it last held.
     */
    public final void handleSessionDisconnected() {
        LogUtils.i("mPlayerController", "mCastSession onApplicationDisconnected");
    }
}
