package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 封面图片event事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CoverArtEvent {
    /**
     * The channel the cover belongs to; views compare it with their own channel id.
     */
    private int channelID;
    /**
     * Encoded image bytes (JPEG or PNG), decoded by the view; only the first len bytes count.
     */
    private byte[] buffer;
    /**
     * The number of image bytes at the start of buffer. Decode buffer from 0 to len, not the whole
     * array.
     */
    private int len;
}
