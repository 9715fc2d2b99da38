/*
 * Runs the cast back end as one lazily created shared instance. It starts the BJCast, AirPlay and
 * DLNA modules, requesting and storing a license key for each when needed. It tracks media
 * channels two ways: by channel id with a flag mask, and by sender IP for lookup and full-screen
 * status. It also generates and pushes the connection PIN. It receives rename and DLNA channel
 * events through EventBus. initManager and the three set…UserCode setters must run before
 * initScreen_count and the prepare methods, which read the stored context and user codes.
 */
package com.ixtavik.bj60Box.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixtavik.bj60Box.airplay.imp.AirplayAudioChannel;
import com.ixtavik.bj60Box.airplay.imp.AirplayMirrorChannel;
import com.ixtavik.bj60Box.airplay.imp.AirplayModuleImp;
import com.ixtavik.bj60Box.airplay.imp.AirplayPicViewChannel;
import com.ixtavik.bj60Box.airplay.imp.AirplayUrlIJKPlayChannel;
import com.ixtavik.bj60Box.airplay.imp.AirplayUrlPlayChannel;
import com.ixtavik.bj60Box.base.MediaChannelCtx;
import com.ixtavik.bj60Box.bjcast.imp.BJCastModuleImp;
import com.ixtavik.bj60Box.bjcast.imp.GLScreenRenderChannel;
import com.ixtavik.bj60Box.dlna.DlnaModuleImp;
import com.ixtavik.bj60Box.event.DlnaVideoChannelEvent;
import com.ixtavik.bj60Box.event.RefreshPinEvent;
import com.ixtavik.bj60Box.event.RenameEvent;
import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.util.DataUtil;
import com.ixtavik.bj60Box.util.SharedPreferenceHelper;
import com.ixtavik.bj60Box.util.UtilTool;
import com.ixtavik.bjcastsdk.BJCastParams;
import com.ixtavik.cbox.module.AirplayModule;
import com.ixtavik.cbox.module.BJCastModule;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;
import com.ixtavik.licenseapply.BJLicenseMoudle;
import com.blankj.utilcode.util.LogUtils;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CastManager {

    private static final String TAG = CastManager.class.getSimpleName();
    /**
     * Seed for the message ids below. It must be declared before them, because static initializers
     * run in textual order; the post-increments give the five constants the values 0, 1, 2, 3 and
     * 4 in the order listed.
     */
    private static int MSG_NO_SEED = 0;
    public static final int MSG_START_MIRROR_DISPLAY = MSG_NO_SEED++;
    public static final int MSG_SURFACE_READY = MSG_NO_SEED++;
    public static final int MSG_SURFACE_DESTROYED = MSG_NO_SEED++;
    public static final int MSG_UI_SURFACE_CREATED = MSG_NO_SEED++;
    public static final int MSG_UI_SURFACE_DESTROYED = MSG_NO_SEED++;

    /**
     * Created on the first getMgr call and reused by every later call.
     */
    private static CastManager instance = null;
    protected Context context;

    /**
     * Each of the three flags allows one license-renewal retry after a -106 init result, and none
     * is ever set back to true here. A module therefore retries at most once per manager lifetime.
     */
    private boolean DLNApass = true;
    private boolean AirPlaypass = true;
    private boolean BJCastpass = true;

    /**
     * Compared by isChannelAvailable against the number of channels without mask bit 0x2.
     * initScreen_count sets it to 0, 1 or 3.
     */
    private int screen_count = 0;

    private String pincode = "";
    private boolean isEnablePin = false;
    private String DLNAUserCode;
    private String AirPlayUserCode;
    private String BJCastUserCode;
    private BJCastModule castModule = null;
    private AirplayModule airplayModule = null;
    private DlnaMediaRenderModule dlnaMediaRenderModule = null;

    /**
     * Maps a sender IP to its channel; filled by putChannel and onDlnaVideoChannelEvent and
     * cleared one entry at a time by close.
     */
    private ConcurrentHashMap<String, MediaChannel> map = new ConcurrentHashMap<>();
    private static int idSeed = 0;
    private boolean isClickable = true;
    /**
     * Full-screen status per sender IP, read by queryFullstatue and cleared in removeFullScreen.
     */
    private ConcurrentHashMap<String, Integer> fullScreen = new ConcurrentHashMap<>();

    /**
     * Registering here lets onRenameEvent and onDlnaVideoChannelEvent receive posted events.
     * Because the constructor is private, getMgr is the only way to create an instance.
     */
    private CastManager() {
        EventBus.getDefault().register(this);
    }

    public BJCastModule getCastModule() {
        return castModule;
    }

    public AirplayModule getAirplayModule() {
        return airplayModule;
    }

    /**
     * Does nothing if prepareDlnaMediaRender never ran, since the field stays null until then.
     */
    public void CloseDlnaMediaRender(){
        if (dlnaMediaRenderModule!=null){
            Log.i(TAG, "CloseDlnaMediaRender");
           dlnaMediaRenderModule.fini();
        }
    }

    private ConcurrentHashMap<Integer, MediaChannelCtx> channelCtxMap = new ConcurrentHashMap<>();

    /**
     * Returns null for an id that was never registered or has been unregistered.
     */
    public MediaChannelCtx getChannelCtxById(int channelId){
        if(channelCtxMap.containsKey(channelId))
            return channelCtxMap.get(channelId);
        else
            return null;
    }

    /**
     * Unwraps the channel from its context, with the same null result as getChannelCtxById for
     * unknown ids.
     */
    public MediaChannel getChannelById(int channelId){
        if(channelCtxMap.containsKey(channelId)){
            MediaChannelCtx temp = channelCtxMap.get(channelId);
            return temp.getChannel();
        }
        else
            return null;
    }

    /**
     * The seed is static and post-incremented, so ids start at 0 and each call returns the next
     * integer (0, 1, 2, ...).
     */
    private int generateChannelID(){
        return idSeed++;
    }

    /**
     * A channel still at id -1 gets a fresh id. Otherwise its own id is kept, and any context
     * already stored under that id is replaced by a new one, so the earlier mask is lost.
     */
    public void registerChannel(MediaChannel channel){

        if(channel.getChannelId() == -1){
            int id = generateChannelID();
            channel.setChannelId(id);
        }
        MediaChannelCtx ctx = new MediaChannelCtx(channel);
        channelCtxMap.put(channel.getChannelId(), ctx);

        Log.d(TAG, "registerChannel id = " + channel.getChannelId());
    }

    /**
     * Flags are OR-ed into the mask and never cleared here, so repeating a flag changes nothing.
     * An unknown id is ignored.
     */
    public void updateChannelFlag(int id, int flag){

        Log.d(TAG, "updateChannelFlag id = " + id + " flag=" + flag);

        synchronized(channelCtxMap){
            if(channelCtxMap.containsKey(id)){
                MediaChannelCtx ctx = channelCtxMap.get(id);
                if(ctx == null)
                    return;
                // Example: a mask of 0x2 with a flag of 0x8 gives 0xA, which satisfies the check
                // below. A mask of 0x2 with a flag of 0x2 stays 0x2 and is kept.
                int newMask = ctx.getChannelMask() | flag;
                ctx.setChannelMask(newMask);

                Log.d(TAG, "updateChannelFlag id = " + id + " newMask=" + newMask);

                // drop the channel once both flag bits 0x2 and 0x8 are set
                if((newMask & 0xa) == 0xa){
                    unregisterChannel(ctx.getChannel());
                }
            }
        }
    }

    /**
     * Removes only the id entry; the IP map is left alone, and an absent id is a no-op.
     */
    public void unregisterChannel(MediaChannel channel){

        Log.d(TAG, "unregisterChannel id = " + channel.getChannelId());

        channelCtxMap.remove(channel.getChannelId());
    }

    public static CastManager getMgr(){

        // The check and the creation are not synchronized, so the first call is expected from a
        // single thread.
        if(instance == null){
            instance = new CastManager();
        }

        return instance;
    }

    /**
     * Must run before initScreen_count, which reads shared preferences through this context.
     */
    public void initManager(Context context){
        this.context = context;
    }

    public boolean isChannelAvailable(){

        // With no channels registered, a new cast is always allowed.
        if(channelCtxMap.isEmpty()){
            return true;
        }

        int channelAva = 0;
        Set<Integer> keys = channelCtxMap.keySet();
        for (int k : keys) {
            MediaChannelCtx ctx = channelCtxMap.get(k);
            // Counts only contexts whose mask lacks bit 0x2. Example: with screen_count 1 and two
            // such channels, 2 > 1, so the result is false.
            if((ctx.getChannelMask() & 2) ==0){
                channelAva++;
            }
        }
        if(channelAva > screen_count)
            return false;
        else
            return true;
    }


    /**
     * Reads the buffer size (default "0") and the cast mode (default 1) from the "device"
     * preferences. A mode other than 0 or 1 leaves enable_discoverable unset.
     */
    protected void prepareBJCastModule(Context context, String strName, String licensekey) {
        Properties prop_bjcast = new Properties();
        prop_bjcast.setProperty("mdnsd_enable", "1");
        prop_bjcast.setProperty("device_name", strName);
        prop_bjcast.setProperty("license_key", licensekey);

        castModule = new BJCastModule();
        castModule.setImp(new BJCastModuleImp());
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String buffer = sharedPreferences.getString("buffer_size", "0");
        prop_bjcast.put("buffer_size", buffer);
        int mode = sharedPreferences.getInt("cast_mode_key",1);
        if (mode == 1){
            prop_bjcast.setProperty("enable_discoverable", "1");
        }else if(mode == 0){
            prop_bjcast.setProperty("enable_discoverable", "0");
        }
        int ret = castModule.initModule(context, prop_bjcast);
        if (0 == ret) {
            DLog.d(TAG, "BJCastModule init success");
        } else {
            DLog.e(TAG, "BJCastModule init failed" + ret);
            // On -106 this calls the int overload with code -106, which forces a new license
            // request and then calls back here. The BJCastpass flag stops this mutual recursion
            // after one round.
            if (ret == -106 && BJCastpass) {
                BJCastpass = false;
                prepareBJCastModule(context, strName, ret);
            }
        }
    }

    /**
     * Requests a license when no key is stored or when code is -106, using the BJCast user code
     * and the MAC address. The key is saved only when initLicense returns 0. Whatever the buffer
     * holds is still passed on to module init, even when the request failed.
     */
    public void prepareBJCastModule(Context context,String name,int code){
        BJLicenseMoudle bjLicenseMoudle = BJLicenseMoudle.getInstance();
        StringBuffer secrectKey = new StringBuffer();
        String key1;
        if (TextUtils.isEmpty(BJCastParams.getInstance().getBJCastKey(context)) || code == -106) {
            int initLicense1 = bjLicenseMoudle.initLicense(BJCastUserCode, DataUtil.getMacAdds(), secrectKey);
            key1 = secrectKey.toString();
            if (initLicense1 == 0){
                BJCastParams.getInstance().setBJCastKey(context, key1);
            }
            DLog.d(TAG, "initLicense errorCode :" + initLicense1);
        }else {
            key1 = BJCastParams.getInstance().getBJCastKey(context);
        }
        prepareBJCastModule(context,name,key1);
    }

    /**
     * Builds the renderer description, using a UUID from UtilTool and the given key, and
     * initialises the DLNA singleton. A -106 result gets the same single retry as BJCast, guarded
     * by DLNApass.
     */
    protected void prepareDlnaMediaRender(Context context, String strName, String licensekey) {
        dlnaMediaRenderModule = DlnaMediaRenderModule.getInstance();
        dlnaMediaRenderModule.setImp(new DlnaModuleImp());
        Properties prop = new Properties();
        prop.put("name", strName);
        prop.put("uuid", UtilTool.getInstance().get32UUID(context));
        prop.put("manufacturer", "Example Networks Co.,Ltd");
        prop.put("manufacturerurl", "https://www.vendor.example/");
        prop.put("modeldescription", "Example Media Renderer Device");
        prop.put("model_name", "Example MediaRenderer Device");
        prop.put("model_url", "https://www.vendor.example/");
        prop.put("secretkey",licensekey);
        int ret = dlnaMediaRenderModule.init(context, prop);

        if (0 == ret) {
            DLog.d(TAG, "dlnaMediaRenderModule init success");
        } else {
            DLog.d(TAG, "dlnaMediaRenderModule init failed" + ret);
            if (ret == -106 && DLNApass) {
                DLNApass = false;
                prepareDlnaMediaRender(context,strName, ret);
            }
        }
    }

    /**
     * Same key logic as the BJCast overload, but with the DLNA user code and the DLNA key slot.
     */
    public void prepareDlnaMediaRender(Context context,String name,int code){
        BJLicenseMoudle bjLicenseMoudle = BJLicenseMoudle.getInstance();
        StringBuffer secrectKey = new StringBuffer();
        String key1;
        if (TextUtils.isEmpty(BJCastParams.getInstance().getDlnaKey(context)) || code == -106) {
            int initLicense1 = bjLicenseMoudle.initLicense(DLNAUserCode, DataUtil.getMacAdds(), secrectKey);
            key1 = secrectKey.toString();
            if (initLicense1 == 0){
                BJCastParams.getInstance().setDlnaKey(context, key1);
            }
            DLog.d(TAG, "initLicense errorCode :" + initLicense1);
        }else {
            key1 = BJCastParams.getInstance().getDlnaKey(context);
        }
        DLog.d(TAG, "prepareBJLicenseMoudle");
        prepareDlnaMediaRender(context,name,key1);
    }

    /**
     * Fixes the frame rate at 30 and picks resolution 0 in landscape or 1000 otherwise. It
     * disables mdnsd and takes the discoverable mode from SharedPreferenceHelper, where a mode
     * outside 0 and 1 leaves the property unset.
     */
    protected void prepareAirplayModule(Context context, String strName, String licensekey) {
        airplayModule = new AirplayModule();
        airplayModule.setImp(new AirplayModuleImp());
        Properties paras = new Properties();
        paras.setProperty("name", strName);
        paras.setProperty("framerate", Integer.toString(30));
        Configuration mConfiguration = context.getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paras.setProperty("resolution", Integer.toString(0));
        } else {
            paras.setProperty("resolution", Integer.toString(1000));
        }
        paras.setProperty("rotation", "0");
        paras.setProperty("mdnsd_enable", "0");
        paras.setProperty("secretkey",licensekey);

        int mode = SharedPreferenceHelper.getInstance().getAPPMode(context);
        if (mode == 1){
            paras.setProperty("enable_discoverable", "1");
        }else if(mode == 0){
            paras.setProperty("enable_discoverable", "0");
        }

        int ret = airplayModule.init(paras);
        if (0 == ret) {
            LogUtils.dTag(TAG,"airplayModule init success");
        } else {
            LogUtils.eTag(TAG,"airplayModule init failed" + ret);
            // Single license-renewal retry for -106, guarded by AirPlaypass and following the same
            // pattern as the other two modules.
            if (ret == -106 && AirPlaypass) {
                AirPlaypass = false;
                prepareAirplayModule(context, strName, ret);
            }
        }
    }

    /**
     * Same key logic as the other overloads, using the AirPlay user code and key slot.
     */
    public void prepareAirplayModule(Context context,String name,int code){
        BJLicenseMoudle bjLicenseMoudle = BJLicenseMoudle.getInstance();
        StringBuffer secrectKey = new StringBuffer();
        String key1;
        if (TextUtils.isEmpty(BJCastParams.getInstance().getAirPlayKey(context)) || code == -106) {
            int initLicense1 = bjLicenseMoudle.initLicense(AirPlayUserCode, DataUtil.getMacAdds(), secrectKey);
            key1 = secrectKey.toString();
            if (initLicense1 == 0){
                BJCastParams.getInstance().setAirPlayKey(context, key1);
            }
            DLog.d(TAG, "initLicense errorCode :" + initLicense1);
        }else {
            key1 = BJCastParams.getInstance().getAirPlayKey(context);
        }
        prepareAirplayModule(context,name,key1);
    }

    /**
     * ASYNC mode delivers the event on a background thread, not the poster's. Only modules already
     * prepared are renamed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRenameEvent(RenameEvent event){
        Log.i("Rename", "onRenameEvent: name:"+event.getName());
        if (airplayModule != null){
            airplayModule.rename(event.getName());
        }
        if (castModule != null){
            castModule.updateProp("device_name",event.getName());
        }
    }

    public void refreshPin() {
        if (isEnablePin()) {
            String temp = "";
            SecureRandom r = new SecureRandom();
            for (int i = 0; i < 4; i++) {
                // nextInt() can be negative, so the remainder lies in -9..9; flipping the sign
                // gives a digit from 0 to 9. Example: -17 % 10 = -7, which becomes 7.
                int rand = r.nextInt() % 10;
                if (rand < 0) {
                    rand *= -1;
                }
                // Digits are appended as text, so leading zeros survive: digits 0, 4, 2, 7 give
                // "0427".
                temp += rand;
            }
            setPincode(temp);
        } else {
            setPincode("");
        }
        // The PIN goes to both modules only when both exist. Otherwise one retry runs after 5000
        // ms, and if a module is still missing then, the PIN is not pushed.
        if (getMgr().getCastModule() != null && getMgr().getAirplayModule() != null) {
            getMgr().getCastModule().setPin(getMgr().getPincode());
            getMgr().getAirplayModule().setPassword(getMgr().getPincode());
        }else {
            // new Handler() binds to the calling thread's Looper, so this branch needs a thread
            // that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CastManager.getMgr().getCastModule() != null && CastManager.getMgr().getAirplayModule() != null) {
                        CastManager.getMgr().getCastModule().setPin(CastManager.getMgr().getPincode());
                        CastManager.getMgr().getAirplayModule().setPassword(CastManager.getMgr().getPincode());
                    }
                }}, 5000);
        }
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public boolean isEnablePin() {
        return isEnablePin;
    }

    public void setEnablePin(boolean enablePin) {
        // Acts only on a real change. Setting the same value refreshes no PIN and posts no event.
        if (this.isEnablePin != enablePin) {
            Log.i("CONF", "setEnablePin: " + enablePin);
            this.isEnablePin = enablePin;
            refreshPin();
            EventBus.getDefault().post(new RefreshPinEvent());
        }
    }


    /*******************************************************************
     *            close a bjcast/airplay channel through its module,
     *            any other channel directly
     *******************************************************************/
    public void kickout(MediaChannel channel) {
        // Requires the matching module to have been prepared, since getCastModule and
        // getAirplayModule return the field as stored, null before preparation.
        if (channel instanceof GLScreenRenderChannel) {
            getCastModule().kickOut(channel);
        } else if (channel instanceof AirplayMirrorChannel) {
            getAirplayModule().kickOut(channel);
        } else if (channel instanceof AirplayAudioChannel) {
            getAirplayModule().kickOut(channel);
        } else if (channel instanceof AirplayPicViewChannel) {
            getAirplayModule().kickOut(channel);
        } else if (channel instanceof AirplayUrlPlayChannel) {
            getAirplayModule().kickOut(channel);
        } else if (channel instanceof AirplayUrlIJKPlayChannel) {
            getAirplayModule().kickOut(channel);
        } else {
            channel.close();
        }
    }

    public MediaChannel queryfromIP(String IP) {
        // Returns null when no channel is stored for the IP.
        return map.get(IP);
    }

    /**
     * use channel get ip
     * @param channel the channel to look up
     * @return the ip the channel is stored under in map,
     * else return null
     */
    public String queryfromMediaChannel(MediaChannel channel) {
        String ip = null;
        // Compares by identity and does not break, so if one channel sits under several IPs, the
        // last one visited wins. ConcurrentHashMap iteration order is unspecified.
        for (String IP : map.keySet()) {
            if (map.get(IP) == channel) {
                ip = IP;
            }
        }
        return ip;
    }

    public void putChannel(MediaChannel mediaChannel,UserInfo userInfo) {
        // A null IP is ignored. Putting a second channel under the same IP replaces the first.
        if (userInfo.ip!=null) {
            map.put(userInfo.ip, mediaChannel);
        }
    }

    public void removeChannel(int Channelid) {
        // Clears the channel's IP entry and then its full-screen entry.
        close(Channelid);
        removeFullScreen(Channelid);
    }

    private void close(int channelID) {
        // Stops after removing the first IP whose channel has this id; an unknown id removes
        // nothing.
        for (String IP : map.keySet()) {
            if (map.get(IP).getChannelId() == channelID) {
                map.remove(IP);
                break;
            }
        }
    }

    public void setScreen_count(int count) {
        this.screen_count = count;
    }

    /**
     * The stored value defaults to "1" when missing. "1" maps to 0, "2" to 1, and any other string
     * to 3.
     */
    public void initScreen_count(){
        SharedPreferences preference = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String number = preference.getString("screen_count", "1");
        if (number.equals("1")){
            setScreen_count(0);
        }else if (number.equals("2")){
            setScreen_count(1);
        }else {
            setScreen_count(3);
        }
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public void putFullScreen(Integer status, MediaChannel channel) {
        queryfromMediaChannel(channel);
    }

    /**
     * When the channel or its IP cannot be found, the lookup yields null, equals(null) is false
     * for every key, and nothing is removed.
     */
    private void removeFullScreen(int channelId) {
        MediaChannel channelById = getChannelById(channelId);
        String and =queryfromMediaChannel(channelById);
        for (Map.Entry<String, Integer> entry : fullScreen.entrySet()) {
            if (entry.getKey().equals(and)){
                fullScreen.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * full screen status stored for an ip
     * @param ip
     * @return the status, 0 if none is stored
     */
    public int queryFullstatue(String ip) {
        int back = 0 ;
        if (!fullScreen.isEmpty()){
            if (fullScreen.get(ip)!=null){
                back = fullScreen.get(ip);
            }
        }
        return back;
    }

    /**
     * MAIN mode runs this on the UI thread. ConcurrentHashMap rejects null keys, so an event
     * carrying no IP throws here, unlike putChannel, which skips it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDlnaVideoChannelEvent(DlnaVideoChannelEvent event) {
        map.put(event.userInfo.ip,event.mediaChannel);
    }

    /**
     * Each user code feeds the matching license request, so it must be set before the prepare call
     * for that module.
     */
    public void setDLNAUserCode(String DLNAUserCode) {
        this.DLNAUserCode = DLNAUserCode;
    }

    public void setAirPlayUserCode(String airPlayUserCode) {
        AirPlayUserCode = airPlayUserCode;
    }

    public void setBJCastUserCode(String BJCastUserCode) {
        this.BJCastUserCode = BJCastUserCode;
    }
}
