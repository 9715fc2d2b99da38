/*
 * Carries a MediaChannel together with a UserInfo; both public fields come from the constructor
 * and have no getters or setters.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class BJCastSurfaceEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public BJCastSurfaceEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
