/*
 * Fills the player fragment's debug text with the video's media info, a newline and the grid state
 * summary. The streaming loop posts it on the UI thread each pass while logFileExists is set.
 */
package app.cast.controls;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.PlayerActivity;

public class MediaInfoRunnable implements Runnable {
    public final PlayerActivity activity;
    public final GridFileInfo info;

    public MediaInfoRunnable(PlayerActivity activity, GridFileInfo info) {

        this.activity = activity;
        this.info = info;
    }

    @Override
    public void run() {
        PlayerFragment pf = this.activity.playerFragment;
        String debugString = this.info.mGridState.toString();
        pf.debugText.setText(pf.videoView.getMediaInfoString() + "\n" + debugString);
    }
}
