/*
 * Handles libVLC media events by branching on the event type: metadata-change events, parse-change
 * events and type 5 read the metadata id, while every other type reads the event type and its
 * parse status.
 */
package app.player.vlc;

import org.videolan.libvlc.interfaces.IMedia;

public class MediaEventListener implements IMedia.EventListener {

    public MediaEventListener(MediaRateController controller) {
    }

    @Override
    public void onEvent(IMedia.Event event) {
        switch (event.type) {
            case IMedia.Event.MetaChanged:
            case IMedia.Event.ParsedChanged:
            case 5:
                int id = event.getMetaId();
                break;
            default:
                int type = event.type;
                int status = event.getParsedStatus();
        }
    }
}
