/*
 * Reacts to cast state changes for a player control fragment. When the state is anything other
 * than no devices available, it removes any shown introductory overlay. It then either hides the
 * cast menu item for items that disallow cast or posts a task that shows the overlay while the
 * item is visible.
 */
package app.cast.controls;

import android.os.Handler;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerItem;

public class CastStateChangeListener implements CastStateListener {
    public final PlayerControlFragment controller;

    public CastStateChangeListener(PlayerControlFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onCastStateChanged(int newState) {
        if (newState != CastState.NO_DEVICES_AVAILABLE) {
            LogUtils.i("mPlayerController", "showIntroductoryOverlay OK");
            IntroductoryOverlay overlay = controller.introOverlay;
            if (overlay != null) {
                overlay.remove();
            }

            // Based on the state, adjust the cast button visibility.
            PlayerItem item = controller.item;
            // A null item goes to the else branch, so the button stays as it is until an item
            // forbids cast.
            if (item != null && !item.getUseCast()) {
                LogUtils.i("mPlayerController", "mCastSession button not visible");
                controller.mediaRouteMenuItem.setVisible(false);
            } else {
                MenuItem menuItem = controller.mediaRouteMenuItem;
                if (menuItem != null && menuItem.isVisible()) {
                    // Posted rather than run at once, so it executes after this callback returns;
                    // new Handler() binds to the calling thread's looper.
                    new Handler().post(new IntroOverlayTask(controller));
                }
            }
        } else {
            LogUtils.e("mPlayerController", "mCastSession not Connected ");
        }
    }
}
