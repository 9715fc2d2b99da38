package com.ixtavik.mira.proxy;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec for the control connection: Strings out through MiraCtrlMsgProtocolEncoder, Strings in
 * through MiraCtrlMsgProtocolDecoder; both keep no state, so every session shares one of each.
 */
public class MiraCtrlMsgProtocalCodecFactory implements ProtocolCodecFactory {
	/**
	 * One encoder and one decoder per factory are handed to every session, so any state added to
	 * them would be shared across sessions.
	 */
	private MiraCtrlMsgProtocolEncoder encoder;
	private MiraCtrlMsgProtocolDecoder decoder;

	public MiraCtrlMsgProtocalCodecFactory() {
		encoder = new MiraCtrlMsgProtocolEncoder();
		decoder = new MiraCtrlMsgProtocolDecoder();
	}

	/**
	 * {@inheritDoc}
	 */
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		// The same instance is returned whatever the session.
		return encoder;
	}

	/**
	 * {@inheritDoc}
	 */
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
