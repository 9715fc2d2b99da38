/*
 * Holds one shared DlnaMediaRenderModule that owns a DlnaMediaRenderEgine and passes lifecycle
 * calls and playback events to it. A caller gets the instance with getInstance() and calls init()
 * first. init() stores the user data, gives the engine the Android context, registers the engine
 * with DlnaBJReflection as its action-invoke listener, and then returns the result of the engine's
 * own init on the config. After that, enable/disable switch casting on the engine, and the event
 * methods pass a MediaChannel's state to it.
 */
package com.ixtavik.dlna.mediarender;

import android.content.Context;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.Module;

import java.util.Properties;

public class DlnaMediaRenderModule extends Module{
	public final static String TAG = "DlnaMediaRenderModule";
	public static final String PARA_NAME_DEVICE_NAME = "name"; 
	public static final String PARA_NAME_SECRETKEY = "secretkey";  
	public static final String PARA_NAME_DEVICE_UUID = "uuid";  
	public static final String PARA_NAME_MANUFACTURER = "manufacturer";  
	public static final String PARA_NAME_MODELNAME = "model_name";  
	public static final String PARA_NAME_MANUFACTURERURL = "manufacturerurl";  
	public static final String PARA_NAME_MODELURL = "model_url";  
	public static final String PARA_NAME_MODELDESCRIPTION = "modeldescription";  

	
	@Override
	public String getModuleTypeName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public int getModuleType() {
		// Fixed module type id for this module.
		return 0;
	}
	private static DlnaMediaRenderModule instance = null;
	private DlnaMediaRenderEgine mediaRender = null;
	
	/**
	 * The constructor is private, so the engine is only created through getInstance(). The engine
	 * receives this module, which links the two for the singleton's lifetime.
	 */
	private DlnaMediaRenderModule(){
		mediaRender = new DlnaMediaRenderEgine(this);
	}

	/**
	 * Creates the instance lazily. The check repeated inside the lock stops two racing threads
	 * from each building a module and engine.
	 */
	public static DlnaMediaRenderModule getInstance(){
		if(instance == null){
			synchronized (DlnaMediaRenderModule.class) {
				if(instance == null){
					instance = new DlnaMediaRenderModule();
				}
			}
		}
		return instance;
	}
	/**
	 * Same as the three-argument init with no user data object.
	 */
	public int init(Context context,Properties config){
		return init(context,config, null);
	}

	public int init(Context context,  Properties config,Object userDataObj){
		setUserDataObj(userDataObj);
		
		// Context and listener are set on the engine before its init runs on the config.
		mediaRender.setContext(context);
		// The listener is set through a static method, so reflected action calls are routed to
		// this singleton's engine.
		DlnaBJReflection.setActionInvokeListener(mediaRender);

		return mediaRender.init(config);
	}
	
	public void fini(){
		mediaRender.nativeFini();
	}

	public void enable() {
		mediaRender.SetCastEnable(true);
	}

	public void disable() {
		mediaRender.SetCastEnable(false);
	}

	public void setTranstionEvent(MediaChannel mh) {
		mediaRender.setTranstionEvent(mh);
	}
	
	/**
	 * posSec is the playback position in seconds.
	 */
	public void setPositionEvent(MediaChannel mh, int posSec) {
		mediaRender.setPositionEvent(mh,posSec);
	}

	public void updateProp(String name, String value){
		mediaRender.updateProp(name, value);
	}

	public void sendDurationEvent(MediaChannel mh, int totalSec) {
		mediaRender.sendDurationEvent(mh,totalSec);
	}

	public void setPlayStateEvent(MediaChannel mh) {
		mediaRender.setPlayStateEvent(mh);
	}

	public void setPauseStateEvent(MediaChannel mh) {
		mediaRender.setPauseStateEvent(mh);
	}

	public void setStopStateEvent(MediaChannel mh) {
		mediaRender.setStopStateEvent(mh);
	}

	public void setKickOutEvent(MediaChannel mh) {
		mediaRender.setKickOutEvent(mh);
	}
	
}
