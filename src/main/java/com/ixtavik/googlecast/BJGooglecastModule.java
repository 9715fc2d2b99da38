/*
 * Wraps a native screen-cast library and an optional SSDPService, both controlled by one lock on
 * the module instance. initModule() completes the config, calls native init, and then, unless
 * enable_ssdp is "0", replaces any running SSDP service with a new one keyed by device_id.
 * enable() restarts SSDP if it was enabled and has since been stopped, then sets the native
 * working flag to 1. disable() stops SSDP and sets the flag to 0. CloseModule() clears the init
 * flag and stops SSDP, so initModule() can run again.
 */
package com.ixtavik.googlecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.Module;
import com.ixtavik.googlecast.ssdp.SSDPService;

import java.util.Properties;

public class BJGooglecastModule extends Module{
	
	static{
   	 // Loads the library when the class is initialized, before any native method can be called. If
   	 // the library is missing, class loading fails with UnsatisfiedLinkError.
   	 System.loadLibrary("bj_googlecast");  
	}

	@Override
	public String getModuleTypeName() {
		return TAG;
	}
	
	@Override
	public int getModuleType() {
		return 10;
	}	
	
	private static final String PARA_NAME_KEY_ANDROID_ID = "android_id";
	public static final String PARA_NAME_DEVICE_NAME = "device_name";
	public static final String PARA_NAME_ENABLE_SSDP = "enable_ssdp";
	public static final String PARA_NAME_SECRETE_KEY = "secretkey";
	public static final String PARA_NAME_TIMEOUT_DEADLINE = "timeout_deadline";
	public static final String PARA_NAME_DEVICE_ID = "device_id";
	public static final String PARA_NAME_LISTENING_PORT = "listen_port";
	public static final String PARA_NAME_ENABLE_MUTI_SESSSION = "enable_muti_session";
	public static final String PARA_NAME_GOOGLECAST_LATESTINFO = "googlecast_info";
	public static final String TAG = "BJGooglecastModule";
	public static final int EVENT_GOOGLECAST_LATESTINFO_EXPIRED = 0;
	private Context context;
	/**
	 * Becomes true only when native init returns 0, so a failed init can be retried.
	 */
	private boolean moduleInitSucceed;
	private SSDPService ssdp;
	/**
	 * Remembers that SSDP was requested at init, so enable() can rebuild the service after
	 * disable() or CloseModule() released it.
	 */
	private boolean isEableSsdp;
	private String uuid;

	public BJGooglecastModule() {
		moduleInitSucceed = false;
		isEableSsdp = false;
	}
	/**
	 * 初始化
	 * @param context 	- 安卓上下文对象
	 * @param config    - 参数列表
	 * @param toastLinstener - 回调函数
	 */
	public int initModule(Context context, Properties config, ToastLinstener toastLinstener) {
		synchronized (this) {
			if(moduleInitSucceed){
				Log.w(TAG, "initModule: has init succeed. do not call initModule repeated");
				return 0;
			}
			this.context = context;
			// android_id is filled in only when the caller did not supply it. If the secure
			// setting returns null, the key stays absent.
			if (config != null && !config.containsKey(PARA_NAME_KEY_ANDROID_ID)) {
				String val = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (val != null)
					config.setProperty(PARA_NAME_KEY_ANDROID_ID, val);
			}
			int ret = init(config, toastLinstener);
			
			// A nonzero result leaves the flag false. The SSDP setup below still runs whatever ret
			// is.
			if (ret == 0) {
				moduleInitSucceed = true;
			}
			
			config.getProperty(PARA_NAME_DEVICE_NAME);
			uuid = config.getProperty(PARA_NAME_DEVICE_ID);
			// A missing key defaults to "1". Only the exact string "0" turns SSDP off, so a value
			// such as "false" still enables it.
			String enableSsdp = config.getProperty(PARA_NAME_ENABLE_SSDP, "1");
			if(!enableSsdp.equals("0")){
				// A retry after a failed init would otherwise leave the earlier service running.
				if(ssdp != null){
					ssdp.fini();
				}
				ssdp = new SSDPService(uuid);
				ssdp.init();
				isEableSsdp = true;
			}
			return ret;
		}
	}
	
	/**
	 * 关闭模块
	 * @return	返回值为函数调用的结果,返回0表示关闭模块成功。
	 */
	public int CloseModule(){
		synchronized (this) {
			moduleInitSucceed = false;
			if(ssdp != null){
				ssdp.fini();
				ssdp = null;
			}
			
			return 0;
		}
	}
	
	/**
	 * 启动屏幕共享
	 */
	public void enable() {
		synchronized (this) {
			// Example: after disable() sets ssdp to null, enable() builds a new service with the
			// uuid saved at init.
			if(isEableSsdp && ssdp == null){
				ssdp = new SSDPService(uuid);
				ssdp.init();
			}
			nativeSetWorking(1);
		}
	}
	/**
	 * 关闭屏幕共享
	 */
	public void disable() {
		synchronized (this) {
			if(ssdp != null){
				ssdp.fini();
				ssdp = null;
			}
			nativeSetWorking(0);
		}
	}
	
	public void rename(String new_rename) {
		synchronized (this) {
			nativeRename(new_rename);
		}
	}

	public int updateProp(String name, String value){
		synchronized (this) {
			return nativeUpdateProp(name, value);
		}
	}

	public void UpdateLatestGoogleCastInfo(String appInfo){
		updateProp(PARA_NAME_GOOGLECAST_LATESTINFO , appInfo);
	}
	public void kickOut(MediaChannel mh){
		synchronized (this) {
			// Without an "ip" property, the call logs and returns before reaching native code.
			if (mh.getProp("ip") == null) {
				Log.i(TAG, "kickout::ip_address is null");
				return;
			}
			nativeKickout((String) mh.getProp("ip"));
		}
	}

	public void kickOut(String ip_address){
		synchronized (this) {
			nativeKickout(ip_address);
		}
	}

	private native int init(Properties config, ToastLinstener toastLinstener );

	private native void nativeSetWorking(int working );

	private native void nativeRename(String new_rename);

	private native int nativeUpdateProp(String name, String value);

	/**
	 * Reads from the private preferences file named by tag. Needs a successful call into
	 * initModule first, because context is only set there.
	 */
	public String getItemFromSharedPreferences(String tag, String key, String defaultValue) {
		SharedPreferences SharedPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
		return SharedPreferences.getString(key, defaultValue);
	}
	
	private native int nativeKickout(String ip_address);
	private native int getScreencastInfo(String appInfo);
};
