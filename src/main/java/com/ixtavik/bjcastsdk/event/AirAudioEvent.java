/*
 * Holds a MediaChannel and a UserInfo together as public, reassignable fields, stored by the
 * constructor as given.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class AirAudioEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public AirAudioEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
