/*
 * Builds and shows the one-time cast introduction overlay, anchored on the fragment's media route
 * menu item, and stores it in fragment.introOverlay until OverlayDismissListener clears it.
 * mediaRouteMenuItem is set in onCreateOptionsMenu, so this task must run after the menu exists.
 */
package app.cast.controls;

import com.google.android.gms.cast.framework.IntroductoryOverlay;

public class IntroOverlayTask implements Runnable {
    public final PlayerControlFragment fragment;

    public IntroOverlayTask(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.introOverlay = new IntroductoryOverlay.Builder(fragment.getActivity(), fragment.mediaRouteMenuItem)
                .setTitleText("Introducing Cast")
                .setSingleTime()
                .setOnOverlayDismissedListener(new OverlayDismissListener(this))
                .build();
        fragment.introOverlay.show();
    }
}
