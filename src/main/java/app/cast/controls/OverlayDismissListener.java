/*
 * Clears the fragment's introOverlay reference when the cast introduction overlay is dismissed,
 * reaching the fragment through the IntroOverlayTask that built the overlay.
 */
package app.cast.controls;

import com.google.android.gms.cast.framework.IntroductoryOverlay;

public class OverlayDismissListener implements IntroductoryOverlay.OnOverlayDismissedListener {
    public final IntroOverlayTask owner;

    public OverlayDismissListener(IntroOverlayTask task) {
        owner = task;
    }

    @Override
    public void onOverlayDismissed() {
        owner.fragment.introOverlay = null;
    }
}
