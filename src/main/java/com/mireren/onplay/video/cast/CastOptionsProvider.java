/*
 * Supplies the Cast framework's configuration. It builds a media notification with rewind,
 * play/pause, forward and stop-casting buttons, names an expanded controller activity, and reads
 * the receiver application id from a string resource. Everything is built again on each call, and
 * no state is kept.
 */
package com.mireren.onplay.video.cast;

import android.content.Context;

import com.mireren.onplay.MainActivity;
import com.mireren.onplay.R;
import kr.co.belrator.lib.cast.ExpandedControlsActivity;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Order matters here: the compact-view indices below point at positions in this list, so
        // reordering it changes which buttons show when collapsed.
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("com.google.android.gms.cast.framework.action.REWIND");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.FORWARD");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

         /* WHICH BUTTONS SHOULD APPEAR IN THE COLLAPSED NOTIFICATION VIEW. FIRST
         * BUTTON WILL BE TOGGLE_PLAYBACK AND SECOND WILL BE STOP_CASTING. */


        int[] compatButtonActionsIndices = new int[]{1, 3};
        // A skip step of 30 * 1000 = 30000 ms makes rewind and forward jump 30 seconds, and
        // tapping the notification opens MainActivity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
            .setActions(buttonActions, compatButtonActionsIndices)
            .setSkipStepMs(30 * 1000)
            .setTargetActivityClassName(MainActivity.class.getName())
            .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
            .build();
        // The receiver id comes from the cast_id string resource, so the given Context must be
        // able to resolve app resources.
        return new CastOptions.Builder()
            .setReceiverApplicationId(context.getString(R.string.cast_id))
            .setCastMediaOptions(mediaOptions)
            .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null declares no session providers beyond the default Cast one.
        return null;
    }
}
