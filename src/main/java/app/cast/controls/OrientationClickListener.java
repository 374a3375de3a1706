/*
 * Flips the activity between portrait and landscape on each tap of the rotate button, based on the
 * current configuration orientation, and then resets the overlay hide timer.
 */
package app.cast.controls;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;

import java.util.Objects;

import kr.co.belrator.lib.player.PlayerActivity;

public class OrientationClickListener implements View.OnClickListener {
    public final PlayerControlFragment fragment;

    public OrientationClickListener(PlayerControlFragment controlFragment) {
        fragment = controlFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.player == null) {
            return;
        }
        try {
            // The configuration value for portrait equals
            // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so the portrait tests below match a
            // portrait screen. Any other value is treated as landscape.
            int orientation = fragment.rootView.getResources().getConfiguration().orientation;
            // SCREEN_ORIENTATION_USER_PORTRAIT exists only from API 18, so older devices fall back
            // to plain SCREEN_ORIENTATION_PORTRAIT as the target.
            if (Build.VERSION.SDK_INT >= 18) {
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    // Going to landscape uses the sensor, so either landscape side is allowed.
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                }
            }
            else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            Objects.requireNonNull(fragment.getActivity()).setRequestedOrientation(orientation);
            ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
        } catch (Exception e) {
            // Any failure, such as requireNonNull throwing because the fragment is no longer
            // attached, is only printed, and the orientation stays as it was.
            e.printStackTrace();
        }
    }
}
