/*
 * Seeks the fragment's player when the user drags the seek bar and keeps the elapsed-time label in
 * step with the bar. Progress values are milliseconds, formatted by millisToString.
 */
package app.cast.controls;

import android.widget.SeekBar;

import java.util.Objects;

import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerUtils;

public class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    public final PlayerControlFragment fragment;

    public SeekBarListener(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        if (fragment.player == null) {
            return;
        }
        // Only moves made by the user seek the player. Progress set from code changes the label
        // without seeking.
        if (fromUser) {
            fragment.player.seekTo(progress);
            ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
        }
        // The label updates for both user and programmatic changes, but not while the player is
        // null.
        fragment.timeText.setText(PlayerUtils.millisToString(progress));
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
}
