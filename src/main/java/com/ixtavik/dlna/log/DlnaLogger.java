package com.ixtavik.dlna.log;

import android.util.Log;

/**
 * Logger of the DLNA renderer: debug, warn and error, all under one tag.
 */
public class DlnaLogger {
	private final String tag;

	/**
	 * Package-private so loggers come from DlnaLoggerFactory; there is no level threshold here.
	 */
	DlnaLogger(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void warn(String msg) {
		Log.w(tag, msg);
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
