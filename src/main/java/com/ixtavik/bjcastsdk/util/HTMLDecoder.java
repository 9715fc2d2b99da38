package com.ixtavik.bjcastsdk.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns the HTML entities in DLNA metadata (title, album, artist) back into text.
 */
public class HTMLDecoder {

    private HTMLDecoder() {
    }

    /**
     * Named and numeric entities are decoded, e.g. "Tom &amp; Jerry" or "Tom &#38; Jerry" gives
     * "Tom & Jerry"; null gives null.
     */
    public static String decode(String text) {
        // An entity it does not know is left as written.
        return StringEscapeUtils.unescapeHtml4(text);
    }
}
