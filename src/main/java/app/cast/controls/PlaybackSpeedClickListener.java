/*
 * Steps playback speed up through the fragment's speeds table on each tap, wrapping from the last
 * step back to the first. The new speed is applied through the player's MediaRateController, and
 * the speed icon and an overlay caption are updated. Nothing happens unless the player exists and
 * is playing.
 */
package app.cast.controls;

import android.view.View;

import app.player.vlc.MediaRateController;

import java.util.Arrays;
import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;

public class PlaybackSpeedClickListener implements View.OnClickListener {
    public final PlayerControlFragment fragment;

    public PlaybackSpeedClickListener(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.player != null) {
            int index;
            if (fragment.player.isPlaying()) {
                float curr_speed = fragment.player.getPlaybackSpeed();
                LogUtils.d("mPlayerController", "curr_speed =>" + curr_speed);
                // binarySearch needs speeds sorted ascending. An exact match returns its index, so
                // 1.0 gives 1 and the tap moves to 1.2.
                index = Arrays.binarySearch(fragment.speeds, curr_speed);
                // A speed between two steps counts as the lower one, so the tap moves to the next
                // step above it. Example: 1.3 gives -4 (insertion point 3), taken as index 2, and moves to 1.4.
                if (index < 0) {
                    index = -index - 2;
                }
                // The last step wraps: 2.0 is index 5 and goes to 0.5. A speed above 2.0, such as
                // 3.0, gives -7, then index 5, and wraps too; a speed below 0.5 gives -1, then
                // index -1, and moves to 0.
                if (index >= fragment.speeds.length - 1) {
                    index = 0;
                }
                else {
                    index++;
                }
                final float speed = fragment.speeds[index];
                // The rate is only applied while the player is ready for it
                MediaRateController rateController = fragment.player.playback;
                // When the controller is not ready the rate is not set, yet the icon and caption
                // below still show the new speed.
                if (rateController.isReady() && rateController.prepared) {
                    rateController.rate = speed;
                    rateController.mediaPlayer.setRate(speed);
                }
                // The six cases match the six entries of speeds, one icon per step.
                switch (index) {
                    case 0:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed05);
                        break;
                    case 1:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed10);
                        break;
                    case 2:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed12);
                        break;
                    case 3:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed14);
                        break;
                    case 4:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed16);
                        break;
                    case 5:
                        fragment.speedButton.setImageResource(R.drawable.ic_play_control_speed20);
                        break;
                }
                ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
                ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).showOverlayText(fragment.speeds[index] + " " + fragment.getString(R.string.speedrate));
            }
        }
    }
}
