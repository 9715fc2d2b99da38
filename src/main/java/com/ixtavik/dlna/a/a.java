package com.ixtavik.dlna.a;

import android.util.Log;

/**
 * Logger of the DLNA renderer: b debug, d warn, f error, all under one tag.
 */
public class a {
	private final String tag;

	a(String tag) {
		this.tag = tag;
	}

	public void b(String msg) {
		Log.d(tag, msg);
	}

	public void d(String msg) {
		Log.w(tag, msg);
	}

	public void f(String msg) {
		Log.e(tag, msg);
	}
}
