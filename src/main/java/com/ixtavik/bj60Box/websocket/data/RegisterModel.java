/*
 * Builds the "reg" request describing this device and its IP addresses, and reads back the
 * assigned device code plus activation fields. Call setIpList before toReq. The status fields come
 * from the reply's top level, and the device code comes from its data object.
 */
package com.ixtavik.bj60Box.websocket.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterModel extends BModel {
    public final static String Cmd_Rsp = "reg_rsp";
    protected String[] ipList;
    protected String deviceCode;

    protected String expiredDate;
    protected int activeState;
    protected int remainDate;

    public RegisterModel(int ctype, String deviceid) {
        super(ctype, deviceid);
    }

    public void setIpList(String[] ipList) {
        this.ipList = ipList;
    }

    @Override
    public String reqCmd() {
        return "reg";
    }

    @Override
    protected JSONObject reqData() {
        JSONObject json = new JSONObject();
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("devicetype", ctype);
            deviceInfo.put("deviceid", deviceid);
            deviceInfo.put("devicecap", 0);

            StringBuffer ipsBuffer = new StringBuffer("");
            // Joins the addresses with commas, e.g. {"a","b"} becomes "a,b", and an empty array
            // gives "". ipList must be non-null here.
            for (int i = 0; i < ipList.length; i++) {
                if (i > 0) ipsBuffer.append(",");
                ipsBuffer.append(ipList[i]);
            }
            deviceInfo.put("ips", ipsBuffer.toString());

            json.put("deviceinfo", deviceInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void parseRspExtra(JSONObject jsonRsp) throws JSONException {
        // The reply key is expiryDate; absent keys give "" or 0.
        expiredDate = jsonRsp.optString("expiryDate");
        activeState = jsonRsp.optInt("activeState");
        remainDate = jsonRsp.optInt("remainDate");
    }

    @Override
    protected void parseData(JSONObject dataJson) throws JSONException {
        deviceCode = dataJson.optString("devicecode");
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    /**
     * Never returns null: it gives "" until a device code is parsed or set.
     */
    public String getDeviceCode() {
        return deviceCode == null ? "" : deviceCode;
    }

    /**
     * Returns the held array itself, so changes to it alter the next request.
     */
    public String[] getIpList() {
        return ipList;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public int getActiveState() {
        return activeState;
    }

    public int getRemainDate() {
        return remainDate;
    }
}
