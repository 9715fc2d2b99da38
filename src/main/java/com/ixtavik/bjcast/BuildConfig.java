package com.ixtavik.bjcast;

/**
 * Build constants of the app. CHANNEL is the distribution channel number (see utils/Constants);
 * this build is the BJ channel. VERSION_CODE is the manifest's versionCode.
 */
public final class BuildConfig {
    public static final int CHANNEL = 8;
    public static final int VERSION_CODE = 45;
}
