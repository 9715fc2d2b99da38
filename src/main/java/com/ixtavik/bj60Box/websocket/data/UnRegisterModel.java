/*
 * Builds the "unreg" request, whose data is only {"deviceinfo":{"deviceid":…}}; replies set
 * nothing beyond the base code, cmd and token.
 */
package com.ixtavik.bj60Box.websocket.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UnRegisterModel extends BModel {
    public final static String Cmd_Rsp = "unreg_rsp";

    public UnRegisterModel(int ctype, String deviceid) {
        super(ctype, deviceid);
    }

    @Override
    public String reqCmd() {
        return "unreg";
    }

    @Override
    protected JSONObject reqData() {
        // Unlike the reg request, no device type, capability or IP list is sent.
        JSONObject json = new JSONObject();
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceid", deviceid);
            json.put("deviceinfo", deviceInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void parseData(JSONObject dataJson) throws JSONException {

    }
}
