/*
 * Turns libVLC player events into changes on the shared MediaRateController (playing, rate,
 * pausable, seekable, time, error) and, when the controller has a callback and is attached, into
 * UI updates on the PlayerFragment and its hosting PlayerActivity. The callback is cast to
 * PlayerFragment and its activity to PlayerActivity, so those types must hold whenever the
 * callback is set. Buffering drives a delayed handler message 8 and the percentage text. Opening
 * resets the rate to 1 and adds any subtitle. End of media finishes the activity. Vout sizes the
 * seek bar from the video duration.
 */
package app.player.vlc;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cast.controls.PlayerControlFragment;
import app.cast.controls.PlayerFragment;

import java.util.Objects;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerUtils;

import org.videolan.libvlc.MediaPlayer;

public class PlayerEventListener implements MediaPlayer.EventListener {
    /**
     * Shared playback state that the event branches read and write; its mediaPlayer is the player
     * the events act on.
     */
    public final MediaRateController controller;

    public PlayerEventListener(MediaRateController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                break;
            case MediaPlayer.Event.Buffering: {
                // Buffering is a percentage in which exactly 100.0 means fully buffered.
                float buffering = event.getBuffering();
                if (controller.callback != null && controller.attached) {
                    PlayerFragment fragment = (PlayerFragment) controller.callback;
                    LogUtils.d("mPlayerFragment", "setBuffer", buffering);
                    FragmentActivity activity = fragment.getActivity();
                    Objects.requireNonNull(activity);
                    PlayerActivity playerActivity = (PlayerActivity) activity;
                    // Show the loading animation after a short delay unless one is already queued
                    if (!playerActivity.handler.hasMessages(8)) {
                        LogUtils.i("mPlayerActivity", "viewBuffering : " + buffering);
                        playerActivity.handler.sendEmptyMessageDelayed(8, 1200L);
                    }
                    // At exactly 100 the queued message 8 is removed, even if it was queued a few
                    // lines above in this same call, so a full buffer cancels the delayed loading
                    // animation.
                    if (buffering == 100.0F) {
                        LogUtils.i("mPlayerActivity", "viewBuffering LOADING_ANIMATION remove: " + buffering);
                        playerActivity.handler.removeMessages(8);
                    }
                    // A fractional value is rounded for display, for example 37.6 shows as "38%".
                    fragment.loadingText.setText(String.valueOf(Math.round(buffering)) + "%");
                    if (buffering == 100.0F) {
                        fragment.stopLoading();
                    }
                }
                // A controller that is kept alive and not in pause state returns here. A paused or
                // non-keepAlive controller has an active player paused once buffering hits 100, so
                // that player is held paused.
                if (controller.state != MediaRateController.STATE_PAUSE && controller.keepAlive) {
                    return;
                } else {
                    if (buffering == 100 && controller.isActive())
                        controller.mediaPlayer.pause();
                }
                break;
            }
            case MediaPlayer.Event.Opening:
                if (controller.callback != null && controller.attached) {
                    FragmentActivity activity = ((PlayerFragment) controller.callback).getActivity();
                    Objects.requireNonNull(activity);
                    PlayerActivity playerActivity = (PlayerActivity) activity;
                    LogUtils.i("mPlayerActivity", "openMedia ");
                    // Marks when this media began opening on the activity's current item.
                    playerActivity.playerItem.PlayStartTime = System.currentTimeMillis();
                }
                controller.playing = true;
                // The live rate is read only from an active, seekable player; otherwise the cached
                // rate is used. Either way the player ends at 1.0, and the cached rate is set to
                // match.
                float rate = controller.isActive() && controller.seekable ?
                        controller.mediaPlayer.getRate() : controller.rate;
                if (rate != 1) {
                    controller.mediaPlayer.setRate(1.0f);
                }
                controller.rate = 1.0f;
                if (!TextUtils.isEmpty(controller.subtitlePath)) {
                    // A path containing "://" is parsed as a URI; any other path is passed on as a
                    // plain string.
                    if (controller.subtitlePath.contains("://"))
                        controller.mediaPlayer.addSlave(0, Uri.parse(controller.subtitlePath), true);
                    else
                        controller.mediaPlayer.addSlave(0, controller.subtitlePath, true);
                }
                break;
            case MediaPlayer.Event.Playing:
                try {
                    // releaseMedia runs on each Playing event, and any exception from it is
                    // swallowed so that the UI update below still runs.
                    controller.releaseMedia();
                } catch (Exception ex) {
                    ex.getMessage();
                }
                if(controller.callback!=null && controller.attached){
                    ((PlayerFragment) controller.callback).eventPlay(true);

                }
                // This uses the same guard as Buffering: playback that just started is paused
                // again unless the controller is kept alive and not in pause state.
                if (controller.state != MediaRateController.STATE_PAUSE && controller.keepAlive)
                    return;
                controller.pause();
                break;
            case MediaPlayer.Event.Paused:
                if (controller.callback != null && controller.attached) {
                    ((PlayerFragment) controller.callback).eventPlay(false);
                }
                break;
            case MediaPlayer.Event.PausableChanged:
                // Mirrors whether the current media can be paused.
                controller.pausable = event.getPausable();
                break;
            case MediaPlayer.Event.Stopped:
                // With keepAlive on, ended set and an active player, the current media is set
                // again and played, which restarts it. In every other case the error flag is only
                // logged.
                controller.resetRate();
                if (controller.keepAlive && controller.ended && controller.isActive()) {
                    controller.mediaPlayer.setMedia(controller.mediaPlayer.getMedia());
                    controller.mediaPlayer.play();
                }else{
                    if(controller.callback!=null && controller.attached){
                        LogUtils.d("mPlayerFragment", "eventStop", controller.error);
                    }
                }
                break;
            case MediaPlayer.Event.EndReached:
                if(controller.callback!=null && controller.attached){
                    // Reaching the end of the media closes the hosting activity when a UI is
                    // attached.
                    Fragment fragment = (PlayerFragment) controller.callback;
                    LogUtils.d("mPlayerFragment", "eventEndReached");
                    FragmentActivity activity = fragment.getActivity();
                    Objects.requireNonNull(activity);
                    ((PlayerActivity) activity).finish();
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                // Setting the error flag here lets the next Stopped event log that playback
                // failed.
                controller.error = true;
                controller.playing = false;
                if(controller.callback!=null && controller.attached){
                    LogUtils.d("mPlayerFragment", "eventError", true);
                }
                break;
            case MediaPlayer.Event.TimeChanged:
                // The time is in milliseconds and becomes the seek bar progress, matching the
                // millisecond maximum set on Vout.
                controller.time = event.getTimeChanged();
                if(controller.callback!=null && controller.attached){
                    FragmentActivity activity = ((PlayerFragment) controller.callback).getActivity();
                    Objects.requireNonNull(activity);
                    ((PlayerActivity) activity).controllerFragment.seekBar.setProgress((int) controller.time);
                }
                break;
            case MediaPlayer.Event.PositionChanged:
                break;
            case MediaPlayer.Event.SeekableChanged:
                controller.seekable = event.getSeekable();
                break;
            case MediaPlayer.Event.Vout:
                // Unlike the other UI branches, this one checks only the callback and not
                // attached. Any exception while reading the duration or updating the controls is
                // caught and logged.
                if (controller.callback != null) {
                    PlayerFragment fragment = (PlayerFragment) controller.callback;
                    try {
                        int duration = fragment.videoView.getDuration();
                        FragmentActivity activity = fragment.getActivity();
                        Objects.requireNonNull(activity);
                        PlayerControlFragment controls = ((PlayerActivity) activity).controllerFragment;
                        // The seek bar maximum is the duration in milliseconds, and the length
                        // label shows that same value formatted by millisToString.
                        controls.seekBar.setMax(duration);
                        controls.lengthText.setText(PlayerUtils.millisToString(duration));
                    } catch (Exception ex) {
                        LogUtils.e("mPlayerFragment", "onMediaVoutEvent:", ex.getMessage());
                    }
                }
                break;
            case 276:
            case 277:
            case 278:
                break;
            default:
                break;
        }
    }
}
