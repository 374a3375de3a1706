/*
 * Drives one libvlc player for a video view. The constructor creates the process-wide LibVLC on
 * first use and a MediaPlayer bound to it. The view then calls startPlayback, which either opens
 * path at once or sets pendingPlay until both surface and window are there. startPlay builds a
 * Media from path, hands it to the player, attaches the video output to the stored surface and
 * plays. start, pause, stopPlayback and resetRate record the requested state or rate and pass it
 * to the player only while it exists. releaseMedia reads codec and frame size before dropping the
 * Media, and release tears the player down, after which isActive is false and player calls are
 * skipped.
 */
package app.player.vlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;

import app.player.globals.VlcHolder;
import app.player.vlc.listener.FragmentCallback;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Wraps one libvlc MediaPlayer for a video view: the media path, the surface the view hands over,
 * the requested state and the playback rate. PlayerEventListener keeps the fields in step with the
 * player's events. The view sets path, subtitlePath, callback and attached.
 */
public class MediaRateController {
    /**
     * Requested state: 1 play, 2 paused by the user, 3 stopped, 4 resumed.
     */
    static final int STATE_PLAY = 1;
    static final int STATE_PAUSE = 2;
    static final int STATE_STOP = 3;
    static final int STATE_RESUME = 4;

    public MediaPlayer mediaPlayer;
    public IMedia media;
    public FragmentCallback callback;
    public String path;
    public String subtitlePath;

    /**
     * Holds one of the STATE_ values once a request has been made; 0 means no request yet.
     */
    public int state = 0;
    /**
     * Last requested speed, 1.0 being normal; resetRate puts both this field and the player back
     * to 1.0.
     */
    public float rate = 1.0f;
    public long time = 0;

    /**
     * True while the view is attached to its window; events reach the callback only then.
     */
    public boolean attached = false;
    /**
     * True while the video output is attached to the view's surface.
     */
    public boolean keepAlive = false;
    /**
     * Set by startPlayback when the surface or the window is missing; stopPlayback clears it,
     * cancelling a play that was still waiting.
     */
    public boolean pendingPlay = false;
    /**
     * True from the moment startPlay hands the media to the player until stopPlayback; start
     * resumes the player only while it is set.
     */
    public boolean prepared = false;
    public boolean playing = false;
    public boolean seekable = false;
    public boolean pausable = false;
    public boolean ended = false;
    public boolean error = false;

    public int width;
    public int height;
    public boolean surfaceReady = false;
    public Surface surface;
    public SurfaceHolder surfaceHolder;
    public boolean videoTrackDisabled = false;

    /**
     * Codec names and frame size of the playing media, taken in releaseMedia.
     */
    public String videoCodec = "";
    public String audioCodec = "";
    public int videoWidth;
    public int videoHeight;

    public MediaRateController(Context context) {
        // One LibVLC serves every player of the process.
        if (VlcHolder.vlc == null) {
            // The application context keeps the shared LibVLC from holding on to the view's
            // activity.
            VlcHolder.vlc = new LibVLC(context.getApplicationContext());
        }
        mediaPlayer = new MediaPlayer(VlcHolder.vlc);
        mediaPlayer.setEventListener(new PlayerEventListener(this));
    }

    public boolean isActive() {
        return mediaPlayer != null;
    }

    /**
     * Ready once the media has opened without an error.
     */
    public boolean isReady() {
        return isActive() && playing && !error;
    }

    /**
     * Plays path now when the surface is there, else once VideoSurfaceListener gets it.
     */
    public void startPlayback() {
        // Both are needed because startPlay attaches the video output to the surface straight
        // away.
        if (surfaceReady && attached) {
            startPlay();
        } else {
            pendingPlay = true;
        }
    }

    public void startPlay() {
        if (!isActive()) return;
        state = STATE_PLAY;
        // Clears the outcome of a previous media so the new one starts with no error and not
        // ended.
        error = false;
        ended = false;
        // A path with a scheme is a URL, any other is a local file.
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        media = new Media(VlcHolder.vlc, uri);
        media.setEventListener(new MediaEventListener(this));
        mediaPlayer.setMedia(media);
        prepared = true;
        // Runs before play so the video starts on the view's surface; it also turns back on a
        // video track that was switched off.
        attachViews();
        mediaPlayer.play();
    }

    public void stopPlayback() {
        pendingPlay = false;
        // The flags are reset even when the player is already released, so they always read
        // stopped afterwards.
        state = STATE_STOP;
        prepared = false;
        playing = false;
        if (isActive()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Puts the video output on the view's surface and turns the video track back on.
     */
    public void attachViews() {
        if (!isActive()) return;
        IVLCVout vout = mediaPlayer.getVLCVout();
        // The surface is bound only once: with views already attached or no surface yet this step
        // is skipped, but keepAlive and the video track are still handled.
        if (surface != null && !vout.areViewsAttached()) {
            vout.setVideoSurface(surface, surfaceHolder);
            // width and height come from the view and stay 0 until it sets them.
            vout.setWindowSize(width, height);
            vout.attachViews();
        }
        keepAlive = true;
        if (videoTrackDisabled) {
            mediaPlayer.setVideoTrackEnabled(true);
            videoTrackDisabled = false;
        }
    }

    public void start() {
        state = STATE_RESUME;
        // Without prepared no media has been set, so there is nothing to resume; the requested
        // state is recorded anyway.
        if (isActive() && prepared) {
            mediaPlayer.play();
        }
    }

    public void pause() {
        state = STATE_PAUSE;
        if (isActive()) {
            mediaPlayer.pause();
        }
    }

    public void resetRate() {
        rate = 1.0f;
        if (isActive()) {
            mediaPlayer.setRate(1.0f);
        }
    }

    /**
     * Takes the codec names and frame size of the playing media, then lets the media go: the
     * player keeps its own reference.
     */
    public void releaseMedia() {
        if (media == null) return;
        // With several tracks of one type, the last video and the last audio track win.
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            if (track.type == IMedia.Track.Type.Video) {
                videoCodec = track.codec;
                videoWidth = ((IMedia.VideoTrack) track).width;
                videoHeight = ((IMedia.VideoTrack) track).height;
            } else if (track.type == IMedia.Track.Type.Audio) {
                audioCodec = track.codec;
            }
        }
        // The tracks are read above first, as the reference is dropped right after this.
        media.release();
        media = null;
    }

    public void release() {
        // Stops before letting the media and the output go, and releases the player itself last.
        stopPlayback();
        releaseMedia();
        if (isActive()) {
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            // With the player null, isActive turns false and every later player call is skipped.
            mediaPlayer = null;
        }
        keepAlive = false;
        attached = false;
        // Dropping the callback means no event reaches the view after release.
        callback = null;
    }
}
