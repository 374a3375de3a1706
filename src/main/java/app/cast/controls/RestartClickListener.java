/*
 * Dialog button handler that restarts the activity's current item from the beginning by zeroing
 * StartPlayPos before calling startPlaying. The value is logged after it is cleared, so the log
 * line shows 0.
 */
package app.cast.controls;

import android.content.DialogInterface;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class RestartClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;

    public RestartClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.playerItem.StartPlayPos = 0;
        LogUtils.d("mPlayerActivity", "onMediaPlayingEvent createMonitor: 처음 " + activity.playerItem.StartPlayPos);
        activity.startPlaying(activity.playerItem);
    }
}
