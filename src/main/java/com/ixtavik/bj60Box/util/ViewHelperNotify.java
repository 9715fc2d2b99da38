/*
 * Callbacks that report the channel count after each add or close.
 */
package com.ixtavik.bj60Box.util;

import com.ixtavik.cbox.module.MediaChannel;

public interface ViewHelperNotify {
    void onAddChannel(MediaChannel mediaChannel, int channelCount);
    void onCloseChannel(int channelCount);
}
