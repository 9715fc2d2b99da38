package com.ixtavik.sdk.authservice;

/**
 * Implementations receive the auth result that BJSDKAuthService forwards, and only when a listener
 * was passed to init.
 */
public interface BJSDKAuthListener {

    /**鉴权结果通知
     * @param state     {@link AuthState} 鉴权结果状态.
     */
    void notifyAuthState(AuthState state);

}
