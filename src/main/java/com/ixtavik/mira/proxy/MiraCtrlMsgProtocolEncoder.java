/*
 * Encodes each outgoing String message as UTF-8 text followed by a NUL char, in a buffer that
 * starts at 1500 bytes and grows as needed.
 */
package com.ixtavik.mira.proxy;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

class MiraCtrlMsgProtocolEncoder extends ProtocolEncoderAdapter {
	private Charset set;

	MiraCtrlMsgProtocolEncoder() {
		set = Charset.forName("UTF-8");
	}

	/**
	 * {@inheritDoc}
	 */
	public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput protocolEncoderOutput) throws Exception {

		String m = (String) message;

		IoBuffer buf = IoBuffer.allocate(1500).setAutoExpand(true);
		buf.putString(m, set.newEncoder());
		// putChar writes a Java char, so the terminator takes two bytes.
		buf.putChar('\0');
		// flip sets the limit to the written length and moves the position back to zero, so the
		// whole message is sent.
		buf.flip();
		protocolEncoderOutput.write(buf);

	}
}
