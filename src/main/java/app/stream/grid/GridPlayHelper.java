/*
 * Starts grid streaming for one file, hands a playable item to the activity, and stops the
 * streaming thread on request. startPlayer opens the stream with the file's JSON, lets fileInfo
 * parse the reply, and starts the polling thread. It then builds a PlayerItem from fileInfo and
 * passes it to playItem. The thread field is static, so a later helper replaces the thread an
 * earlier one started.
 */
package app.stream.grid;

import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.mstreamgrid.Streaming;

public class GridPlayHelper {

    public PlayerActivity activity = null;
    public static StreamingThread downloadThread ;
    public static final StreamListener callback = new StreamListener();
    public  GridFileInfo fileInfo = null;
    public  boolean isRunning = false;

    public GridPlayHelper(PlayerActivity activity, GridFileInfo info) {
        this.activity = activity;
        this.fileInfo = info;
    }


    /**
     * Sets the stop flag and waits for the thread to end, including its stopStreaming call and 300
     * ms sleep; a null thread is only logged.
     */
    public void stopPlayer(){

        if (downloadThread == null) {
            LogUtils.w("GridPlayHelper","stopPlayer mDownloadGridThread is null");
        }else
        {
            try {
                LogUtils.d("GridPlayHelper","stopPlayer mDownloadGridThread is OK");
                downloadThread.stopRequested = true;
                downloadThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startPlayer() {

        downloadThread = new StreamingThread(fileInfo, callback);
        // Written to the static field that the thread's run loop polls, so it must be set before
        // start() is called.
        StreamingThread.streaming = Streaming.getInstance("stream");

        String json = downloadThread.fileInfo.makeGridJson();
        LogUtils.i("StreamingThread",  "create Download Thread START ~~~" + json);

        String ret = StreamingThread.streaming.startStreaming(2, json);
        downloadThread.fileInfo.parseStartDown(ret);

        LogUtils.i("StreamingThread",  "create Download Thread START ~~~" + ret);

        //CallBack
        if (downloadThread.listener != null) {
            LogUtils.d("GridPlayHelper", "onStart() Thread");
        }

        downloadThread.start();

        PlayerItem item = new PlayerItem();


        item.Title = fileInfo.getTitle();
        item.StartPlayPos = fileInfo.getPlayStartTime();
        item.setVideoURI(fileInfo.mGridState.videoUrl);
        item.setCastVideoURI(fileInfo.getServerURI());
        item.setMobileURI(fileInfo.getMobileURL());
        item.setSubtitleURI(fileInfo.mGridState.subtitleUrl);


        LogUtils.d("GridPlayHelper", "launchGridPlayer " + item.toString());
        activity.playItem(item);
    }
}
