/*
 * Dialog button handler that starts the activity's current item without touching StartPlayPos.
 * Playback therefore begins at whatever saved position the item carries, unlike the restart and
 * back key handlers, which reset it to 0.
 */
package app.cast.controls;

import android.content.DialogInterface;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class ResumeClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;

    public ResumeClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtils.d("mPlayerActivity", "onMediaPlayingEvent createMonitor: 이어보기 " + activity.playerItem.StartPlayPos);
        activity.startPlaying(activity.playerItem);
    }
}
