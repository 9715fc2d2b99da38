/*
 * Groups a MediaChannel and a UserInfo into one value; the constructor takes both and stores them
 * in public fields.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class BJCastEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public BJCastEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
