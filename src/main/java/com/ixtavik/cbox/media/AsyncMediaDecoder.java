/*
 * Keeps a private MediaFormat and current decoded width and height.
 */
package com.ixtavik.cbox.media;

import android.media.MediaFormat;

public class AsyncMediaDecoder {
    private MediaFormat format;
    private int curDecodedWidth;
    private int curDecodedHeight;
}
