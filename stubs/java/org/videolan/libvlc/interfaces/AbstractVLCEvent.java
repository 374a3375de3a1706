// Stand-in for libVLC (org.videolan.libvlc), a native renderer that cannot run on the host JVM: base of the events the stand-in player and media send.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;
    protected final long arg1;
    protected final float argf1;

    protected AbstractVLCEvent(int type, long arg1) {
        this.type = type;
        this.arg1 = arg1;
        this.argf1 = 0;
    }

    protected AbstractVLCEvent(int type, float argf1) {
        this.type = type;
        this.arg1 = 0;
        this.argf1 = argf1;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
