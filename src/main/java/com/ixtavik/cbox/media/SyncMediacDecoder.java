/*
 * Declares a public class with no fields or methods.
 */
package com.ixtavik.cbox.media;

public class SyncMediacDecoder {
}
