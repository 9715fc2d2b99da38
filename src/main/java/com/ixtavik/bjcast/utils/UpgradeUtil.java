/*
 * Queries an update endpoint on a background thread and reports the outcome as a
 * ShowUpdateDialogEvent on the default EventBus. The request carries package, build, SDK, channel
 * and device identity; the URL comes from the configure.properties asset. Status 0 carries the
 * response's data node; statuses 1 and 2 carry none.
 */
package com.ixtavik.bjcast.utils;

import android.content.Context;

import com.ixtavik.bjcast.BuildConfig;
import com.ixtavik.bjcast.event.ShowUpdateDialogEvent;
import com.ixtavik.bjcastsdk.util.JacksonUtils;
import com.ixtavik.upgrade.utils.HttpUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UpgradeUtil {

    public static void checkUpdate(Context context) {
        // The blocking HTTP call runs off the caller's thread; the event is posted from this new
        // thread.
        new Thread(() -> {
            //向后台查询更新
            Map<String, Object> param = new HashMap<>();
            param.put("packageName", "com.ixtavik.bjcast");
            // The reported versionCode is read from the build.
            param.put("versionCode", BuildConfig.VERSION_CODE);
            param.put("sdkVersion", PackageUtil.getInstance().getSdkVersion());
            param.put("channelNumber", BuildConfig.CHANNEL);
            param.put("deviceId", SharedPreferenceHelper.getInstance().get32Uuid());
            Map<String, String> head = new HashMap<>();

            head.put("Accept", "application/json;*/*");
            String url = PropertiesUtil.getAssetsValue(context, "conf.ota.query.url");
            String result = HttpUtils.getInstance().doGet(url, param, head);

            JsonNode jsonNode = JacksonUtils.fromJson(result, JsonNode.class);
            ShowUpdateDialogEvent showUpdateDialogEvent = new ShowUpdateDialogEvent();
            // Starts at 2, which remains for null responses and any code other than 0 or 9.
            showUpdateDialogEvent.setStatus(2);
            showUpdateDialogEvent.setContext(context);
            if (jsonNode != null) {
                // path on a missing code yields a node whose asInt is 0, so a response without
                // code is treated as success.
                if (jsonNode.path("code").asInt() == 0) {
                    showUpdateDialogEvent.setJsonNode(jsonNode.path("data"));
                    showUpdateDialogEvent.setStatus(0);
                } else if (jsonNode.path("code").asInt() == 9) {
                    showUpdateDialogEvent.setStatus(1);
                }
            } else {
                showUpdateDialogEvent.setStatus(2);
            }
            EventBus.getDefault().post(showUpdateDialogEvent);
        }).start();
    }
}
