/*
 * Mutable holder for one pairing event: event kind, USB device, count and code, all defaulting to
 * empty values.
 */
package com.android.toofifi.bean;

import android.hardware.usb.UsbDevice;

public final class PairEventInfo
{
	public PairEventIdEnum eventId = PairEventIdEnum.NOTHING;
	public UsbDevice usbDevice = null; 
	public int count = 0;
	public int code = 0;

	public static enum PairEventIdEnum {NOTHING, PUSHPAPA, POLLPAPA}
}
