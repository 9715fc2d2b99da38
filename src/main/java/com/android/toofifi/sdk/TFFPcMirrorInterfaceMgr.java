/*
 * Static accessor that hands callers the mirror service kept by MirrorInterfaceHolder.
 */
package com.android.toofifi.sdk;

import com.torsavel.sdk.api.TFFPapaMirrorInterface;

public class TFFPcMirrorInterfaceMgr
{
	public static TFFPapaMirrorInterface getTffMirrorService() {
		return MirrorInterfaceHolder.getMirrorService();
	}
}
