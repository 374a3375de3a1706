// Stand-in for libVLC's org.videolan.libvlc.interfaces.IVLCVout (libVLC cannot run on the host JVM): the video output's surface and size.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}
