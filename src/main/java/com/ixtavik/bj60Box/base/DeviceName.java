/*
 * Keeps this device's custom name and a persistent random serial number in the private "device"
 * SharedPreferences file, and commits each write synchronously before returning.
 */
package com.ixtavik.bj60Box.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class DeviceName {
	Context context;
	public  DeviceName(Context c) {
		context = c;
	}
	public void setDeviceName(String name) {
		SharedPreferences spf = context.getSharedPreferences(SPConstant.Device,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putString(SPConstant.Device_Name, name);
		editor.commit();
	}
	public String getDeviceName() {
		SharedPreferences spf = context.getSharedPreferences(
				SPConstant.Device, Context.MODE_PRIVATE);
		return spf.getString(SPConstant.Device_Name, null);
	}
	public int getNumber() {
		int deviceNumber;
		SharedPreferences preferences = context.getSharedPreferences(SPConstant.Device, Context.MODE_PRIVATE);
		// 99999 serves as the unset marker, and nextInt(99999) yields 0 to 99998, so a generated
		// number never equals it; the first call might store 4217, and every later call returns
		// 4217.
		if (preferences.getInt(SPConstant.Device_SN, 99999) == 99999){
			SharedPreferences.Editor editor = preferences.edit();
			Random random = new Random();
			deviceNumber = random.nextInt(99999);
			editor.putInt(SPConstant.Device_SN,deviceNumber);
			editor.commit();
		} else{
			deviceNumber = preferences.getInt(SPConstant.Device_SN,99999);
		}
		return deviceNumber;
	}

}
