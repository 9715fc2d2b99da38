/*
 * Wraps two native license calls behind a lazily built singleton. Loading the class loads both
 * native libraries, and the synchronized instance methods pass their arguments straight to the
 * static natives and return the natives' int codes.
 */
package com.ixtavik.licenseapply;

import android.util.Log;

public class BJLicenseMoudle 
{
	private static final String TAG = "BJLicenseMoudle";
	private static BJLicenseMoudle instance = null;
	
	static 
	{
		System.loadLibrary("license_apply");
		System.loadLibrary("bjlicense");		
	}
	
	public static BJLicenseMoudle getInstance()
	{
		if (instance == null)
		{
			synchronized(BJLicenseMoudle.class)
			{
				// Rechecked under the lock so that two threads which both saw null create only one
				// instance.
				if (instance == null)
				{
					Log.d(TAG, "current version : 1.0.16");
					instance = new BJLicenseMoudle();
				}
			}
		}
		
		return instance;
	}
	
	public synchronized int initLicense(String userCode,String macAddr,StringBuffer secrectKey)
	{
		return initApplyLiences(userCode, macAddr, secrectKey);
	}
	
	public synchronized int getLicenseInfo(String userCode,LicenseInfo info)
	{	
		return getLiencesInfo(userCode,info);
	}
	
	public static native int initApplyLiences(String userCode,String macAddr,StringBuffer secrectKey);
	public static native int getLiencesInfo(String userCode,LicenseInfo info);
}
