/*
 * Polls the static Streaming instance about every 500 ms, parses each status string into fileInfo,
 * and posts debug tasks to the active PlayerActivity's UI thread. The loop ends when stopRequested
 * is set or the grid status reaches 3 or more. After the loop, the finally block stops streaming,
 * and the thread then clears the shared Streaming reference if it has a listener.
 */
package app.stream.grid;

import android.content.Context;

import app.cast.controls.DebugViewRunnable;
import app.cast.controls.MediaInfoRunnable;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.mstreamgrid.Streaming;

public class StreamingThread extends Thread {

    public final GridFileInfo fileInfo;
    public final StreamListener listener;

    /**
     * Volatile, so a flag set from another thread, as stopPlayer does, is seen by the loop at its
     * next check.
     */
    public volatile boolean stopRequested = false;
    public volatile boolean paused = false;
    public static Streaming streaming;

    public StreamingThread(GridFileInfo info, StreamListener listener) {
        this.listener = listener;
        fileInfo = info;

        LogUtils.i("StreamingThread", "create Download Thread Create");
    }

    @Override
    public void run() {
        super.run();

        try {
            while(!stopRequested) {

                // While paused, nothing is polled; the loop goes straight back to the stop check.
                if(this.paused) {
                    continue;
                }

                if(stopRequested) break;

                String info = streaming.getStreamingInfo();
                fileInfo.parseDownInfo(info);


                if (listener != null) {
                    GridFileInfo gridInfo = fileInfo;
                    if (gridInfo != null) {
                        Context context = PlayerActivity.activeContext;
                        if (context != null) {
                            PlayerActivity activity = (PlayerActivity) context;
                            PlayerItem item = activity.playerItem;

                            // Once passTime reaches 7 on a non-mobile item, the debug task is
                            // posted on every later pass, not just once.
                            if (item != null && !item.IsChangeMobile && item.passTime() >= 7) {
                                activity.runOnUiThread(new DebugViewRunnable(activity));
                            }

                            if (activity.logFileExists) {
                                activity.runOnUiThread(new MediaInfoRunnable(activity, gridInfo));
                            }
                        }
                    }
                }

                if(fileInfo.mGridState.status >= 3 ){
                    stopRequested=true;
                    break;
                }

                try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

            }
        } finally {
            try {
                // The finally block runs when polling throws as well, so stopStreaming is reached
                // on that path too; the 300 ms pause follows it.
                streaming.stopStreaming();
                Thread.sleep(300);
            }catch (InterruptedException e) {e.printStackTrace();}
        }

        if (listener != null) {
            streaming=null;
            LogUtils.d("GridPlayHelper","onStopThread()");
        }

        LogUtils.i("StreamingThread","stop download thread~");

    }
}
