/*
 * Opens the expanded cast controls screen the first time the remote media client reports a status
 * after this callback is registered. It then unregisters itself so later updates start no more
 * screens. The result comes back to PlayerControlFragment.onActivityResult under
 * REQUEST_CODE_VIDEO_PLAYER.
 */
package app.cast.controls;

import android.content.Intent;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import kr.co.belrator.lib.cast.ExpandedControlsActivity;

public class ExpandedLaunchCallback extends RemoteMediaClient.Callback {
    public final RemoteMediaClient client;
    public final PlayerControlFragment fragment;

    public ExpandedLaunchCallback(PlayerControlFragment playerControlFragment, RemoteMediaClient remoteMediaClient) {
        fragment = playerControlFragment;
        client = remoteMediaClient;
    }

    @Override
    public void onStatusUpdated() {
        Intent intent = new Intent(fragment.getContext(), ExpandedControlsActivity.class);
        fragment.startActivityForResult(intent, PlayerControlFragment.REQUEST_CODE_VIDEO_PLAYER);
        client.unregisterCallback(this);
    }
}
