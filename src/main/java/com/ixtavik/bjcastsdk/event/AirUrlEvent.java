/*
 * Pairs a MediaChannel with a UserInfo; both public fields are set by the constructor and may be
 * reassigned afterwards.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class AirUrlEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public AirUrlEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
