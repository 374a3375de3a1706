/*
 * Applies controller and loading UI changes on the main looper, chosen by message code. The codes
 * cover hiding or showing the controls together with the system bars, hiding the info text,
 * seeking to the item's saved start position, and starting or stopping the loading indicator. One
 * more code switches from grid streaming to the mobile URI. Each case reads the activity's
 * fragments and item directly, so a message sent before they exist throws inside the try and is
 * only printed.
 */
package app.cast.controls;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Objects;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

/**
 * Handler used to interact with the controller UI.
 */
public class PlayerHandler extends Handler {
    public final PlayerActivity activity;

    /**
     * Passing the main looper makes every case run on the UI thread, whichever thread sends the
     * message.
     */
    public PlayerHandler(PlayerActivity activity, Looper mainLooper) {
        super(mainLooper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        // Handles codes 1, 2, 8, 9, 11, 12 and 900; other codes are ignored, and any exception
        // thrown by a case is caught and printed.
        try {
            switch (msg.what) {
                case 1: { // hide controls
                    activity.controllerFragment.hideControls();
                    // Immersive sticky combined with hidden navigation and fullscreen keeps the
                    // bars hidden after the controls hide; a swipe shows them only briefly.
                    activity.containerView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    break;
                }
                case 2: { // show controls
                    PlayerControlFragment controller = activity.controllerFragment;
                    LogUtils.i("mPlayerController", "showControls");
                    // Without a player the controls stay hidden, and only the system UI flags
                    // below change.
                    if (controller.player != null) {
                        Objects.requireNonNull(controller.getView()).startAnimation(
                                AnimationUtils.loadAnimation(controller.getView().getContext(),
                                        android.R.anim.fade_in));
                        controller.getView().setVisibility(View.VISIBLE);
                        controller.visible = Boolean.TRUE;
                    }
                    // Drops the hide flags, so the status and navigation bars show again while the
                    // layout still extends behind them.
                    activity.containerView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    );
                    break;
                }
                case 11: { // hide info text
                    PlayerFragment playerFragment = activity.playerFragment;
                    // The fade runs only when the text is visible, so an already hidden text is
                    // not animated again.
                    if (playerFragment.infoText.getVisibility() == View.VISIBLE) {
                        playerFragment.infoText.startAnimation(
                                AnimationUtils.loadAnimation(playerFragment.getActivity(),
                                        android.R.anim.fade_out));
                    }
                    playerFragment.infoText.setVisibility(View.INVISIBLE);
                    break;
                }
                case 12: { // seek and play
                    LogUtils.d("mPlayerActivity", "@@@@@@@@@ SEEK_PLAY @@@@@@@@@@");
                    activity.playerFragment.seek(activity.playerItem.StartPlayPos);
                    // Zeroed after the seek, so a later code 12 without a new start position seeks
                    // to 0.
                    activity.playerItem.StartPlayPos = 0;
                    break;
                }
                case 9: { // stop loading
                    activity.playerFragment.stopLoading();
                    break;
                }
                case 8: { // start loading
                    activity.playerFragment.startLoading(true);
                    break;
                }

                case 900: { // load mobile
                    LogUtils.i("mPlayerActivity", "LOAD_MOBILE", activity.playerItem.getMobileURI());
                    // stopPlayer sets the stop flag and joins the streaming thread, so this case
                    // blocks the UI thread until that thread ends.
                    activity.gridPlayHelper.stopPlayer();
                    activity.playerFragment.playVideo(activity.playerItem, true);
                    break;
                }

            }
        } catch( Exception e) {
            e.printStackTrace();
        }
    }
}
