package com.ixtavik.dlna.log;

/**
 * Hands out the renderer's single logger.
 */
public class DlnaLoggerFactory {
	/**
	 * Built at class load; every caller gets this same instance.
	 */
	private static final DlnaLogger logger = new DlnaLogger("DlnaMediaRender");

	public static DlnaLogger getLogger() {
		return logger;
	}
}
