/*
 * Estimates download speed by sampling a received-byte counter and dividing the change by the time
 * since the previous sample, so one instance has to be polled repeatedly.
 */
package com.ixtavik.bjcastsdk.util;

import android.net.TrafficStats;

public class NetSpeed {
    private long lastTotalRxBytes = 0;
    /**
     * The first call measures against these zero baselines; later calls measure the interval since
     * the previous call.
     */
    private long lastTimeStamp = 0;

    /**
     * 获取当前网速
     *
     * @param uid app的uid
     * @return 网速，单位KB/S
     */
    public String getNetSpeed(int uid) {
        long nowTotalRxBytes = getTotalRxBytes(uid);
        long nowTimeStamp = System.currentTimeMillis();

        long speed = 0;
        // Skips the division when the clock has not advanced, so a zero interval gives 0 rather
        // than dividing by zero.
        if (nowTimeStamp > lastTimeStamp) {
            long rxBytes = nowTotalRxBytes - lastTotalRxBytes;
            long timeStampDelta = nowTimeStamp - lastTimeStamp;
            // Kilobytes per millisecond times 1000 gives KB per second; for example 512 KB over
            // 250 ms gives 2048.
            speed = rxBytes * 1000 / timeStampDelta;
        }

        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        return speed + " KB/S";
    }

    /**
     * 设备总下载流量，uid不支持流量统计时返回0
     *
     * @param uid
     * @return 流量，单位KB
     */
    public long getTotalRxBytes(int uid) {
        long receivedBytes = TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ?
                0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
        return receivedBytes;
    }
}
