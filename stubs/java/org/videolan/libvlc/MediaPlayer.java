// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (libVLC is a native renderer that cannot run on the host JVM): keeps media, state, rate and time, and sends the player events on the main looper; nothing is decoded.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    /** Player states, as libVLC numbers them. */
    private static final int NOTHING_SPECIAL = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;
    /** How often TimeChanged is sent while playing. */
    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private final List<String> slaves = new ArrayList<>();
    private final Runnable tick = this::tick;
    private EventListener listener;
    private IMedia media;
    private int state = NOTHING_SPECIAL;
    private float rate = 1.0f;
    /** Time in ms at timeSetAt; it advances with the clock while playing. */
    private long time;
    private long timeSetAt;
    private boolean videoTrackEnabled = true;
    private String aspectRatio;
    private float scale;

    /**
     * The LibVLC argument is ignored in this stub, whereas libVLC creates its native player from
     * it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        handler.removeCallbacks(tick);
        this.media = media;
        state = NOTHING_SPECIAL;
        setTimeNow(0);
        send(new Event(Event.MediaChanged, 0));
    }

    public IMedia getMedia() {
        return media;
    }

    /** Opens the media (or resumes it when paused) and plays it. */
    public void play() {
        if (media == null || state == PLAYING || state == OPENING) return;
        if (state == PAUSED) {
            state = PLAYING;
            setTimeNow(time);
            send(new Event(Event.Playing, 0));
            handler.postDelayed(tick, TICK_MS);
            return;
        }
        state = OPENING;
        send(new Event(Event.Opening, 0));
        if (!media.parse()) {
            state = ERROR;
            send(new Event(Event.EncounteredError, 0));
            return;
        }
        int videoTracks = 0;
        for (int i = 0; i < media.getTrackCount(); i++) {
            if (media.getTrack(i).type == IMedia.Track.Type.Video) videoTracks++;
        }
        state = PLAYING;
        setTimeNow(0);
        send(new Event(Event.Buffering, 100f));
        send(new Event(Event.SeekableChanged, 1));
        send(new Event(Event.PausableChanged, 1));
        send(new Event(Event.Playing, 0));
        send(new Event(Event.Vout, videoTracks));
        send(new Event(Event.TimeChanged, 0));
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state != PLAYING) return;
        setTimeNow(getTime());
        state = PAUSED;
        handler.removeCallbacks(tick);
        send(new Event(Event.Paused, 0));
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (state == NOTHING_SPECIAL || state == STOPPED) return;
        state = STOPPED;
        setTimeNow(0);
        send(new Event(Event.Stopped, 0));
    }

    public void release() {
        handler.removeCallbacks(tick);
        listener = null;
        media = null;
        state = NOTHING_SPECIAL;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** Length of the media in ms: -1 without media, 0 when unknown. */
    public long getLength() {
        return media == null ? -1 : Math.max(media.getDuration(), 0);
    }

    public long getTime() {
        long now = time + (state == PLAYING ? (long) ((SystemClock.uptimeMillis() - timeSetAt) * rate) : 0);
        long length = getLength();
        return length > 0 ? Math.min(now, length) : now;
    }

    public void setTime(long time) {
        if (media == null || state == NOTHING_SPECIAL || state == STOPPED || state == ERROR) return;
        long length = getLength();
        setTimeNow(Math.max(0, length > 0 ? Math.min(time, length) : time));
        send(new Event(Event.TimeChanged, this.time));
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        setTimeNow(getTime());
        this.rate = rate;
    }

    /**
     * Only a flag that getCurrentVideoTrack reads is stored here; libVLC selects or deselects the
     * video track of the playing media.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    /** The media's video track, while one is open. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        if (media == null || !videoTrackEnabled || (state != PLAYING && state != PAUSED)) return null;
        for (int i = 0; i < media.getTrackCount(); i++) {
            if (media.getTrack(i) instanceof IMedia.VideoTrack) return (IMedia.VideoTrack) media.getTrack(i);
        }
        return null;
    }

    /**
     * The value is only stored and never read in this stub; libVLC applies the aspect ratio to the
     * video output.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    /**
     * Stored only, unlike libVLC, which scales the rendered video by it.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Adds a subtitle (type 0) or audio (type 1) file to the media being played. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        return addSlave(type, uri.toString(), select);
    }

    /**
     * The path is only recorded and true is always returned, whatever select is and whether or not
     * the file exists; libVLC hands it to the native player, which can fail and return false.
     */
    public boolean addSlave(int type, String path, boolean select) {
        slaves.add(path);
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private void setTimeNow(long newTime) {
        time = newTime;
        timeSetAt = SystemClock.uptimeMillis();
    }

    /** Sends TimeChanged while playing, and EndReached once the time reaches the known length. */
    private void tick() {
        if (state != PLAYING) return;
        long now = getTime();
        long length = getLength();
        send(new Event(Event.TimeChanged, now));
        if (length > 0) send(new Event(Event.PositionChanged, (float) now / length));
        if (length > 0 && now >= length) {
            state = ENDED;
            setTimeNow(length);
            send(new Event(Event.EndReached, 0));
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void send(final Event event) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int Vout = 0x112;

        public Event(int type, long arg1) {
            super(type, arg1);
        }

        public Event(int type, float argf1) {
            super(type, argf1);
        }

        public long getTimeChanged() {
            return arg1;
        }

        public float getPositionChanged() {
            return argf1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public boolean getSeekable() {
            return arg1 != 0;
        }

        public boolean getPausable() {
            return arg1 != 0;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    /** The video output: the surface it draws on (nothing is drawn here) and its size. */
    private static class VideoOutput implements IVLCVout {
        private Surface surface;
        private int width;
        private int height;
        private boolean attached;

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            surface = videoSurface;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            if (surface == null) throw new IllegalStateException("need to set a surface before attaching views");
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
