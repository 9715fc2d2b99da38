/*
 * Holds one MediaChannel and one UserInfo as public fields; there are no accessors, so readers use
 * the fields directly.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class AirplayEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public AirplayEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
