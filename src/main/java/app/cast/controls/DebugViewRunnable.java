/*
 * Posted to the UI thread by the streaming loop on each pass once passTime reaches 7 and the item
 * has not switched to mobile. It logs that value and calls scheduleMobileContent.
 */
package app.cast.controls;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class DebugViewRunnable implements Runnable {
    public final PlayerActivity activity;

    public DebugViewRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LogUtils.i("mPlayerActivity", "paintDebugView pass time" ,  activity.playerItem.passTime());
        activity.scheduleMobileContent();
    }
}
