/*
 * Callbacks ViewHelper fires after a channel is added, closed or requested.
 */
package com.ixtavik.bjcastsdk.util;

import com.ixtavik.cbox.module.MediaChannel;

public interface ViewHelperNotify {
    void onAddChannel(MediaChannel channel,int count);
    void onCloseChannel(int count);
    void onReqChannel();
}
