/*
 * Runs a UDP control endpoint that takes JSON control messages, picks a typed message class from
 * each message's "msg" field, and keeps one MiraCtrlSession per session id in a concurrent map.
 * initCtrl binds a MINA datagram acceptor with a codec filter and a CtrlIoHandlerAdapter built
 * around this service. onCtrlMsg deserializes a JSON string and passes it to the matching overload
 * of processMsg. Replies and outgoing messages are written to ctrlSession, which must be set with
 * setCtrlSession before setup replies are sent. Query replies read the display name, video
 * formats, frequency and pin code, which setters may change at any time.
 */
package com.ixtavik.mira.proxy;

import com.ixtavik.MiracastNativeUibc;
import com.ixtavik.cbox.module.MiraProxyModule;
import com.ixtavik.mira.proxy.message.JsonEncoderHelper;
import com.ixtavik.mira.proxy.message.MiraHangupMsg;
import com.ixtavik.mira.proxy.message.MiraHdcpMsg;
import com.ixtavik.mira.proxy.message.MiraHeartbeatMsg;
import com.ixtavik.mira.proxy.message.MiraQueryMsg;
import com.ixtavik.mira.proxy.message.MiraQueryRspMsg;
import com.ixtavik.mira.proxy.message.MiraSetupMsg;
import com.ixtavik.mira.proxy.message.MiraSetupRspMsg;
import com.ixtavik.mira.proxy.message.MiraUibcpMsg;
import com.ixtavik.mira.proxy.message.MiraUpdateMsg;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.slf4j.Logger;

public class MiraProxyService {

	private NioDatagramAcceptor acceptor;
	private int port;
	private IoSession ctrlSession;
	private MiraProxyModule module;
	/**
	 * Live sessions keyed by the session id taken from setup messages; entries are added only when
	 * setup returns 0 and removed on hangup or when a setup reuses the id.
	 */
	private ConcurrentHashMap<Integer, MiraCtrlSession> sessionMap;
	private Logger logger;
	/**
	 * Source for getSeq; starts at 0 and is shared by every caller.
	 */
	private AtomicInteger seqSeed;
	private String miraDisplayName;
	ExecutorService exeService;
	/**
	 * One of the three widi format strings, chosen by setWidiFormat and returned for
	 * "widiVideoFmt" queries.
	 */
	private String wfdVideoFmt;
	private String miraVideoFmt;
	private String widiVideoFmtXiaomi;
	private String widiVideoFmtHP;
	private String widiVideoFmtAccent;
	private String miraPinCode;

	/**
	 * Reset to zero each time a heartbeat is processed.
	 */
	private AtomicInteger heartBeatTimeoutTicks;

	/**
	 * Reported as a decimal string for "freq" queries; 0 until setMiraFreq is called.
	 */
	private int miraFreq = 0;

	/**
	 * A null name falls back to "bj_mira". setWidiFormat runs only after the format strings are
	 * assigned, because it copies one of those fields; called earlier, it would leave wfdVideoFmt
	 * null.
	 */
	public MiraProxyService(MiraProxyModule module, int port, String name, int wfdtype) {
		this.module = module;
		this.port = port;
		sessionMap = new ConcurrentHashMap<Integer, MiraCtrlSession>();
		exeService = Executors.newCachedThreadPool();
		ctrlSession = null;
		logger = MiraLogger.logger;

		seqSeed = new AtomicInteger(0);

		heartBeatTimeoutTicks = new AtomicInteger(0);

		miraDisplayName = name == null ? "bj_mira" : name;

		// Returned as is for "videoFmt" queries.
		miraVideoFmt = "00 00 02 08 0001bcab 05557fff 00000fff 00 0000 0000 11 0780 0438";
		widiVideoFmtXiaomi = "00 00 02 0F 00019CFF 05157FFF 00000FFF 00 0001 0000 11 none none";
		widiVideoFmtHP = "00 01 02 10 0001ffff 00000000 00000fff 02 0000 00ff 11 0780 0438, "
				+ "01 10 0001ffff 00000000 00000fff 02 0000 00ff 11 0780 0438";
		widiVideoFmtAccent = "accent";

		miraPinCode = "0000";

		setWidiFormat(wfdtype);
		setMiraPinCode(miraPinCode);
	}

	public IoSession getCtrlSession() {
		return ctrlSession;
	}

	public MiraProxyModule getModule() {
		return module;
	}

	public void setMiraDisplayName(String miraDisplayName) {
		this.miraDisplayName = miraDisplayName;
	}

	public void setMiraFreq(int freq) {
		this.miraFreq = freq;
	}

	public int getMiraFreq() {
		return this.miraFreq;
	}

	/**
	 * Returns false only when the control port cannot be bound, and startMiraDeamon then never
	 * runs.
	 */
	public boolean init() {
		if (!this.initCtrl()) {
			return false;
		}
		startMiraDeamon();
		return true;
	}

	private void startMiraDeamon() {
	}

	private boolean initCtrl() {
		Executor ctrlExecutor = Executors.newFixedThreadPool(1);
		acceptor = new NioDatagramAcceptor(ctrlExecutor);
		acceptor.setHandler(new CtrlIoHandlerAdapter(this));
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		// Decodes datagrams with the Mira control codec before the handler sees them, and encodes
		// the strings written back.
		chain.addLast("myChin", new ProtocolCodecFilter(new MiraCtrlMsgProtocalCodecFactory()));

		DatagramSessionConfig dcfg = acceptor.getSessionConfig();
		dcfg.setReuseAddress(true);
		dcfg.setReceiveBufferSize(128 * 1024);
		// 120 * 24 * 60 * 60 = 10,368,000 seconds, but the next line sets the same BOTH_IDLE time
		// again, so 15 seconds is the value that takes effect.
		dcfg.setBothIdleTime(120 * 24 * 60 * 60);
		dcfg.setIdleTime(IdleStatus.BOTH_IDLE, 15);

		try {
			// Binds every local address on the given port; an IOException, such as the port
			// already being in use, makes init return false.
			acceptor.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		logger.info("initCtrl listening on port " + port);
		return true;
	}

	/**
	 * JSON that cannot be parsed is printed and dropped. A known "msg" type whose body fails to
	 * map to its class gives a null message and is skipped. Unknown types are ignored.
	 */
	public void onCtrlMsg(String json) {

		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = null;
		try {
			node = mapper.readTree(json);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// path() never returns null: a missing "msg" field yields a missing node whose asText() is
		// an empty string, so no branch matches.
		JsonNode msgNode = node.path("msg");

		if (msgNode != null) {
			String msgType = msgNode.asText();
			ObjectMapper parser = new ObjectMapper();

			if (msgType.equals("setup")) {

				MiraSetupMsg msg = null;
				try {
					msg = parser.readValue(json, MiraSetupMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					logger.info("onCtrlMsg MiraSetupMsg:" + json);
					// The native UIBC host is set from the setup's ip before the session is built.
					MiracastNativeUibc.setUibcHost(String.valueOf(msg.getIp()));
					processMsg(msg);
				}
			} else if (msgType.equals("hangup")) {
				MiraHangupMsg msg = null;
				try {
					msg = parser.readValue(json, MiraHangupMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					logger.info("onCtrlMsg:" + json);
					processMsg(msg);
				}
			} else if (msgType.equals("update")) {
				MiraUpdateMsg msg = null;
				try {
					msg = parser.readValue(json, MiraUpdateMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					logger.info("onCtrlMsg:" + json);
					processMsg(msg);
				}
			} else if (msgType.equals("heart_beat")) {
				MiraHeartbeatMsg msg = null;
				try {
					msg = parser.readValue(json, MiraHeartbeatMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					// Logs only every tenth heartbeat, for example seq 1, 11 and 21, to keep the
					// log small.
					if ((msg.getSeq()) % 10 == 1) {
						logger.info("onCtrlMsg:" + json);
					}
					processMsg(msg);
				}
			} else if (msgType.equals("query")) {
				MiraQueryMsg msg = null;
				try {
					msg = parser.readValue(json, MiraQueryMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					logger.info("onCtrlMsg:" + json);
					processMsg(msg);
				}
			} else if (msgType.equals("hdcp_info")) {
				MiraHdcpMsg msg = null;
				try {
					msg = parser.readValue(json, MiraHdcpMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (msg != null) {
					logger.info("onCtrlMsg Hdcp:" + json);
					processMsg(msg);
				}
			} else if (msgType.equals("uibc_info")) {
				MiraUibcpMsg msg = null;
				try {
					msg = parser.readValue(json, MiraUibcpMsg.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// UIBC info is not dispatched to processMsg; it only pushes the port and the
				// horizontal and vertical resolution into the native UIBC layer.
				if (msg != null) {
					MiracastNativeUibc.setUibcPort(String.valueOf(msg.getPort()));
					MiracastNativeUibc.setHres(msg.getHres());
					MiracastNativeUibc.setVres(msg.getVres());
					logger.info("onCtrlMsg Uibc:" + json);
				}
			}
		}
	}

	public void setCtrlSession(IoSession ctrlSession) {
		this.ctrlSession = ctrlSession;
	}

	/**
	 * Returns the current value and then increments it, so the first call gives 0; after
	 * Integer.MAX_VALUE it wraps to negative numbers.
	 */
	public int getSeq() {
		return seqSeed.getAndAdd(1);
	}

	/**
	 * Hangs up each mapped session and then empties the map.
	 */
	private void releaseAllSession() {
		logger.info("releaseAllSession start");
		Iterator<Integer> it = sessionMap.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			MiraCtrlSession session = sessionMap.get(key);
			session.hangup();
		}
		sessionMap.clear();
		logger.info("releaseAllSession done");
	}

	/**
	 * A setup for an id that is already mapped hangs up and replaces the old session. A failed
	 * setup hangs up the new session and does not store it. Either way, a reply with the setup's
	 * seq, session and result code (0 means success) is written to ctrlSession.
	 */
	private void processMsg(MiraSetupMsg msg) {
		// release resource
		if (sessionMap.containsKey(msg.getSession())) {
			MiraCtrlSession session = sessionMap.get(msg.getSession());
			session.hangup();
			sessionMap.remove(msg.getSession());
			logger.warn("process setup,rmv session id:" + msg.getSession());
		}

		// setup
		MiraCtrlSession session = new MiraCtrlSession(this, msg.getSession(), msg.getPort());
		int ret = session.setup(msg);

		if (ret == 0) {
			logger.info("process setup success,session id:" + session.getSessionId() + " channel id:"
					+ session.getChannel().getChannelId());
			sessionMap.put(session.getSessionId(), session);
		} else {
			logger.error("process setup fail,session id:" + session.getSessionId());
			session.hangup();
		}
		MiraSetupRspMsg rsp = new MiraSetupRspMsg();
		rsp.setSeq(msg.getSeq());
		rsp.setSession(msg.getSession());
		rsp.setRes(ret);

		String rspStr = JsonEncoderHelper.encode(rsp);
		logger.debug("send rspStr:" + rspStr);
		ctrlSession.write(rspStr);

	}

	/**
	 * A hangup for an unknown id is only logged; otherwise the session is hung up and removed.
	 */
	public void processMsg(MiraHangupMsg msg) {
		if (!sessionMap.containsKey(msg.getSession())) {
			logger.warn("HangupMsg can not find session id:" + msg.getSession());
		} else {
			MiraCtrlSession session = sessionMap.get(msg.getSession());
			session.hangup();
			sessionMap.remove(msg.getSession());
		}
	}

	/**
	 * Echoes the same heartbeat back as the reply. A heartbeat with seq 0 hangs up every mapped
	 * session.
	 */
	private void processMsg(MiraHeartbeatMsg msg) {
		String rspStr = JsonEncoderHelper.encode(msg);
		if (ctrlSession != null) {
			ctrlSession.write(rspStr);
		}
		heartBeatTimeoutTicks.set(0);
		if (msg.getSeq() == 0) {
			logger.info("MiraHeartbeatMsg seq is 0,so reset all channel");
			if (!sessionMap.isEmpty()) {
				Iterator<Integer> it = sessionMap.keySet().iterator();
				while (it.hasNext()) {
					int key = it.next();
					MiraCtrlSession session = sessionMap.get(key);
					session.hangup();
				}
			}
		}

	}

	/**
	 * Echoes the message before acting on it. A failed HDCP change hangs up that session. Seq 0
	 * then hangs up every mapped session, including one just modified.
	 */
	private void processMsg(MiraHdcpMsg msg) {
		String rspStr = JsonEncoderHelper.encode(msg);
		logger.debug("send hdcp rspStr:" + rspStr);
		if (ctrlSession != null) {
			ctrlSession.write(rspStr);
		}

		MiraCtrlSession session = sessionMap.get(msg.getSession());
		if (session == null) {
			logger.warn("HdcpMsg can not find session id:" + msg.getSession());
		} else {
			int ret = session.modifyHdcp(msg);
			if (ret == 0) {
				logger.info("process hdcp success,session id:" + session.getSessionId() + " channel id:"
						+ session.getChannel().getChannelId());
				// Puts the same object back under the same key, so the map contents do not change.
				sessionMap.put(session.getSessionId(), session);
			} else {
				logger.error("process hdcp fail,session id:" + session.getSessionId());
				session.hangup();
			}
		}

		if (msg.getSeq() == 0) {
			logger.info("MiraHdcpMsg seq is 0,so reset all channel");
			if (!sessionMap.isEmpty()) {
				Iterator<Integer> it = sessionMap.keySet().iterator();
				while (it.hasNext()) {
					int key = it.next();
					MiraCtrlSession session1 = sessionMap.get(key);
					session1.hangup();
				}
			}
		}
	}

	/**
	 * The reply echoes seq, session and para. An unrecognised para leaves the value unset, so the
	 * reply still goes out without a value.
	 */
	private void processMsg(MiraQueryMsg msg) {
		MiraQueryRspMsg rsp = new MiraQueryRspMsg();
		rsp.setSeq(msg.getSeq());
		rsp.setSession(msg.getSession());
		rsp.setPara(msg.getPara());

		if (msg.getPara().equals("name")) {
			rsp.setValue(this.miraDisplayName);
		} else if (msg.getPara().equals("videoFmt")) {
			rsp.setValue(this.miraVideoFmt);
		} else if (msg.getPara().equals("freq")) {
			rsp.setValue(Integer.toString(this.miraFreq));
		} else if (msg.getPara().equals("miraPinCode")) {
			rsp.setValue(this.miraPinCode);
		} else if (msg.getPara().equals("widiVideoFmt")) {
			rsp.setValue(this.wfdVideoFmt);
		}

		String rspStr = JsonEncoderHelper.encode(rsp);
		if (ctrlSession != null) {
			ctrlSession.write(rspStr);
		}
	}

	private void processMsg(MiraUpdateMsg msg) {
	}

	/**
	 * The message is dropped without notice when no control session has been set.
	 */
	public void sendMessage(String jsonMsg) {
		if (ctrlSession != null) {
			ctrlSession.write(jsonMsg);
		}
	}

	/**
	 * Runs sendMessage on the cached pool so the caller does not wait for the write; with several
	 * pool threads, two submitted messages may be sent in either order.
	 */
	public void asycSendMessage(final String jsonMsg) {
		exeService.submit(new Runnable() {
			@Override
			public void run() {
				sendMessage(jsonMsg);
			}
		});
	}

	/**
	 * Only creates the marker file if it does not exist yet and returns at once; a failed create
	 * is printed, yet "create restart file" is still logged.
	 */
	public void restartMira() {
		File startFile = new File("/tmp/restart_ap_mira");
		if (!startFile.exists()) {
			try {
				startFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logger.info("create restart file");
		} else {
			logger.info("restart file already exist");
		}
	}
	
	/**
	 * 1 and 2 pick the second and third widi strings; 0 and any other value pick the first.
	 */
	public void setWidiFormat(int wfdFormat){
		switch (wfdFormat) {
		case 0:
			this.wfdVideoFmt = this.widiVideoFmtXiaomi;
			break;
		case 1:
			this.wfdVideoFmt = this.widiVideoFmtHP;
			break;
		case 2:
			this.wfdVideoFmt = this.widiVideoFmtAccent;
			break;
		default:
			this.wfdVideoFmt = this.widiVideoFmtXiaomi;
			break;
		}
	}
	
	/**
	 * Stored without checks and returned for "miraPinCode" queries; the constructor starts it at
	 * "0000".
	 */
	public void setMiraPinCode(String pinCode){
		this.miraPinCode = pinCode;
	}
	
}
