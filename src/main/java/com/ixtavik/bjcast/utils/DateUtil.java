/*
 * Whole days between now and a millisecond expiry time, truncated, sign dropped.
 */
package com.ixtavik.bjcast.utils;

public class DateUtil {


    /**
     * 获取剩余天数
     * @param expireTime
     * @return
     */
    public static int getDailyRate(long expireTime) {
        return (int) Math.abs((expireTime - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
    }
}
