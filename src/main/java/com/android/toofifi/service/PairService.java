/*
 * Tracks USB devices whose vendor id is 5538 and product id 2168, and turns a single permitted one
 * into a PUSHPAPA event that PairProc consumes from PairProc.pairQueue. onCreate counts the
 * attached devices once, registers three receivers (mount/attach, detach, permission), then
 * creates the PairProc and shows its dialog. The mount receiver re-counts under the shared lock,
 * drops unchanged or multi-device counts, and either asks UsbManager for permission or queues the
 * event. The permission receiver queues the event once the grant arrives. The detach receiver
 * re-counts, resets the pair status when none remain, and posts 1006 on EventBus2. Events come
 * from PairEventPool and go back to it when a queue put is interrupted.
 */
package com.android.toofifi.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.toofifi.a.AppContext;
import com.android.toofifi.a.EventBus2;
import com.android.toofifi.b.AppLog;
import com.android.toofifi.b.AppState;
import com.android.toofifi.b.PairEventPool;
import com.android.toofifi.bean.PairEventInfo;
import com.android.toofifi.d.LicenseUtil;
import com.android.toofifi.pair.PairProc;
import com.android.toofifi.sdk.MirrorInterfaceHolder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(12)
public class PairService extends Service
{
	private final static String logTag = PairService.class.getSimpleName();
	private final IBinder binder = new PairBinder();
	
	/**
	 * Created at the end of onCreate; the receivers call into it without a null check.
	 */
	private PairProc pairProc = null;
	/**
	 * Device count from the last mount or detach broadcast (or onCreate); the mount receiver only
	 * proceeds when a fresh count differs from it, so a repeat broadcast with the same devices
	 * attached does nothing.
	 */
	private int papaCount = 0;
	/**
	 * Shared by all three receivers so that the count, compare and status steps of one broadcast
	 * do not interleave with another's.
	 */
	private Lock lock = new ReentrantLock();

	public UsbManager usbManager;
	/**
	 * UsbManager.requestPermission fires this with the user's answer; its action matches
	 * permissionFilter, so usbPermissionReceiver receives the result.
	 */
	public PendingIntent permissionIntent;

	private IntentFilter attachFilter, detachFilter, permissionFilter ;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AppLog.log(logTag, "onCreate()");

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// If the system returns no UsbManager, papaCount stays 0 and every receiver returns at its
		// own null check.
		if (usbManager == null) {
			AppLog.log(logTag, "PairService call onCreate() failed, mUsbManager == null, rstCode=" );
		}
		else
			papaCount = countUsbPapa();

		//注册USB插拔的监听
		attachFilter = new IntentFilter();
		attachFilter.addAction(Intent.ACTION_MEDIA_MOUNTED); 
		attachFilter.addDataScheme("file");
		attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// The push receiver acts only on media-mounted broadcasts, even though this filter also
		// lists the USB attach action.
		registerReceiver(usbPushReceiver, attachFilter);

		detachFilter = new IntentFilter();
		detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbPullReceiver, detachFilter);

		//用来请求USB授权
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.example.androidtest.USB_PERMISSION"), 0);

		//注册授权结果接收器
		permissionFilter = new IntentFilter();
		permissionFilter.addAction("com.example.androidtest.USB_PERMISSION");
		registerReceiver(usbPermissionReceiver, permissionFilter);
		// Loads license data from the app's private files directory; PlayService makes the same
		// call.
		LicenseUtil.load(getFilesDir().toString(), this);

		// PairProc takes this service as its context; its pair status and stage handler are what
		// the receivers drive.
		pairProc = new PairProc(this);
		pairProc.showPairDialog();
	}

	@Override
	public void onDestroy()
	{
		stopSelf();
		super.onDestroy();

		pairProc.sendExitMsg2();
		
		// Unregisters exactly the three receivers registered in onCreate; unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(usbPushReceiver);
		unregisterReceiver(usbPermissionReceiver);
		unregisterReceiver(usbPullReceiver);
		
		AppLog.log(logTag, "onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		AppLog.log(logTag, "onStartCommand()");
		// Publishes the instance on AppContext only when the service is started, not when it is
		// merely bound.
		AppContext.getInstance().pairService = this;

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 获取当前插在phone上的papa个数。
	 */
	public final int countUsbPapa()
	{
		// Walks every entry of getDeviceList() and counts matching vendor and product ids; for
		// example, two such devices plus a keyboard give 2. Callers must make sure usbManager is
		// non-null first.
		UsbDevice perUsbDevice;
		int PID, VID ;
		int cur_papa_count = 0;
		
		Log.e(logTag,"getUsbPapaCount() mUsbManager.getDeviceList()=" + usbManager.getDeviceList());
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			perUsbDevice = usbDevice;

			if (perUsbDevice == null)
				continue;

			PID = perUsbDevice.getProductId();
			VID = perUsbDevice.getVendorId();
			Log.e(logTag,"getUsbPapaCount() PID="+PID+"; VID="+VID) ;
			if (VID == 5538 && PID == 2168) {
				cur_papa_count++;
			}
		}

		return cur_papa_count;
	}

	/**
	 * Out-parameter for scanPapaDevices, which leaves the last matching device in device.
	 */
	final class DeviceHolder
	{
		UsbDevice device = null;
		int count = 0;
	}
	
	/**
	 * Runs the pairing start path. Each stage that rejects the broadcast logs its own rstCode and
	 * returns.
	 */
	private final BroadcastReceiver usbPushReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			PairProc.PairStatusEnum tempPairStatusEnum = PairProc.PairStatusEnum.NOTHING;
			String action = intent.getAction();
			Log.e(logTag,"mUsbPushReceiver onReceive() enter. action=" + action) ;

			DeviceHolder holder = new DeviceHolder();
			if (usbManager == null) {
				AppLog.log(logTag,"mUsbPushReceiver is error, mUsbManager == null, rstCode=1" ) ;
				return;
			}
			
			// Only a media-mounted action passes; any other action, including USB attach, returns
			// here.
			if (! (Intent.ACTION_MEDIA_MOUNTED.equals(action))) {
				AppLog.log(logTag,"mUsbPushReceiver is error, action not ACTION_USB_DEVICE_ATTACHED, rstCode=2" ) ;
				return;
			}
			
			// Every return below releases the lock first.
			lock.lock();//要进行papa 个数判断

			int cur_papa_count = countUsbPapa();

			//检查是否需要扫描paps
			if (papaCount == cur_papa_count) {
				AppLog.log(logTag,"mUsbPushReceiver is error, papa_number == cur_papa_count, rstCode=3" + ",cur_papa_count="+cur_papa_count+",papa_number="+papaCount) ;
				lock.unlock();
				return;
			}
			else {
				papaCount = cur_papa_count;
			}

			// More than one device is an error. PairProc is set to PAIR_ERROR, message 1001 goes
			// to its stage handler, and any callback is told through onConfigUsbDeviceFailed(1).
			if (1 < papaCount ) {
				AppLog.log(logTag,"mUsbPushReceiver, pair failed,!1 < papa_number="+papaCount+", rstCode=4" ) ;
				pairProc.setPairStatus(PairProc.PairStatusEnum.PAIR_ERROR);

				pairProc.getStageHandler().sendEmptyMessage(1001);
				
				if ( MirrorInterfaceHolder.callback != null ) {
					AppLog.log(logTag,"mUsbPushReceiver is error, before call onConfigUsbDeviceFailed(). rstCode=4"); 
					MirrorInterfaceHolder.callback.onConfigUsbDeviceFailed(1) ;
					AppLog.log(logTag,"mUsbPushReceiver is error, after call onConfigUsbDeviceFailed(). rstCode=4"); 
				}
				
				lock.unlock();
				return ;
			}

			// A new pairing starts only from NOTHING; the detach receiver restores NOTHING once no
			// matching device remains.
			if (pairProc.getPairStatus() != PairProc.PairStatusEnum.NOTHING) {
				AppLog.log(logTag,"mUsbPushReceiver, pair failed,tempPairStatusEnum != PairProc.PairStatusEnum.NOTHING, rstCode=5" ) ;
				lock.unlock();
				return;
			}

			// Code 2 can still happen here when the count fell to 0, because a count of 0 passes
			// the multi-device check above.
			int rc = scanPapaDevices(holder);
			if (2 == rc ) {
				AppLog.log(logTag,"mUsbPushReceiver, pair failed,papa count > 1, rstCode=6" ) ;
				lock.unlock();
				return;
			}

			// Nothing is queued on this branch; usbPermissionReceiver queues the event after the
			// user grants access.
			if (1 == rc) {
				AppState.本次授权 = true;
				//request permission;
				usbManager.requestPermission(holder.device, permissionIntent);
				AppLog.log(logTag,"mUsbPushReceiver, pair failed,papa count =1,no Permission, rstCode=7" ) ;
				lock.unlock();
				return;
			}
			
			//构造eventInfo, 放到pair_event_info_queue
			PairEventInfo mPairEventInfo = PairEventPool.obtain() ;
			// The pool can run dry and return null, in which case the event is dropped.
			if (mPairEventInfo == null) {
				AppLog.log(logTag,"mUsbPushReceiver, pair failed,mPairEventInfo == null, rstCode=8" ) ;
				lock.unlock();
				return;
			}

			mPairEventInfo.eventId = PairEventInfo.PairEventIdEnum.PUSHPAPA;
			mPairEventInfo.usbDevice = holder.device;

					try {
						
						// The callback is told about the attach before the event reaches the
						// queue.
						if ( MirrorInterfaceHolder.callback != null ) {
							AppLog.log( logTag,"mUsbPushReceiver before call onUsbDeviceAttached()" ) ;
							MirrorInterfaceHolder.callback.onUsbDeviceAttached();
							AppLog.log( logTag,"mUsbPushReceiver after call onUsbDeviceAttached()" ) ;
						}

						PairProc.pairQueue.put(mPairEventInfo);
						AppLog.log(logTag,"mUsbPushReceiver call PairProc.pair_event_info_queue.put(mPairEventInfo) success" ) ;
					}
					catch (InterruptedException e) {
						AppLog.log(logTag,"mUsbPushReceiver call PairProc.pair_event_info_queue.put(mPairEventInfo) failed, catch InterruptedException e,rstCode=9" ) ;
						e.printStackTrace();
						// An interrupted put hands the event back to the pool so it is not lost
						// from it.
						PairEventPool.recycle(mPairEventInfo) ;
					}
				lock.unlock();
				return;
		}
	};
	
	/**
	 * Second entry into pairing, used after requestPermission. It needs a matching device that is
	 * granted both in the intent extra and by hasPermission.
	 */
	private BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
			PairProc.PairStatusEnum tempPairStatusEnum = PairProc.PairStatusEnum.NOTHING;
			AppLog.log(logTag, "mUsbPermissionReceiver receive action="+action);

			//mUsbManager为空,说明有问题.
			if (usbManager == null) {
					AppLog.log(logTag,"mUsbPermissionReceiver pair failed, mUsbManager == null, rstCode=1" ) ;
					return;
				}
				
			 	if ("com.example.androidtest.USB_PERMISSION".equals(action)) {
					UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					if (usbDevice == null ){
						AppLog.log(logTag,"mUsbPermissionReceiver, pair failed,usbDevice == null, rstCode=3" ) ;
						return ; 
						}

					int PID = usbDevice.getProductId();
					int VID = usbDevice.getVendorId();
				
					//只有是papa才处理.
					if ( VID != 5538 || PID != 2168 ) {
						AppLog.log(logTag,"mUsbPermissionReceiver, pair failed, !(VID == BuildConfig.PAPA_VID && PID == BuildConfig.PAPA_PID), rstCode=4" ) ;
						return ;
						}

					//该PAPA没有被授权
					if (! intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || ! usbManager.hasPermission(usbDevice) ) {
						AppLog.log( logTag,"mUsbPermissionReceiver, pair failed, !isGranted, rstCode=5" ) ;
						return;
						}

					AppState.本次授权 = true;

					// The lock covers only obtaining and queueing the event; unlike the mount
					// path, this path reads neither papaCount nor the pair status.
					lock.lock();

					PairEventInfo mPairEventInfo = PairEventPool.obtain() ;

					if ( mPairEventInfo == null ) {
						AppLog.log(logTag,"mUsbPermissionReceiver, mPairEventInfo == null, rstCode=6") ;
						lock.unlock(); 
						return ;
					}

					mPairEventInfo.eventId = PairEventInfo.PairEventIdEnum.PUSHPAPA;
					mPairEventInfo.usbDevice = usbDevice;

					try {
						
						if ( MirrorInterfaceHolder.callback != null ) {
							AppLog.log(logTag,"mUsbPermissionReceiver before call onUsbDeviceAttached()" ) ;
							MirrorInterfaceHolder.callback.onUsbDeviceAttached();
							AppLog.log(logTag,"mUsbPermissionReceiver after call onUsbDeviceAttached()" ) ;
						}
						
						PairProc.pairQueue.put( mPairEventInfo ) ;
						AppLog.log(logTag,"mUsbPermissionReceiver call PairProc.pair_event_info_queue.put(mPairEventInfo) success" ) ;
					} catch (InterruptedException e) {
						AppLog.log( logTag,"mUsbPermissionReceiver call PairProc.pair_event_info_queue.put(mPairEventInfo) failed, catch InterruptedException e,rstCode=7" ) ;
						e.printStackTrace();
						PairEventPool.recycle(mPairEventInfo) ;
					}

					lock.unlock();
				}
				else {
					AppLog.log(logTag,"mUsbPermissionReceiver, pair failed,!ACTION_USB_PERMISSION.equals(action), rstCode=2" ) ;
				}
		 	}
		};
		
	/**
	 * Empty binder returned by onBind, so bound clients get no methods through it.
	 */
	public final class PairBinder extends Binder
	{}

	/**
	 * 扫描满足VID,PID的papa. 返回0: 只有一个papa且已授权; 1: 只有一个papa但未授权; 2: papa个数不是1.
	 * holder.device 为最后找到的papa.
	 */
	public final int scanPapaDevices( DeviceHolder holder )
	{
		int PID = 0, VID = 0;
		int ret = 0;
		UsbDevice perUsbDevice;
		int cur_papa_count = 0;
		// Set if any matching device has permission, but read only when exactly one matches, so in
		// that case it refers to that device.
		boolean have_permission = false;
		PairProc.PairStatusEnum tempPairStatusEnum = PairProc.PairStatusEnum.NOTHING;
		
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			
			perUsbDevice = usbDevice;

			if (perUsbDevice == null)
				continue;

			PID = perUsbDevice.getProductId();

			VID = perUsbDevice.getVendorId();
			if (VID != 5538 || PID != 2168)
				continue;

			cur_papa_count++;
			if ( usbManager.hasPermission(perUsbDevice))
				have_permission = true;
			
			holder.device = perUsbDevice;
		}

		// Examples: no matching device returns 2 and leaves holder.device as it was; one device
		// without permission returns 1; two devices return 2, with holder.device set to the
		// second.
		if ( cur_papa_count == 1 )
			ret =  have_permission ?  0 : 1;
		else
			ret =  2;

		return ret ;
	}
	
	/**
	 * Handles removal of a matching device. It refreshes papaCount so the next mount broadcast
	 * compares against the post-removal count.
	 */
	BroadcastReceiver usbPullReceiver  = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.log(logTag, "mUsbPullReceiver, received. action="+action);
			if (usbManager == null) {
				AppLog.log( logTag,"mUsbPullReceiver is error, mUsbManager == null, rstCode=1") ;
				return;
			}
			
			if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				AppLog.log(logTag,"mUsbPullReceiver, pair failed,!ACTION_USB_DEVICE_DETACHED.equals(action), rstCode=2" ) ;
				return;
			}

			UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if ( usbDevice == null ) {
				AppLog.log(logTag,"mUsbPullReceiver, pair failed,rstCode=3" ) ;
				return ;
			}

			int PID = usbDevice.getProductId();
			int VID = usbDevice.getVendorId();

			if (VID != 5538  ||  PID != 2168 ) {
				AppLog.log( logTag,"mUsbPullReceiver, pair failed,rstCode=3" ) ;
				return ;
			}

			lock.lock();

			// Example: one device is pulled, papaCount goes from 1 to 0 and the status is reset.
			// The next mount with one device then gives a count of 1, which differs from 0, so
			// pairing can start again.
			papaCount = countUsbPapa();

			if ( 0 == papaCount )
				pairProc.setPairStatus(PairProc.PairStatusEnum.NOTHING);

			lock.unlock();

			{
				// Posted after the lock is released, and for every matching detach, whether or not
				// devices remain.
				EventBus2.getInstance().post(1006);
			}

			AppLog.log( logTag,"mUsbPullReceiver,rstCode=0") ;
			return ;
		}
	};
}
