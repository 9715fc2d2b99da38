/*
 * MINA handler for the control connection. It passes each decoded text message to
 * MiraProxyService.onCtrlMsg and asks the service to restart when the session goes idle. It also
 * keeps the service's current control session in step with the connection's lifetime. Creating and
 * closing a session update currentCtrlSession and the service together under the handler's lock,
 * so a late close of an older connection cannot clear a newer one.
 */
package com.ixtavik.mira.proxy;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;

public class CtrlIoHandlerAdapter extends IoHandlerAdapter {
	private static final Logger LOGGER = MiraLogger.logger;

	private MiraProxyService service;

	/**
	 * Latest created control session; it is compared by identity when a session closes.
	 */
	private IoSession currentCtrlSession;

	CtrlIoHandlerAdapter(MiraProxyService service) {
		this.service = service;
	}

	/**
	 * {@inheritDoc}
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		super.exceptionCaught(session, cause);
		LOGGER.error("ctrl session,exception:" + cause.getMessage());
	}

	/**
	 * {@inheritDoc}
	 */
	public void inputClosed(IoSession session) throws Exception {
		super.inputClosed(session);
		LOGGER.debug("ctrl inputClosed");
	}

	/**
	 * {@inheritDoc}
	 */
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);

		// The cast relies on the decoder upstream producing String messages; any other type throws
		// ClassCastException.
		String msg = (String) message;
		service.onCtrlMsg(msg);
	}

	/**
	 * {@inheritDoc}
	 */
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
	}

	/**
	 * {@inheritDoc}
	 */
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		// Clears the service's session, if it is still this one, so nothing is sent on the closed
		// connection.
		synchronized (this) {
			if (currentCtrlSession == session) {
				currentCtrlSession = null;
				service.setCtrlSession(null);
			}
		}
		LOGGER.info("ctrl sessionClosed");
		session.removeAttribute("service");

	}

	/**
	 * {@inheritDoc}
	 */
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		synchronized (this) {
			currentCtrlSession = session;
			service.setCtrlSession(session);
		}
		// Stores the service on the session so it can be reached from the IoSession alone; it is
		// removed again on close.
		session.setAttribute("service", service);
		LOGGER.info("ctrl sessionCreated");
	}

	/**
	 * {@inheritDoc}
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		super.sessionIdle(session, status);
		// Restarts on any idle status, whether reader, writer or both.
		service.restartMira();
	}

	/**
	 * {@inheritDoc}
	 */
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		LOGGER.info("ctrl sessionOpened");
	}

}
