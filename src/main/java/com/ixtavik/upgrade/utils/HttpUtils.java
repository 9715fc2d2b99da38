package com.ixtavik.upgrade.utils;

/**
 * The upgrade library's HTTP helper: the cast SDK's implementation under the library's own
 * singleton (doGet, doPost, doPostAsync, CallBack as there).
 */
public class HttpUtils extends com.ixtavik.bjcastsdk.util.HttpUtils {

    private HttpUtils() {
    }

    /**
     * The holder class creates INSTANCE on the first getInstance() call; class initialisation
     * makes that thread-safe.
     */
    public static HttpUtils getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final HttpUtils INSTANCE = new HttpUtils();
    }
}
