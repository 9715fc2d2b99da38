/*
 * Builds the "login" request, whose data carries the device type under "S", the device id, a
 * timestamp and an MD5 checksum; replies carry no data that is read.
 */
package com.ixtavik.bj60Box.websocket.data;

import com.ixtavik.bjcastsdk.util.DataUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAuthModel  extends BModel{
    public static final String Cmd_Rsp = "login_rsp";

    public LoginAuthModel(int ctype, String deviceid) {
        super(ctype, deviceid);
    }

    @Override
    public String reqCmd() {
        return "login";
    }

    @Override
    protected JSONObject reqData() {
        // The timestamp uses the yyyyMMddHHmmss pattern, and the checksum is the MD5 of deviceid,
        // that timestamp and a fixed literal suffix; if MD5 is unavailable, the checksum is sent
        // as an empty string.
        String timestmap = DataUtil.getTimeFormat("yyyyMMddHHmmss", System.currentTimeMillis());
        String checksum = "";
        try {
            checksum = DataUtil.toMD5(deviceid + timestmap + "magiccode");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("S", ctype);
            json.put("deviceid", deviceid);
            json.put("timestamp", timestmap);
            json.put("checksum", checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    protected void parseData(JSONObject dataJson) throws JSONException {

    }
}
