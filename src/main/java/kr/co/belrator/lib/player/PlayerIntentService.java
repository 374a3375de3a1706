package kr.co.belrator.lib.player;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.belrator.lib.grid.GridFileInfo;

/**
 * Starts PlayerActivity in a new task for play or grid requests, then sends CALL_BACK_RESULT as a
 * local broadcast.
 */
public class PlayerIntentService extends IntentService {

    public static final String CALL_BACK_RESULT = "kr.co.belrator.player.service";

    private static final String TAG = "mPlayerIntentService";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_GRID = "ACTION_GRID";

    public static final String EXTRA_PLAY = "PLAY_ITEM";
    public static final String EXTRA_GRID = "GRID_ITEM";

    public PlayerIntentService() {
        super("PlayerIntentService");
        LogUtils.i(TAG, "PlayerIntentService");
    }

    private void handleActionPlay(PlayerItem playerItem) {
        Context activeContext = PlayerActivity.activeContext;
        // Any running player is finished first so the new one replaces it.
        if (activeContext != null) {
            ((PlayerActivity)activeContext).finish();
        }

        Intent intent = new Intent(this.getApplicationContext(), PlayerActivity.class);
        // Starting an activity from a service context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PLAY, playerItem);
        startActivity(intent);
    }

    private void handleActionPlayGrid(GridFileInfo gridFileInfo) {

        Context activeContext = PlayerActivity.activeContext;
        if (activeContext != null) {
            ((PlayerActivity)activeContext).finish();
        }

        Intent intent = new Intent(this.getApplicationContext(), PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_GRID, gridFileInfo);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // The intent may be null when the service is restarted.
        if (intent != null) {
            final String action = intent.getAction();
            LogUtils.i(TAG, "11111111", action);
            if (PlayerIntentService.ACTION_GRID.equals(action)) {
                handleActionPlayGrid((GridFileInfo) intent.getSerializableExtra(PlayerIntentService.EXTRA_GRID));
            } else if (PlayerIntentService.ACTION_PLAY.equals(action)) {
                handleActionPlay((PlayerItem) intent.getSerializableExtra(PlayerIntentService.EXTRA_PLAY));
            }
            LogUtils.i(TAG, "wwwww Send finish ~~");
            // The worker thread waits 3 s before broadcasting, and queued requests wait with it.
            // The broadcast goes out for any action, known or not.
            SystemClock.sleep(3000);
            Intent broadcastIntent = new Intent(CALL_BACK_RESULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            LogUtils.i(TAG, "wwwww Send OK finish ~~");
        }
    }
}
