/*
 * Holds one static LibVLC instance shared across the process, null until something assigns it.
 */
package app.player.globals;

import org.videolan.libvlc.LibVLC;

public class VlcHolder {
    public static LibVLC vlc = null;
}
