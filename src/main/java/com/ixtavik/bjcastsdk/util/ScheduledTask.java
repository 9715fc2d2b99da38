/*
 * Plain data holder describing one fixed-delay job for ScheduledService; Lombok generates its
 * accessors.
 */
package com.ixtavik.bjcastsdk.util;

import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class ScheduledTask {
    private Integer id;
    private long initialDelay;
    private long period;
    private TimeUnit unit;
    private Runnable runnable;
}
