/*
 * Unlocks the player controls on click. It shows the header and control views, hides the unlock
 * button, restarts the overlay timer and shows the unlocked string as overlay text. It does
 * nothing when the controller has no player, and it expects the fragment's activity to be a
 * PlayerActivity.
 */
package app.cast.controls;

import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

public class UnlockClickListener implements View.OnClickListener {
    public final PlayerControlFragment controller;

    public UnlockClickListener(PlayerControlFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.player == null) {
            return;
        }
        controller.headerView.setVisibility(View.VISIBLE);
        controller.controlsView.setVisibility(View.VISIBLE);
        controller.unlockButton.setVisibility(View.INVISIBLE);
        ((PlayerActivity) Objects.requireNonNull(controller.getActivity())).resetOverlayTimer();
        ((PlayerActivity) Objects.requireNonNull(controller.getActivity()))
                .showOverlayText(controller.getString(R.string.unlocked));
    }
}
