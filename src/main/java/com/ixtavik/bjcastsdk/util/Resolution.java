/*
 * Holds a pixel size that cannot change after construction, with two preset sizes; toString gives
 * width, then x, then height, e.g. 1920x1080.
 */
package com.ixtavik.bjcastsdk.util;

/**
 * A width and height in pixels.
 */
public class Resolution {
    /**
     * Both presets are 16:9 landscape sizes.
     */
    public static final Resolution Resolution4K = new Resolution(3840, 2160);
    public static final Resolution Resolution1080P = new Resolution(1920, 1080);

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Wider than high; a square counts as portrait.
     */
    public boolean isLandscape() {
        // For example, 1080x1920 gives false, and so does 1000x1000.
        return width > height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
