/*
 * Pairs a MediaChannel and a UserInfo; both are public fields filled by the only constructor and
 * open to reassignment.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class DlnaPicChannelEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public DlnaPicChannelEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
