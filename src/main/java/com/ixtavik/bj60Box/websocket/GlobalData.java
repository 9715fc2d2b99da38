/*
 * A process-wide singleton holding the cloud session state: the token, the registration period and
 * lazily built request models tied to the device id from DataUtil. Its constants give the server
 * hosts, the default port, the mode values, the preference keys and the fee and payer state codes.
 * The first call to getDefault also sets Server_Default to the primary host, so Server_Default
 * stays empty until then. Device code, expiry, active state and remaining days are all read
 * through the register model.
 */
package com.ixtavik.bj60Box.websocket;

import com.ixtavik.bjcastsdk.util.DataUtil;
import com.ixtavik.bj60Box.websocket.data.BModel;
import com.ixtavik.bj60Box.websocket.data.LoginAuthModel;
import com.ixtavik.bj60Box.websocket.data.NotifyModel;
import com.ixtavik.bj60Box.websocket.data.RegisterModel;
import com.ixtavik.bj60Box.websocket.data.UnRegisterModel;

public class GlobalData {

    static private GlobalData instance;
    /**
     * Stays empty until getDefault first creates the instance.
     */
    public static String Server_Default = "";
    public static final String Server_Default_BIJIE = "cloud-primary.example";
    public static final String Server_Default_COMMON = "cloud-secondary.example";

    public static final int Port_Default = 8080;
    public static final String Default_Device_Name = "BJ_";
    public static final int Cast_Pin_Mode = 0;
    public static final int Discover_Mode = 1;

    public static final String AirPlay_Secret_Key = "airplay_secret_key";
    public static final String BjCast_Secret_Key = "bjcast_secret_key";
    public static final String Dlna_Secret_Key = "dlna_secret_key";

    public static final String Cast_Server_Key = "cast_server_key";
    public static final String Cast_Port_Key = "cast_port_key";
    public static final String Cast_Mode_Key = "cast_mode_key";

    /**
     * The in-fee and in-payer states are 0 and 1, and the expired states are negative: -1 for fee
     * and -2 for payer.
     */
    public static final int In_Fee = 0;
    public static final int In_Payer = 1;
    public static final int Fee_Expired = -1;
    public static final int Payer_Expired = -2;

    private GlobalData() {

    }

    public static GlobalData getDefault() {
        // The first call creates the instance and switches Server_Default to the primary host;
        // later calls return the same instance and leave Server_Default alone.
        if (instance == null) {
            synchronized (GlobalData.class) {
                instance = new GlobalData();
                Server_Default = Server_Default_BIJIE;
            }
        }
        return instance;
    }


    protected String token;

    protected RegisterModel registerModel;
    protected LoginAuthModel loginModel;
    protected NotifyModel notifyModel;
    protected UnRegisterModel unRegisterModel;

    protected int deviceRegPeriod;

    public int getDeviceRegPeriod() {
        return deviceRegPeriod;
    }

    public void setDeviceRegPeriod(int deviceRegPeriod) {
        this.deviceRegPeriod = deviceRegPeriod;
    }

    public LoginAuthModel getLoginModel() {
        if (loginModel == null) {
            // Built on first use from 1 and the device id, then reused, so changes made to it
            // persist for the life of the process; the other model getters follow the same
            // pattern.
            loginModel = new LoginAuthModel(1, DataUtil.getDeviceId());
        }
        return loginModel;
    }


    public RegisterModel getRegisterModel() {
        if (registerModel == null) {
            registerModel = new RegisterModel(1, DataUtil.getDeviceId());
        }
        return registerModel;
    }

    public NotifyModel getNotifyModel() {
        if (notifyModel == null) {
            notifyModel = new NotifyModel(1, DataUtil.getDeviceId());
        }
        return notifyModel;
    }

    public String getToken() {
        return token;
    }

    /**
     * Only the token field of the given response is kept.
     */
    public void setToken(BModel data) {
        this.token = data.getToken();
    }

    public UnRegisterModel getUnRegisterModel() {
        if (unRegisterModel == null) {
            unRegisterModel = new UnRegisterModel(1, DataUtil.getDeviceId());
        }
        return unRegisterModel;
    }

    /**
     * These getters delegate to the register model and create it if it does not exist yet.
     */
    public String getDeviceCode() {
        return getRegisterModel().getDeviceCode();
    }

    public String getExpiredDate() {
        return getRegisterModel().getExpiredDate();
    }

    public int getActiveState() {
        return getRegisterModel().getActiveState();
    }

    public int getRemainDate() {
        return getRegisterModel().getRemainDate();
    }
}
