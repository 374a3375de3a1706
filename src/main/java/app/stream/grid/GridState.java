package app.stream.grid;

import java.io.Serializable;

import kr.co.belrator.lib.player.LogUtils;

public class GridState implements Serializable {
    public int      status;
    public int      connections;
    public int      peerCount;
    public long     totalBytes;
    public int      segmentCount;

    public int      streamIndex;
    public int      pendingCount;
    public long     playedBytes;

    public long     rangeStart;
    public long     rangeEnd;

    public boolean  headerReady;
    public boolean  cacheReady;
    public boolean  complete;
    public int      errorCode;

    public int      startCode;                  //스트리밍 시작
    public String   videoUrl;
    public String   subtitleUrl;

    public GridState() {

    }

    @Override
    public String toString() {
        // Progress is the played share of played plus remaining bytes, e.g. 1 MiB played and 3 MiB
        // remaining gives 25.
        long totalSize = playedBytes + totalBytes;
        // With no bytes yet this returns a fixed placeholder instead of dividing by zero.
        if(totalSize <= 0) return "000";

        int progress;
        try {
            progress = (int) (playedBytes*100 / totalSize);

            // Byte offsets are shown in 256 KiB units (262144 = 256 * 1024), so 1048576 prints as
            // 4.
            long bufStart = rangeStart / 262144L;
            long bufEnd = rangeEnd / 262144L;
            return String.format("%d,%d,%d s:%d(%d)%d, p:%d(%d)%d, \n(%d, %d)%d, h:%b,p:%b,c:%b,%d",
                    status, progress, connections,
                    peerCount, totalBytes/262144L, segmentCount,
                    streamIndex, playedBytes/262144L, pendingCount,
                    bufStart, bufEnd, bufEnd-bufStart,
                    headerReady, cacheReady, complete, errorCode);
        } catch (Exception e) {
            LogUtils.e("GridFileInfo 1", e.getMessage() );
        }
        // Reached only when formatting throws.
        return "";

    }
}
