package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 试用倒计时
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TrailTimeCountDownEvent {

    /**
     * 渠道ID
     */
    private int channelId;

    /**
     * 倒计时
     */
    private int seconds;
}
