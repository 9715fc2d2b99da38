/*
 * Configures the WebView that BaseWebviewView builds for a channel, then loads the channel's URL
 * into it. onCreate runs the base setup first and stops if no WebView was made; otherwise it sets
 * the background, the WebSettings and an altered user agent before loading.
 */
package com.ixtavik.bjcastsdk.view.webview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

public class WebviewView extends BaseWebviewView {
    public static final String LOG_TAG = "CastActivity";

    public WebviewView(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public WebviewView(Context context) {
        super(context);
    }

    public WebviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
        // The base onCreate leaves mWebView null when the channel context is missing or closed.
        if (mWebView == null) {
            return;
        }
        mWebView.setBackgroundColor(getResources().getColor(R.color.black));
        WebSettings mSettings = mWebView.getSettings();
        // JavaScript, DOM storage and autoplay without a user gesture are turned on, and caching
        // is off, so each load goes to the network.
        mSettings.setJavaScriptEnabled(true);
        mSettings.setDomStorageEnabled(true);
        mSettings.setGeolocationEnabled(true);
        mSettings.setLoadWithOverviewMode(true);
        mSettings.setUseWideViewPort(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mSettings.setAllowContentAccess(true);
        mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mSettings.setMediaPlaybackRequiresUserGesture(false);
        String ua = mSettings.getUserAgentString();
        // A non-null userdata property is appended through string concatenation, which uses its
        // toString.
        Object userData = channel.getProp("userdata");
        if (userData != null) {
            ua = ua + userData;
        }
        // The removal runs after the append, so both spellings are also stripped from the userdata
        // part; for example, "Linux; Android 10" becomes "Linux;  10".
        ua = ua.replace("Android", "");
        ua = ua.replace("android", "");
        mSettings.setUserAgentString(ua);

        String url = channel.getMediaInfo().getUrlPath();
        mWebView.loadUrl(url);
    }
}
