// Stand-in for libVLC's org.videolan.libvlc.interfaces.IMedia (libVLC cannot run on the host JVM): a media, its tracks and its events.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    /** Reads the media's tracks and duration; false when it cannot be read. */
    boolean parse();

    /** Duration in ms, -1 while unknown. */
    long getDuration();

    int getTrackCount();

    Track getTrack(int idx);

    void setEventListener(EventListener listener);

    void release();

    interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    class Event extends AbstractVLCEvent {
        public static final int MetaChanged = 0;
        public static final int DurationChanged = 2;
        public static final int ParsedChanged = 3;

        public Event(int type, long arg1) {
            super(type, arg1);
        }

        public int getMetaId() {
            return (int) arg1;
        }

        public int getParsedStatus() {
            return (int) arg1;
        }
    }

    /**
     * Only Failed and Done are defined in this stub; libVLC also has Skipped (1) and Timeout (3).
     */
    class ParsedStatus {
        public static final int Failed = 2;
        public static final int Done = 4;
    }

    class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final String codec;

        public Track(int type, String codec) {
            this.type = type;
            this.codec = codec;
        }
    }

    /**
     * libVLC's VideoTrack also carries frame-rate and projection fields, which this stub leaves
     * out.
     */
    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        /** libVLC's orientation: 0 top-left (upright), 3 bottom-right, 5 left-bottom, 6 right-top. */
        public final int orientation;

        public VideoTrack(String codec, int width, int height, int sarNum, int sarDen, int orientation) {
            super(Type.Video, codec);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
