/*
 * Holds the state of one mirroring source. setup records the device name and IP, asks the module
 * for a media channel with fixed audio and video track descriptions, and starts the media session
 * on the ports from the setup message. modifyHdcp passes HDCP parameters to the module, and hangup
 * stops the session and releases the channel. The channel field stays null until setup succeeds
 * and is cleared on each release path, so hangup releases it at most once.
 */
package com.ixtavik.mira.proxy;

import com.ixtavik.MiracastNativeUibc;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;
import com.ixtavik.mira.proxy.message.MiraHdcpMsg;
import com.ixtavik.mira.proxy.message.MiraSetupMsg;
import com.ixtavik.mira.proxy.message.MiraUpdateMsg;

public class MiraCtrlSession {

	protected MiraProxyService service;

	protected int sessionId;

	protected MediaChannel channel;

	private String deviceName;

	private String ip;

	private int port;

	public MiraCtrlSession(MiraProxyService service, int sessionId, int port) {
		this.service = service;
		this.sessionId = sessionId;
		channel = null;
		this.port = port;
	}

	public MiraProxyService getService() {
		return service;
	}

	public void setService(MiraProxyService service) {
		this.service = service;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public MediaChannel getChannel() {
		return channel;
	}

	public void setChannel(MediaChannel channel) {
		this.channel = channel;
	}

	/**
	 * Returns 0 on success, -1 if the module gives no channel (for example when no proxy
	 * implementation is set) and -2 if startMediaSession fails.
	 */
	public int setup(MiraSetupMsg setupMsg) {
		int ret = 0;

		deviceName = setupMsg.getDevice_name();
		MiraLogger.logger.info("setup deviceName:" + deviceName);

		ip = setupMsg.getIp();
		MiraLogger.logger.info("setup ip:" + ip);

		MediaChannelInfo mInfo = new MediaChannelInfo(1);

		AudioTrackInfo aInfo = new AudioTrackInfo(16, 48000, 2, 0, 0);
		mInfo.setAudioTrack(aInfo);

		VideoTrackInfo vInfo = new VideoTrackInfo(1920, 1080, 90000, 1);
		mInfo.setVideoTrack(vInfo);

		UserInfo info = new UserInfo(UserInfo.CALL_DEVICE_MIRACAST, deviceName, ip);

		// Uses the session id carried in the setup message, not the sessionId field.
		channel = service.getModule().reqMediaChannel(mInfo, info, setupMsg.getSession());
		if (channel == null) {
			ret = -1;
		} else if (!service.getModule().startMediaSession(channel, setupMsg.getPort(), setupMsg.getCursor_port(), setupMsg.getSession())) {
			MiraLogger.logger.error("startMediaSession failed.");
			// Releases the channel right away on failure and clears the field, so a later hangup
			// does not release it again.
			service.getModule().relMediaChannel(channel);
			channel = null;
			ret = -2;
		} else {
			// Low-delay mode is switched on only once the media session has started.
			service.getModule().setWidiLowDelayMode(true);
		}
		return ret;
	}

	/**
	 * Returns 0 on success and -2 when the module rejects the HDCP values.
	 */
	public int modifyHdcp(MiraHdcpMsg msg) {
		MiraLogger.logger.error("start modifyHdcp.");

		int ret = 0;
		boolean flag = service.getModule().setHdcp(msg.getRiv(), msg.getKs(), msg.getLc(), msg.getSession());
		if (!flag) {
			MiraLogger.logger.error("modifyHdcp failed.");
			// A failed HDCP setup also releases the channel, clears the field and returns -2.
			service.getModule().relMediaChannel(channel);
			channel = null;
			ret = -2;
		}

		return ret;
	}

	public void hangup() {

		// Stopped by the stored sessionId whether or not setup ever obtained a channel.
		service.getModule().stopMediaSession(sessionId);
		if (channel != null) {
			service.getModule().relMediaChannel(channel);
			// The static map may be null, hence the check before removing this channel's socket
			// entry.
			if (null != MiracastNativeUibc.channelIdSocketMap) {
				// Removes the entry keyed by the released channel's id.
				MiracastNativeUibc.channelIdSocketMap.remove(Integer.valueOf(channel.getChannelId()));
			}
			channel = null;
		}

	}

	public void update(MiraUpdateMsg updateMsg) {

	}

}
