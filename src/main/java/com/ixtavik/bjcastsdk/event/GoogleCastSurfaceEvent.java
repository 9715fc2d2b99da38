/*
 * Holds a MediaChannel and a UserInfo as public fields; there are no accessors, and the
 * constructor stores both unchanged.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class GoogleCastSurfaceEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public GoogleCastSurfaceEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
