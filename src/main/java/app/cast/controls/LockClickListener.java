/*
 * Locks the player screen by hiding the header and controls, leaving only the unlock button, and
 * shows a locked caption. The fragment's unlockClickListener reverses exactly these three
 * visibility changes.
 */
package app.cast.controls;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public class LockClickListener implements View.OnClickListener {
    public final PlayerControlFragment fragment;

    public LockClickListener(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Without a player the lock does nothing, the same check the unlock handler makes.
        if (fragment.player == null) {
            return;
        }
        fragment.unlockButton.setVisibility(View.VISIBLE);
        fragment.headerView.setVisibility(View.INVISIBLE);
        fragment.controlsView.setVisibility(View.INVISIBLE);
        ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
        ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).showOverlayText(fragment.getString(R.string.locked));
    }
}
