package com.ixtavik.dlna.a;

/**
 * Hands out the renderer's single logger.
 */
public class b {
	private static final a logger = new a("DlnaMediaRender");

	public static a a() {
		return logger;
	}
}
