/*
 * Shares one SLF4J logger named mira_proxy across the proxy classes.
 */
package com.ixtavik.mira.proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiraLogger {
	public static final Logger logger = LoggerFactory.getLogger("mira_proxy");

}
