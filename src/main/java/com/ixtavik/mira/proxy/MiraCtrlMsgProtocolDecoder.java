/*
 * Turns each received buffer into one String using the platform default charset and emits it as a
 * single message, with no framing across buffers.
 */
package com.ixtavik.mira.proxy;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MiraCtrlMsgProtocolDecoder extends ProtocolDecoderAdapter {

	public MiraCtrlMsgProtocolDecoder() {

	}

	@Override
	public void decode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput out) throws Exception {
		byte[] data = new byte[buffer.limit()];
		buffer.get(data);
		String msg = new String(data);

		out.write(msg);
	}

}
