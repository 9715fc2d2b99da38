package com.ixtavik.mira.proxy;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;

/**
 * Module implementation for the Miracast proxy: besides the channel hooks of ModuleImpItf it
 * answers the per-session requests that MiraProxyModule forwards.
 */
public abstract class MiraProxyBaseImp extends ModuleImpItf {

	/**
	 * Every request names its session by id, so the implementation must map the id to its own
	 * session.
	 */
	public abstract void reqKeyFrame(int sessionId);

	public abstract void hangup(int sessionId);

	public abstract void pause(int sessionId);

	public abstract void play(int sessionId);

	public abstract void noMediaNotify(int sessionId);

	/**
	 * Returns the channel to use for this info and user within that session.
	 */
	public abstract MediaChannel reqMediaChannel(MediaChannelInfo mediaChannelInfo, UserInfo userInfo, int sessionId);

}
