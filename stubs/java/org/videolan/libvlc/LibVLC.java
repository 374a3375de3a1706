// Stand-in for libVLC's org.videolan.libvlc.LibVLC (libVLC is a native renderer that cannot run on the host JVM): the library instance players and media are made from.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }
}
