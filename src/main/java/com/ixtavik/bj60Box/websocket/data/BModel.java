/*
 * Base for JSON messages: toReq wraps a subclass's command and data object into one request
 * string, and parseRsp reads code, cmd and token from a reply, then passes the whole reply to
 * parseRspExtra and its data object to parseData.
 */
package com.ixtavik.bj60Box.websocket.data;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BModel implements Serializable {
    private final static String TAG = BModel.class.getSimpleName();
    protected String cmd;
    protected int ctype;
    protected String deviceid;
    protected int code;
    protected String token;

    protected JSONObject reqJson;

    public BModel(int ctype, String deviceid) {
        this.ctype = ctype;
        this.deviceid = deviceid;
    }

    /**
     * Adds "token" only when it is non-empty; on a JSONException the partly built object is still
     * returned.
     */
    public String toReq() {
        reqJson = new JSONObject();

        try {
            reqJson.put("cmd", reqCmd());
            reqJson.put("data", reqData());
            if (!TextUtils.isEmpty(token)) {
                reqJson.put("token", token);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reqJson.toString();
    }

    /**
     * A missing code or cmd aborts the rest of parsing, leaving token and subclass fields as they
     * were; an absent token becomes "", so the next toReq omits it.
     */
    public void parseRsp(String jsonRsp) {
        try {
            JSONObject json = new JSONObject(jsonRsp);
            code = json.getInt("code");
            cmd = json.getString("cmd");
            token = json.optString("token");

            parseRspExtra(json);

            JSONObject dataJson = json.optJSONObject("data");

            if (dataJson != null)
                parseData(dataJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void parseRspExtra(JSONObject jsonRsp) throws JSONException {

    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public abstract String reqCmd();

    protected abstract JSONObject reqData();

    protected abstract void parseData(JSONObject dataJson) throws JSONException;

}
