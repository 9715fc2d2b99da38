/*
 * Acts as the single place that starts, stops and routes work to the cast receiver modules
 * (BJCast, AirPlay, DLNA and Google Cast) and to the SDK auth service. prepare() builds each
 * enabled module from a Properties object. Module defaults are laid down first, then shared
 * properties and then per-module ones from Configurations, which replace defaults with the same
 * key. The manager also keeps three shared lookup tables: channel id to MediaChannelCtx, client ip
 * to channel, and client ip to full-screen value. Module callbacks and UI code use these tables to
 * count live channels, kick clients out and track full-screen state.
 */
package com.ixtavik.bjcastsdk.core;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.airplay.AirplayAudioChannel;
import com.ixtavik.bjcastsdk.airplay.AirplayMirrorChannel;
import com.ixtavik.bjcastsdk.airplay.AirplayModuleImp;
import com.ixtavik.bjcastsdk.airplay.AirplayPicViewChannel;
import com.ixtavik.bjcastsdk.airplay.AirplayUrlPlayChannel;
import com.ixtavik.bjcastsdk.base.CastEventInfo;
import com.ixtavik.bjcastsdk.base.ICastEventListener;
import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.bjcast.BJCastModuleImp;
import com.ixtavik.bjcastsdk.bjcast.GLScreenRenderChannel;
import com.ixtavik.bjcastsdk.configuration.Configurations;
import com.ixtavik.bjcastsdk.dlna.DlnaModuleImp;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.googlecast.GeneralScreenRenderChannel;
import com.ixtavik.bjcastsdk.googlecast.GeneralScreenRenderChannelNoAudio;
import com.ixtavik.bjcastsdk.googlecast.GetGoogleCastInfoAgent;
import com.ixtavik.bjcastsdk.googlecast.GetGoogleCastInfoTask;
import com.ixtavik.bjcastsdk.googlecast.GoogleCastModuleImp;
import com.ixtavik.bjcastsdk.googlecast.GoogleCastWebViewChannel;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.util.SharedPreferenceHelper;
import com.ixtavik.bjcastsdk.util.ViewHelper;
import com.ixtavik.cbox.module.AirplayModule;
import com.ixtavik.cbox.module.BJCastModule;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;
import com.ixtavik.googlecast.BJGooglecastModule;
import com.ixtavik.sdk.authservice.AuthState;
import com.ixtavik.sdk.authservice.BJSDKAuthService;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;

public class CastManager {
	private static final String TAG = CastManager.class.getSimpleName();
	private BJCastModule castModule = null;
	private AirplayModule airplayModule = null;
	private DlnaMediaRenderModule dlnaMediaRenderModule = null;
	private BJGooglecastModule bjGooglecastModule;
	private ViewHelper viewHelper;

	public void setViewHelper(ViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

	/**
	 * Client ip to channel, filled by putChannel; a later channel from the same ip replaces the
	 * earlier one, and entries leave only through removeChannel.
	 */
	private final ConcurrentMap<String, MediaChannel> map = new ConcurrentHashMap<>();
	/**
	 * Client ip to full-screen value; an ip gets an entry only while it also has an entry in map,
	 * because putFullScreen looks the ip up there.
	 */
	private final ConcurrentMap<String, Integer> fullScreen = new ConcurrentHashMap<>();
	private ICastEventListener castEventListener = null;

	/**
	 * Read from the BJCastSdk singleton when the manager is constructed, so the SDK context and
	 * configurations must be in place before getMgr() is first called.
	 */
	protected Application context = BJCastSdk.getInstance().getContext();
	/**
	 * Channel id to context holding the channel and its accumulated flag mask; this is what
	 * isChannelAvailable counts.
	 */
	private final ConcurrentMap<Integer, MediaChannelCtx> channelCtxMap = new ConcurrentHashMap<>();
	private final Configurations configurations = BJCastSdk.getInstance().getConfigurations();

	private volatile BJSDKAuthService bjsdkAuthService;
	/**
	 * Holds this initial state until the auth service callback in prepareBjAuthService replaces
	 * it.
	 */
	private AuthState authState = new AuthState(null, -1,0,0);

	public BJCastModule getCastModule() {
		return castModule;
	}

	public AirplayModule getAirplayModule() {
		return airplayModule;
	}

	public AuthState getAuthState() {
		return authState;
	}

	private CastManager() {}

	/**
	 * The holder class is loaded on first use, so the single instance is created lazily by the
	 * JVM's class initialisation.
	 */
	public static CastManager getMgr() {
		return CastManager.InstanceHolder.INSTANCE;
	}
	
	/**
	 * Next id handed out by registerChannel to channels that still carry -1; starts at 0 and only
	 * grows.
	 */
	private static int idSeed;
	
	private static class InstanceHolder {
		public static CastManager INSTANCE = new CastManager();
	}

	/**
	 * The auth service is set up before any module. Each prepare step returns early when its
	 * module already exists, so calling prepare() twice does not rebuild modules until destroy()
	 * has cleared them.
	 */
	public void prepare() {
		prepareBjAuthService();
		if (configurations.isBjCast())
			prepareBjCastModule();
		if (configurations.isAirplay())
			prepareAirplayModule();
		if (configurations.isDlna())
			prepareDlnaMediaRender();
		if (configurations.isGoogleCast())
			prepareGoogleCastModule();
	}

	/**
	 * Created at most once; destroy() does not clear it, so it outlives module restarts.
	 */
	private void prepareBjAuthService() {
		if (bjsdkAuthService == null) {
			Log.i(TAG, "prepareBjAuthService");
			Log.i(TAG, "authType", configurations.getAuthType());
			Log.i(TAG, "device_id", configurations.getUuid());
			bjsdkAuthService = new BJSDKAuthService();
			Properties properties = new Properties();
			properties.setProperty("auth_type", configurations.getAuthType());
			properties.setProperty("device_id", configurations.getUuid());
			// Each auth state change is stored for getAuthState() and forwarded to the configured
			// listener as AUTH_STATE.
			int ret = bjsdkAuthService.init(context, properties, authState -> {
				this.authState = authState;
				configurations.getListener().invoke(EventCode.AUTH_STATE, authState);
			});
			Log.i(TAG, "BJSDKAuthService init code", ret);
		}
	}

	private void prepareBjCastModule() {
		if (castModule != null)
			return;
		Log.i(TAG, "prepareBjCastModule start");
		Properties properties = new Properties();
		properties.setProperty("support_mac_mbnaul", "0");
		properties.setProperty("device_name", configurations.getDeviceName());
		properties.put("buffer_size", "0");
		// Orientation is taken once at init: "0" for landscape, "1" for any other orientation.
		properties.setProperty("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "0" : "1");
		if (configurations.isDiscover()) {
			properties.setProperty("enable_discoverable", "1");
		} else {
			properties.setProperty("enable_discoverable", "0");
		}

		// Put after the defaults so shared and then BJCast-specific properties override them, e.g.
		// a BJCast "device_name" beats both the default and a shared one.
		if (configurations.getPublicProperties() != null)
			properties.putAll(configurations.getPublicProperties());
		if (configurations.getBjCastProperties() != null)
			properties.putAll(configurations.getBjCastProperties());
		castModule = new BJCastModule();
		castModule.setImp(new BJCastModuleImp());
		int ret = castModule.initModule(context, properties);
		Log.i(TAG, "BJCastModule init code", ret);
		// An init failure is only reported to the listener as a string code; the module stays
		// assigned and the license step below still runs.
		if (ret != 0) {
			configurations.getListener().invoke(EventCode.BJ_CAST_INIT_ERROR, String.valueOf(ret));
		}
		// The license key is read from the merged properties, so it can come from either the
		// shared or the BJCast property set.
		updateLicenseKey(properties.getProperty(BJCastModule.PARA_NAME_LICENSE_KEY));
	}

	private void closeBjCastModule() {
		Log.i(TAG, "closeBjCastModule");
		if (castModule != null)
			castModule.fini();
	}

	private void prepareAirplayModule() {
		if (airplayModule != null)
			return;
		Log.i(TAG, "prepareAirplayModule start");
		Properties properties = new Properties();
		properties.setProperty("disable_mbnaul", "1");// 1 for disable
		properties.setProperty("name", configurations.getDeviceName());
		properties.setProperty("framerate", Integer.toString(30));
		properties.setProperty("resolution", Integer.toString(0));
		properties.setProperty("rotation", "0");
		properties.setProperty("enable_spsppsnaul", "0");

		// One more session than screens, e.g. a screen count of 4 gives "5".
		properties.setProperty("max_session_nums", String.valueOf(configurations.getScreenCount() + 1));

		if (configurations.getPublicProperties() != null)
			properties.putAll(configurations.getPublicProperties());

		if (configurations.getAirplayProperties() != null)
			properties.putAll(configurations.getAirplayProperties());


		if (configurations.isDiscover()) {
			properties.setProperty("enable_discoverable", "1");
		} else {
			properties.setProperty("enable_discoverable", "0");
		}

		// These keys, and enable_discoverable above, are set after the caller's properties are
		// merged, so configuration cannot override them.
		properties.setProperty("force_republish", "1");
		properties.setProperty("disable_mbnaul", "1");
		properties.setProperty("sdk_video_jitterbuf", "1");

		airplayModule = new AirplayModule();
		airplayModule.setImp(new AirplayModuleImp());
		int ret = airplayModule.init(BJCastSdk.getInstance().getContext(), properties);
		Log.i(TAG, "AirplayModule init code", ret);
		if (ret != 0) {
			configurations.getListener().invoke(EventCode.AIRPLAY_INIT_ERROR, String.valueOf(ret));
		}
	}

	private void closeAirplayModule() {
		Log.i(TAG, "closeAirplayModule");
		if (airplayModule != null)
			airplayModule.fini();
	}

	/**
	 * DlnaMediaRenderModule is obtained as a singleton; the field check only tracks whether this
	 * manager has initialised it.
	 */
	private void prepareDlnaMediaRender() {
		if (dlnaMediaRenderModule != null)
			return;

		Log.i(TAG, "prepareDlnaMediaRender start");
		Properties properties = new Properties();
		properties.put("name", configurations.getDeviceName());
		properties.put("uuid", configurations.getUuid());
		properties.put("manufacturer", "Acme Corp.");
		properties.put("manufacturerurl", "https://www.vendor.example/");
		properties.put("modeldescription", "Acme Media Renderer Device");
		properties.put("secretkey", "");
		properties.put("model_name", "Acme MediaRenderer Device");
		properties.put("model_url", "https://www.vendor.example/");

		// Shared and then DLNA-specific properties override the fixed descriptive entries above.
		if (configurations.getPublicProperties() != null)
			properties.putAll(configurations.getPublicProperties());
		if (configurations.getDlnaProperties() != null)
			properties.putAll(configurations.getDlnaProperties());

		dlnaMediaRenderModule = DlnaMediaRenderModule.getInstance();
		dlnaMediaRenderModule.setImp(new DlnaModuleImp());
		int ret = dlnaMediaRenderModule.init(context, properties);
		Log.i(TAG, "DlnaMediaRender init code", ret);
		if (ret != 0) {
			configurations.getListener().invoke(EventCode.DLNA_INIT_ERROR, String.valueOf(ret));
		}
	}

	private void closeDlnaMediaRender() {
		Log.i(TAG, "CloseDlnaMediaRender");
		if (dlnaMediaRenderModule != null)
			dlnaMediaRenderModule.fini();
	}

	private void prepareGoogleCastModule() {
		if (bjGooglecastModule != null)
			return;
		Log.i(TAG, "prepareGoogleCastModule start");
		Properties properties = new Properties();
		//set  name
		properties.setProperty("device_name", configurations.getDeviceName());

		//set device id
		properties.setProperty("device_id", configurations.getUuid());

		properties.setProperty("enable_ssdp", "0");
		properties.setProperty("loglevel", "3");

		// In mirror mode both mDNS publishing and Chrome mirroring are switched off.
		if (configurations.isGoogleCastMirror()) { //mirror
			Log.i(TAG, "prepareGoogleCastModule mirror");
			properties.setProperty("enable_mdns_broadcast", "0");//not publish mdns service
			properties.setProperty("enable_chrome_mirror", "0");
		}
		// Multi-session is enabled only when more than one screen is configured.
		if (configurations.getScreenCount() > 1) {
			properties.setProperty("enable_muti_session", "1");
		} else {
			properties.setProperty("enable_muti_session", "0");
		}

		// The last stored Google Cast info, when present, is passed to the module at init.
		// refreshGoogleCastInfo then starts a task to fetch fresh info unless the agent reports the
		// stored info as valid (0).
		String googlecast_info = SharedPreferenceHelper.getInstance().getGoogleCastLatestInfo();
		if (googlecast_info != null)
			properties.setProperty("googlecast_info", googlecast_info);
		if (configurations.getPublicProperties() != null)
			properties.putAll(configurations.getPublicProperties());
		if (configurations.getGoogleCastProperties() != null)
			properties.putAll(configurations.getGoogleCastProperties());
		bjGooglecastModule = new BJGooglecastModule();
		bjGooglecastModule.setImp(new GoogleCastModuleImp());
		int ret = bjGooglecastModule.initModule(context, properties, s -> {

		});
		Log.i(TAG, "chromecastModule init code", ret);
		if (ret != 0) {
			configurations.getListener().invoke(EventCode.GOOGLE_CAST_INIT_ERROR, String.valueOf(ret));
		}
		refreshGoogleCastInfo();
	}

	private void closeGoogleCastModule() {
		Log.i(TAG, "closeGoogleCastModule");
		if (bjGooglecastModule != null) {
			bjGooglecastModule.CloseModule();
		}
	}

	/**
	 * The auth service is created only by prepare(), so prepare() must run before this is called.
	 */
	public void authenticate(String certificate) {
		// An empty or null certificate is reported to the listener and not passed to the auth
		// service.
		if (TextUtils.isEmpty(certificate)) {
			Log.i(TAG, "certificate can not empty:", certificate);
			configurations.getListener().invoke(EventCode.CERTIFICATE_CANNOT_EMPTY, certificate);
			return;
		}
		bjsdkAuthService.updateAuthToken(certificate);
	}

	/**
	 * Modules are finalised and their fields cleared, so a later prepare() re-creates them.
	 */
	public void destroy() {
		Log.i(TAG, "destroy");
		closeBjCastModule();
		castModule = null;
		closeAirplayModule();
		airplayModule = null;
		closeDlnaMediaRender();
		dlnaMediaRenderModule = null;
		closeGoogleCastModule();
		bjGooglecastModule = null;
	}
	

	/**
	 * Returns null when no channel with this id is registered.
	 */
	public MediaChannelCtx getChannelCtxById(int id) {
		if (channelCtxMap.containsKey(id)) {
			return channelCtxMap.get(id);
		} else
			return null;
	}

	/**
	 * Returns null both when the id is unknown and when its context holds no entry.
	 */
	public MediaChannel getChannelById(int id) {
		if (channelCtxMap.containsKey(id)) {
			MediaChannelCtx mediaChannelCtx = channelCtxMap.get(id);
			if (mediaChannelCtx != null) {
				return mediaChannelCtx.getChannel();
			} else {
				return null;
			}
		} else {
			return null;
		}

	}
	
	//注册Channel信息
	public void registerChannel(MediaChannel ch) {
		// Only channels still carrying the -1 marker get a fresh id; a channel that already has an
		// id keeps it.
		if (ch.getChannelId() == -1) {
			ch.setChannelId(idSeed++);
		}
		
		// A new context replaces any entry already stored under the same id.
		MediaChannelCtx ctx = new MediaChannelCtx(ch);
		channelCtxMap.put(ch.getChannelId(), ctx);
		Log.i(TAG, "registerChannel id = " + ch.getChannelId());
	}
	
	
	//由channel持续更新，注意flag那部分没有清0
	public void updateChannelFlag(int id, int flag) {
		Log.d(TAG, "updateChannelFlag id = " + id + " flag=" + flag);
		// Locking the map makes the read-OR-write of the mask atomic against other
		// updateChannelFlag calls; plain map accesses elsewhere do not take this lock.
		synchronized (channelCtxMap) {
			if (channelCtxMap.containsKey(id)) {
				MediaChannelCtx ctx = channelCtxMap.get(id);
				if (ctx != null) {
					int newFlag = ctx.getChannelMask() | flag;
					ctx.setChannelMask(newFlag);
					Log.d(TAG, "updateChannelFlag id = " + id + " newMask=" + newFlag);
					// Removal happens only once both bits 0x2 and 0x8 are set, e.g. a mask of 0x2
					// followed by a flag of 0x8 gives 0xA and unregisters the channel, while 0x2
					// alone does not.
					if ((newFlag & 0xa) == 10) {
						unregisterChannel(ctx.getChannel());
					}
				}
			}
		}
	}
	
	//删除Channel信息
	public void unregisterChannel(MediaChannel ch) {
		Log.d(TAG, "unregisterChannel id = " + ch.getChannelId());
		channelCtxMap.remove(ch.getChannelId());
	}
	
    //判断当前Channel是否可用，数量达到上限时踢掉第一个连接
	public boolean isChannelAvailable() {
		if(channelCtxMap.isEmpty())
			return true;

		MediaChannelCtx ctx = null;
		int count = 0;
        for (Integer id : channelCtxMap.keySet()) {
        	ctx = channelCtxMap.get(id);
        	if (ctx != null) {
        		// Only contexts without bit 0x2 count as live. With a screen count of 2 and three
        		// live channels, count goes 1, then 2, which triggers a kick and drops it to 1.
        		// The third channel then takes it to 2, causing a second kick and a count of 1, so
        		// the method returns true.
        		int flag = (ctx.getChannelMask() & 2);
        		if (flag == 0) {
            		count++;
            		if (count >= configurations.getScreenCount()) {
						Log.d(TAG, "isChannelAvailable: " + viewHelper);
						// viewHelper must have been set through setViewHelper before this limit
						// can be reached.
						viewHelper.kickoutChannelFirst();
            			count--;
					}
            	} 
        	}
        }

        return count < configurations.getScreenCount();
	}

	public void reqIframe(MediaChannel channel) {
		// Key frames are requested only for BJCast render channels; other channel types are
		// ignored.
		if (channel instanceof GLScreenRenderChannel)
			getCastModule().reqIFrame(channel);
	}

	public void updateGoogleCastInfo(String googlecast_info) {
		// Locks on the manager so concurrent info updates reach the Google Cast module one at a
		// time; nothing happens before that module is prepared.
		synchronized (this) {
			if (bjGooglecastModule != null) {
				Log.i(TAG, "UpdateGoogleCastInfo: info:" + googlecast_info);
				bjGooglecastModule.UpdateLatestGoogleCastInfo(googlecast_info);
			}
		}
	}

	public void refreshGoogleCastInfo() {
		GetGoogleCastInfoAgent ggci_agent = new GetGoogleCastInfoAgent(10, 0L);
		// A result of 0 from verifying the stored info means no fetch task is started.
		if (ggci_agent.verifyGoogleCastLatestInfo(SharedPreferenceHelper.getInstance().getGoogleCastLatestInfo()) == 0) {
			return;
		}
		GetGoogleCastInfoTask ggci_task = new GetGoogleCastInfoTask(ggci_agent);
		ggci_task.start();
	}

	public void refreshPinCode() {
		// Requesting a PIN turns PIN mode on if it was off.
		if (!configurations.isEnablePinCode())
			configurations.setEnablePinCode(true);
		StringBuilder sb = new StringBuilder();
		SecureRandom r = new SecureRandom();
		for (int i = 0; i < 4; i++) {
			// nextInt() % 10 lies in -9..9 and negatives are flipped, so each of the four
			// characters is a digit 0-9.
			int num = r.nextInt() % 10;
			if (num < 0)
				num *= -1;
			sb.append(num);
		}
		// The listener sees the new PIN before the modules do.
		configurations.getListener().invoke(EventCode.REFRESH_PIN, sb.toString());
		// Runs on the Looper of the calling thread, so this must be called from a thread that has
		// one; after 3000 ms the same PIN goes to whichever of BJCast and AirPlay exist then.
		new Handler().postDelayed(() -> {
            if (castModule != null)
                castModule.setPin(sb.toString());
            if (airplayModule != null)
                airplayModule.setPassword(sb.toString());
        },3000);
	}

	/**
	 * Work is moved to a new thread; the channel's runtime type picks the module that owns it.
	 */
	public void kickOut(MediaChannel channel) {
		new Thread(() -> {
            if (channel instanceof GLScreenRenderChannel)
                castModule.kickOut(channel);
            else if (channel instanceof AirplayMirrorChannel || channel instanceof AirplayAudioChannel || channel instanceof AirplayPicViewChannel || channel instanceof AirplayUrlPlayChannel)
                airplayModule.kickOut(channel);
            else if (channel instanceof GeneralScreenRenderChannel || channel instanceof GeneralScreenRenderChannelNoAudio || channel instanceof GoogleCastWebViewChannel) {
                bjGooglecastModule.kickOut(channel);
            } else {
                // Channels of other types are closed directly and announced with a
                // CloseChannelEvent carrying their id.
                channel.close();
                EventBus.getDefault().post(new CloseChannelEvent(channel.getChannelId()));
            }
        }).start();
	}

	public MediaChannel queryChannelByIp(String ip) {
		return map.get(ip);
	}

	/**
	 * Linear scan by identity, not equals; returns the first matching ip or null. Passing null
	 * finds nothing because the map holds no null values.
	 */
	public String queryIpByMediaChannel(MediaChannel channel) {
		for (String key :
				map.keySet()) {
			if (map.get(key) == channel) {
				return key;
			}
		}
		return null;
	}

	public void putChannel(MediaChannel channel, UserInfo clientInfo) {
		// Channels without a known client ip are not recorded, so they never get full-screen state
		// either.
		if (clientInfo == null || clientInfo.ip == null)
			return;
		map.put(clientInfo.ip, channel);
	}

	public void removeChannel(int id) {
		// Order matters: removeFullScreen finds the channel's ip through the ip-to-channel entry,
		// which close(id) then removes.
		removeFullScreen(id);
		close(id);
	}

	/**
	 * Removes only the first ip found whose channel has this id.
	 */
	private void close(int id) {
		for (String key :
				map.keySet()) {
			MediaChannel mediaChannel = map.get(key);
			if (mediaChannel != null)
			if (mediaChannel.getChannelId() == id) {
				map.remove(key);
				break;
			}
		}
	}

	public void putFullScreen(Integer value, MediaChannel channel) {
		// The channel must already be in map through putChannel, otherwise the value is dropped.
		String ip = queryIpByMediaChannel(channel);
		if (ip == null)
			return;
		fullScreen.put(ip,value);
	}

	private void removeFullScreen(int id) {
		// When the id is unknown the channel is null, the ip comes back null and no key matches,
		// so nothing is removed.
		String ip = queryIpByMediaChannel(getChannelById(id));
		for (Map.Entry<String, Integer> entry : fullScreen.entrySet()) {
			if (entry.getKey().equals(ip)) {
				fullScreen.remove(entry.getKey());
				break;
			}
		}
	}

	/**
	 * Returns 0 for an empty table, an unknown ip or a missing value; otherwise the stored value.
	 */
	public int queryFullStatue(String ip) {
		if (!fullScreen.isEmpty()) {
			if (fullScreen.containsKey(ip)) {
				Integer integer = fullScreen.get(ip);
				if (integer != null) {
					return integer;
				}
				return 0;
			} else {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * An empty key (none stored) is not handed on; ignored until the BJCast module has been
	 * prepared.
	 */
	public void updateLicenseKey(String key) {
		if (castModule != null && !TextUtils.isEmpty(key))
			Log.i(TAG, "BJCastModule updateLicenseKey code", castModule.updateLicenseKey(key));
	}

	/**
	 * Each prepared module is updated in place except DLNA, which is finalised and rebuilt.
	 */
	public void rename(String name) {
		if (castModule != null)
			castModule.updateProp("device_name", name);
		if (airplayModule != null)
			airplayModule.rename(name);
		if (dlnaMediaRenderModule != null) {
			dlnaMediaRenderModule.fini();
			dlnaMediaRenderModule = null;
			// The rebuild reads the name from configurations, not from the argument, so DLNA
			// advertises the argument only if configurations already holds it.
			prepareDlnaMediaRender();
		}
		if (bjGooglecastModule != null)
			bjGooglecastModule.rename(name);
	}

	// 设置订阅者
	public void setCastEventListener(ICastEventListener listener){
		// A single subscriber; a new one replaces the previous.
		castEventListener = listener;
	}

	// 分发事件
	public void OnCastEvent(CastEventInfo eventinfo){
		// Events are dropped when no subscriber is set.
		if(castEventListener != null){
			castEventListener.OnCastEvent(eventinfo);
		}
	}


}
