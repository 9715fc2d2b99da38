/*
 * Bundles a MediaChannel with a UserInfo in public fields, both taken from the constructor and
 * stored without any checks.
 */
package com.ixtavik.bjcastsdk.event;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class DlnaMusicChannelEvent {
    public MediaChannel mediaChannel;
    public UserInfo userInfo;

    public DlnaMusicChannelEvent(MediaChannel mediaChannel, UserInfo userInfo) {
        this.mediaChannel = mediaChannel;
        this.userInfo = userInfo;
    }
}
