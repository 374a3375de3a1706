/*
 * Answers the back key on a dialog by dismissing the dialog and starting the activity's current
 * item from position 0. Any other key returns false, so the dialog handles it as usual.
 */
package app.cast.controls;

import android.content.DialogInterface;
import android.view.KeyEvent;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class BackKeyListener implements DialogInterface.OnKeyListener {
    public final PlayerActivity activity;

    public BackKeyListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.d("mPlayerActivity", "onMediaPlayingEvent createMonitor: 처음 2" + activity.playerItem.StartPlayPos);
            // Cleared before startPlaying so that the item it receives carries position 0.
            activity.playerItem.StartPlayPos = 0;
            dialog.dismiss();
            activity.startPlaying(activity.playerItem);
            return true;
        }
        return false;
    }
}
