package com.ixtavik.googlecast;

/**
 * Passed to the Google Cast engine at init; the engine calls it with a message to show the user.
 */
public interface ToastLinstener {
    void onToast(String msg);
}
