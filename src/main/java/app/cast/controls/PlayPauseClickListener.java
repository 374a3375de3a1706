/*
 * Toggles local playback on each tap of the play button and swaps its icon to show what the next
 * tap will do: a play icon after pausing, a pause icon after starting.
 */
package app.cast.controls;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public class PlayPauseClickListener implements View.OnClickListener {
    public final PlayerControlFragment fragment;

    public PlayPauseClickListener(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.player == null) {
            return;
        }
        if (fragment.player.isPlaying()) {
            fragment.player.pause();
            fragment.playButton.setImageResource(R.drawable.ic_play_circle_normal_o);
        }
        else {
            fragment.playButton.setImageResource(R.drawable.ic_play_control_pause);
            fragment.player.start();
        }
        // After either branch, focus goes back to the play button and the overlay timer restarts.
        fragment.playButton.requestFocus();
        ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
    }
}
