/*
 * Java side of a native media module, loaded from the mira_media library, that starts and stops
 * media sessions itself. It forwards call control (key-frame requests, hangup, pause, play,
 * channel requests) to a MiraProxyBaseImp given through setProxyImp. Until that object is set, the
 * forwarding methods do nothing and reqMediaChannel returns null. Key-frame requests are
 * time-stamped so that advReqKeyFrame can throttle them.
 */
package com.ixtavik.cbox.module;

import com.ixtavik.mira.proxy.MiraProxyBaseImp;

import java.util.Properties;

public class MiraProxyModule extends Module {
	// NAME of values of property.
	// Indicate media buffer ms.
	public static final String PARA_NAME_BUFFER_MS = "buffer_size";
	public static final int VALUR_NAME_BUFFER_NO_BUFFER = 0;
	public static final int VALUR_NAME_BUFFER_MS_500MS = 1;
	public static final int VALUR_NAME_BUFFER_MS_1S = 2;
	// Select a error video frame progress mode.
	public static final String PARA_NAME_ERRFRAME_PROCESS_MODE = "frame_error_mode";

	// NAME of values of property.
	public static final String PARA_NAME_LICENSE = "license";
	public static final String PARA_NAME_FORCEDROP_FIRSTFRAME_WHEN_LOSTPAC = "FORCEDROP_FIRSTFRAME_WHEN_LOSTPAC";
	// Value is milli second.
	public static final String PARA_NAME_MIN_KEYFRAME_REQ_INTERVAL_MS = "MIN_KEYFRAME_REQ_INTERVAL_MS";

	public static final String PARA_WIDI_FORMAT = "widi_format";

	private MiraProxyBaseImp proxyImp;

	/**
	 * Wall-clock time in ms of the last forwarded key-frame request; starting at 0 lets the first
	 * advReqKeyFrame call through.
	 */
	private long lastReqTime = 0;

	static {
		// Runs once when the class is initialized, so the library is loaded before any native
		// method below can be called.
		System.loadLibrary("mira_media");
	}

	// init the module.
	public boolean init() {
		Properties p = new Properties();
		// Delegates to the native init with an empty Properties, so no options are passed.
		return init(p);
	}

	public native boolean init(Properties properties);

	// uninit the module.
	public native void fini();

	// start media, use a source RTP socket port.
	public native boolean startMediaSession(MediaChannel mChannel, int rtpPort, int ctrlPort, int sessionID);

	// stop media.
	public native void stopMediaSession(int sessionID);

	public void reqKeyFrame(int sessionID) {
		if (proxyImp != null) {
			proxyImp.reqKeyFrame(sessionID);
			// Stamped only when a request is actually forwarded, so while no implementation is set
			// advReqKeyFrame keeps passing its check but sends nothing.
			lastReqTime = System.currentTimeMillis();
		}
	}

	public void advReqKeyFrame(int sessionId) {
		// Throttle example: with the last request at 10000 ms, a call at 12000 gives 2000 and is
		// dropped, while a call at 13000 gives 3000 and is sent.
		if ((System.currentTimeMillis() - lastReqTime) >= 3000)
			reqKeyFrame(sessionId);
	}

	public void hangup(int sessionID) {
		if (proxyImp != null) {
			proxyImp.hangup(sessionID);
		}
	}

	public void pause(int sessionID) {
		if (proxyImp != null) {
			proxyImp.pause(sessionID);
		}
	}

	public void play(int sessionID) {
		if (proxyImp != null) {
			proxyImp.play(sessionID);
		}
	}

	public void noMediaNotify(int sessionID) {
		if (proxyImp != null) {
			proxyImp.noMediaNotify(sessionID);
		}
	}

	public MediaChannel reqMediaChannel(MediaChannelInfo mCI, UserInfo uI, int sessionID) {
		if (proxyImp != null) {
			return proxyImp.reqMediaChannel(mCI, uI, sessionID);
		}
		return null;
	}

	@Override
	public int getModuleType() {
		return 1;
	}

	@Override
	public String getModuleTypeName() {
		return "MiraProxyModule";
	}

	public void setProxyImp(MiraProxyBaseImp proxyImp) {
		this.proxyImp = proxyImp;
		// Also hands the same object to the base class, keeping both references in step.
		setImp(proxyImp);
	}

	public native boolean setHdcp(String riv, String ks, String lc, int sessionID);
	public native void setWidiLowDelayMode(boolean enabled);
}
