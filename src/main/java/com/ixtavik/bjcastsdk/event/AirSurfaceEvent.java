/*
 * Carries a MediaChannel and a UserInfo as public fields; the constructor stores both references
 * unchanged and never checks them for null.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class AirSurfaceEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public AirSurfaceEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
