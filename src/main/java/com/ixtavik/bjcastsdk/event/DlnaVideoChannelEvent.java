/*
 * Carries a MediaChannel and a UserInfo as public fields; the single constructor requires both and
 * stores them as given.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class DlnaVideoChannelEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public DlnaVideoChannelEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
