// Stand-in for libVLC's org.videolan.libvlc.Media (libVLC cannot run on the host JVM): tracks and duration are read with android.media.MediaExtractor, nothing is decoded.
package org.videolan.libvlc;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Track> tracks = new ArrayList<>();
    private EventListener listener;
    private boolean parsed;
    private long duration = -1;

    /**
     * The LibVLC argument is ignored; libVLC builds its native media from that instance.
     */
    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean parse() {
        if (parsed) return true;
        String location = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        if ("file".equals(uri.getScheme()) && !new File(location).isFile()) {
            send(Event.ParsedChanged, ParsedStatus.Failed);
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(location);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (f.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = Math.max(duration, f.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
                if (mime == null) continue;
                if (mime.startsWith("video/")) {
                    int rotation = f.containsKey(MediaFormat.KEY_ROTATION) ? f.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    tracks.add(new VideoTrack(codecName(mime), f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT),
                            f.containsKey(MediaFormat.KEY_PIXEL_ASPECT_RATIO_WIDTH) ? f.getInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_WIDTH) : 1,
                            f.containsKey(MediaFormat.KEY_PIXEL_ASPECT_RATIO_HEIGHT) ? f.getInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_HEIGHT) : 1,
                            rotation == 90 ? 6 : rotation == 180 ? 3 : rotation == 270 ? 5 : 0));
                } else {
                    tracks.add(new Track(mime.startsWith("audio/") ? Track.Type.Audio : mime.startsWith("text/") || mime.startsWith("application/") ? Track.Type.Text : Track.Type.Unknown, codecName(mime)));
                }
            }
        } catch (Exception e) {
            send(Event.ParsedChanged, ParsedStatus.Failed);
            return false;
        } finally {
            extractor.release();
        }
        parsed = true;
        if (duration >= 0) send(Event.DurationChanged, duration);
        send(Event.ParsedChanged, ParsedStatus.Done);
        return true;
    }

    /** Codec names as players show them, from the track's MIME type. */
    private static String codecName(String mime) {
        switch (mime) {
            case MediaFormat.MIMETYPE_VIDEO_AVC: return "H264 - MPEG-4 AVC";
            case MediaFormat.MIMETYPE_VIDEO_HEVC: return "HEVC - H.265";
            case MediaFormat.MIMETYPE_VIDEO_VP8: return "VP8";
            case MediaFormat.MIMETYPE_VIDEO_VP9: return "VP9";
            case MediaFormat.MIMETYPE_VIDEO_MPEG4: return "MPEG-4 Video";
            case MediaFormat.MIMETYPE_AUDIO_AAC: return "AAC";
            case MediaFormat.MIMETYPE_AUDIO_MPEG: return "MP3 - MPEG Audio";
            case MediaFormat.MIMETYPE_AUDIO_VORBIS: return "Vorbis";
            case MediaFormat.MIMETYPE_AUDIO_OPUS: return "Opus";
            case MediaFormat.MIMETYPE_AUDIO_FLAC: return "FLAC";
            case MediaFormat.MIMETYPE_AUDIO_RAW: return "WAV - PCM";
            default: return mime;
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public Track getTrack(int idx) {
        return tracks.get(idx);
    }

    @Override
    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Only drops the listener, so events already posted are not delivered; libVLC's release also
     * drops a reference to the native media.
     */
    @Override
    public void release() {
        listener = null;
    }

    private void send(int type, long arg) {
        final Event event = new Event(type, arg);
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }
}
