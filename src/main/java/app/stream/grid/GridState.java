/*
 * Serializable snapshot of grid download counters: server and peer counts, speeds, received byte
 * totals, the buffered byte range, several flags, and the URLs to play. toString packs them into
 * one comma-separated debug line. Byte values are divided by 262144, and progress is the peers'
 * percentage of all received bytes.
 */
package app.stream.grid;

import java.io.Serializable;

import kr.co.belrator.lib.player.LogUtils;

public class GridState implements Serializable {
    public int      status;
    public int      speed;
    public int      serverCount;
    public long     serverReceiveSize;
    public int      serverSpeed;

    public int      peerCount;
    public int      peerSpeed;
    public long     peerReceiveSize;

    public long     rangeStart;
    public long     rangeEnd;

    public boolean  hasHash;
    public boolean  hasPeers;
    public boolean  hasCrc;
    public int      plCount;

    public int      startCode;                  //스트리밍 시작
    public String   videoUrl;
    public String   subtitleUrl;

    public GridState() {

    }

    @Override
    public String toString() {
        // Progress is the peers' share of the received bytes, e.g. 1 MiB from peers and 3 MiB from
        // the server gives 25.
        long totalSize = peerReceiveSize + serverReceiveSize;
        // Nothing received yet, or a negative total, returns "000"; this also keeps the division
        // below from dividing by zero.
        if(totalSize <= 0) return "000";

        int progress;
        try {
            progress = (int) (peerReceiveSize*100 / totalSize);

            // Buffer bounds are counted in 262144-byte blocks; for example, rangeStart 524288 and
            // rangeEnd 1310720 print as "(2, 5)3".
            long bufStart = rangeStart / 262144L;
            long bufEnd = rangeEnd / 262144L;
            return String.format("%d,%d,%d s:%d(%d)%d, p:%d(%d)%d, \n(%d, %d)%d, h:%b,p:%b,c:%b,%d",
                    status, progress, speed,
                    serverCount, serverReceiveSize/262144L, serverSpeed,
                    peerCount, peerReceiveSize/262144L, peerSpeed,
                    bufStart, bufEnd, bufEnd-bufStart,
                    hasHash, hasPeers, hasCrc, plCount);
        } catch (Exception e) {
            LogUtils.e("GridFileInfo 1", e.getMessage() );
        }
        return "";

    }
}
