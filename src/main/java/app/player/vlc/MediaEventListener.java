package app.player.vlc;

import org.videolan.libvlc.interfaces.IMedia;

public class MediaEventListener implements IMedia.EventListener {

    public MediaEventListener(MediaRateController controller) {
    }

    @Override
    public void onEvent(IMedia.Event event) {
        // Events delivered to an IMedia listener are IMedia.Event, so the cast holds.
        IMedia.Event e = (IMedia.Event) event;
        switch (e.type) {
            case IMedia.Event.MetaChanged:
            case IMedia.Event.ParsedChanged:
            case 5:
                int id = e.getMetaId();
                break;
            default:
                int type = e.type;
                int status = e.getParsedStatus();
        }
    }
}
