/*
 * Models the notify_reg message; its request has an empty cmd and empty data.
 */
package com.ixtavik.bj60Box.websocket.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyModel extends BModel {
    public final static String Cmd_Rsp = "notify_reg";

    public NotifyModel(int ctype, String deviceid) {
        super(ctype, deviceid);
    }

    @Override
    public String reqCmd() {
        return "";
    }

    @Override
    protected JSONObject reqData() {
        return new JSONObject();
    }

    @Override
    protected void parseData(JSONObject dataJson) throws JSONException {

    }

    @Override
    public void parseRsp(String jsonRsp) {
        try {
            JSONObject json = new JSONObject(jsonRsp);
            cmd = json.getString("cmd");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
