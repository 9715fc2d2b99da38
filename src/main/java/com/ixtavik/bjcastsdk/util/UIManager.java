/*
 * Singleton holder for UI state shared between casting code and its views: a counter for
 * multi-view titles, a toast flag, and one SurfaceTexture per channel id. Textures are registered
 * once per channel, fetched by renderers and released when removed.
 */
package com.ixtavik.bjcastsdk.util;

import android.graphics.SurfaceTexture;

import com.ixtavik.cbox.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * UI管理类，用于UI界面同步以及其他参数传递
 */
public class UIManager {

	/**
	 * A count, not a flag: setViewTitleShow adds one, setViewTitleNotShow subtracts one, and
	 * resetViewTitleShow sets it back to 0; nothing keeps it from going below 0.
	 */
	private int viewTitleShow = 0;//多视角标题
	private boolean tipsShow;//toast提示
	private Timer showTimer = null;
	private TimerTask timerTask = null;
	private  ConcurrentMap<Integer,SurfaceTexture> surfaceTextureMap;


	private UIManager() {
		surfaceTextureMap = new ConcurrentHashMap<>();
		if (showTimer == null) {
			showTimer = new Timer();
		}
	}

	private static class SingletonHolder {
		private static final UIManager INSTANCE = new UIManager();
	}

	public static UIManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public boolean isTipsShow() {
		return tipsShow;
	}

	public void setTipsShow(boolean tipsShow) {
		this.tipsShow = tipsShow;
	}

	public int getViewTitleShow() {
		return this.viewTitleShow;
	}

	public void resetViewTitleShow() {
		this.viewTitleShow = 0;
	}

	public void setViewTitleShow() {
		this.viewTitleShow++;
	}

	public void setViewTitleNotShow() {
		this.viewTitleShow--;
	}


	public void setSurfaceTexture(int channelID,SurfaceTexture surfaceTexture){
		// The first texture registered for a channel is kept; later ones for the same id are
		// ignored until removeSurfaceTexture clears the entry.
		if(surfaceTextureMap.get(channelID) != null){
			return;
		}
		Log.i("uimanager"," setSurfaceTexture  channelID:"+channelID);

		surfaceTextureMap.put(channelID,surfaceTexture);
	}

	public SurfaceTexture getSurfaceTexture(int channelID){
		return surfaceTextureMap.get(channelID);
	}

	public void removeSurfaceTexture(int channelID){
		Log.i("uimanager"," removeSurfaceTexture  channelID:"+channelID);

		SurfaceTexture surfaceTexture = surfaceTextureMap.get(channelID);
		// The entry is removed before release, so getSurfaceTexture stops returning it; an unknown
		// id only logs.
		surfaceTextureMap.remove(channelID);
		if(surfaceTexture != null){
			surfaceTexture.release();
		}
	}

}
