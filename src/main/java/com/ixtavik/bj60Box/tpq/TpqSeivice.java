/*
 * Connects the Tpq mirroring SDK to this app. It initialises the SDK, answers its callbacks, and
 * drives it for touch input, kickout and shutdown. Device commands become channel requests or
 * releases on the TpqModule. Audio and video frames go to the TpqChannel that CastManager finds by
 * the sender's IP. USB configuration requests are answered with the device's current Wi-Fi SSID
 * and password. The SDK interface field is set only in initTpq, so initTpq must run before fin,
 * kickout or sendTouchDataInfo.
 */
package com.ixtavik.bj60Box.tpq;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.android.torsavel.sdk.TFFPcMirrorInterfaceMgr;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.util.UtilTool;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.blankj.utilcode.util.ToastUtils;
import com.torsavel.sdk.api.TFFPapaMirrorCallBackInterface;
import com.torsavel.sdk.api.TFFPapaMirrorInterface;

import java.nio.ByteBuffer;

public class TpqSeivice implements TFFPapaMirrorCallBackInterface {

    private static final String TAG = "TpqSeivice";
    protected Context context;

    private TFFPapaMirrorInterface mTFFPapaMirrorInterface = null;

    private TpqModule module;
    private MediaChannel mediaChannel;

    private TFFPapaMirrorInterface.PapaDynamicPara  papaDynamicPara;

    public TpqSeivice(TpqModule module) {
        this.module = module;
    }

    public void initTpq(Context mContext){
        this.context =mContext;
        this.mTFFPapaMirrorInterface =TFFPcMirrorInterfaceMgr.getTffMirrorService();

        TFFPapaMirrorInterface.PapaStaticPara mPapaStaticPara = new TFFPapaMirrorInterface.PapaStaticPara();
        papaDynamicPara = new TFFPapaMirrorInterface.PapaDynamicPara();

        mPapaStaticPara.papa_max_number = 2;                        // 支持papa的个数
        mPapaStaticPara.pic_sound_data_mem_mgr_type = 1;			// 图像、音频数据传递的内存管理方式
        mPapaStaticPara.app_uuid = UtilTool.getInstance().get32UUID(context);	// 终端设备唯一串号
        mPapaStaticPara.prior_type = 3;  							// 优先级类型, 3:音频优先

        // The service starts only when init returns 0. Any other code is logged and the service is
        // not started.
        int callCode = mTFFPapaMirrorInterface.init(context, this, mPapaStaticPara);
        if( callCode == 0)
        {
            mTFFPapaMirrorInterface.startService(); // 启动TPQ投屏功能
        }
        else
        {
            Log.e(TAG, "onCreate() call mTFFPapaMirrorInterface.init() failed. callCode=" + callCode);
        }

    }

    @Override
    public void onClientConnected(String ip, String device_name) {
        Log.d(TAG, "onClientConnected: ip: " +ip+" name: "+device_name);

    }

    @Override
    public void onClientDisconnected(String ip) {
    }

    @Override
    public int onDeviceCmd(int cmd_type, String ip, String device_name) {
        Log.d(TAG, "onDeviceCmd: cmd_type "+cmd_type + " ip : " + ip + " name : " + device_name);

        //释放屏幕时:  cmd_type: 2
        if (cmd_type == 2) {
            MediaChannel mediaChannel = CastManager.getMgr().queryfromIP(ip);

            module.relMediaChannel(mediaChannel);
        } else {
            // The result is also stored in the mediaChannel field. Returning 1 refuses the sender
            // when no channel could be created; returning 0 accepts it.
            mediaChannel = module.reqMediaChannel(new MediaChannelInfo(100), new UserInfo(100,device_name,ip));

            //return 1拒绝申请 return 0同意申请
            if (null==mediaChannel) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void onVideoFrame(String ip, ByteBuffer video_buffer, int bps, int flags, long pts) {
        //根据IP 获取对应的tpqChannel并用于解包
        TpqChannel tpqChannel = (TpqChannel) CastManager.getMgr().queryfromIP(ip);
        if (tpqChannel != null) {
            tpqChannel.onVideoFrame(video_buffer, bps, flags, pts);
        }
    }

    @Override
    public void onAudioFrame(String ip, ByteBuffer audio_buffer, int bps, int flags, long pts) {
        //根据IP 获取对应的tpqChannel并用于解包
        TpqChannel tpqChannel = (TpqChannel) CastManager.getMgr().queryfromIP(ip);
        if (tpqChannel != null) {
            tpqChannel.onAudioFrame(audio_buffer, bps, flags, pts);
        }
    }

    @Override
    public void onUsbDeviceAttached() {
        Log.d(TAG, "onUsbDeviceAttached: ");
    }

    @Override
    public void onConfigProgress(int i) {

    }

    @Override
    public int reuquestConfigUsbDevice(WifiApInfo wifiApInfo) {

        // Fills the SDK-supplied wifiApInfo in place with the current SSID and its saved password,
        // turns off user verification, and returns 0.
        String ssid = UtilTool.getInstance().getSSID(context);

        String pwd = UtilTool.getInstance().getPassword(context, ssid);

        Log.e(TAG, "reuquestConfigUsbDevice:  ssid "+ssid);

        wifiApInfo.ssid = ssid;

        wifiApInfo.pwd = pwd;
        wifiApInfo.is_need_user_verification = false;

        return 0;
    }

    @Override
    public void onConfigUsbDeviceSuccess() {
        Log.d(TAG, "onConfigUsbDeviceSuccess: ");
        ToastUtils.showShort(R.string.configSuccess);
    }

    @Override
    public void onConfigUsbDeviceFailed(int i) {
        Log.d(TAG, "onConfigUsbDeviceFailed: "+i);
        ToastUtils.showShort(R.string.configFailed);

    }

    @Override
    public ByteBuffer allocateByteBuffer(String ip, int type, int length) {
        // Each SDK request gets a fresh heap buffer of the requested length. freeByteBuffer takes
        // no action on the buffers handed back.
        return ByteBuffer.allocate(length);
    }

    @Override
    public void freeByteBuffer(String ip, int type, ByteBuffer byteBuffer) {
    }

    @Override
    public void onOverMaxPlayNotice(String ip, String device_name) {

    }

    /**
     * Stops the service first, then exits the SDK.
     */
    public void fin() {
        mTFFPapaMirrorInterface.stopService();
        mTFFPapaMirrorInterface.exit();
    }

    public void kickout(String ip) {
        // The SDK stop call is skipped for a null IP, but the channel lookup and release below
        // still run.
        if (ip!=null){
            mTFFPapaMirrorInterface.stopPapaMirror(ip);
        }

        MediaChannel mediaChannel = CastManager.getMgr().queryfromIP(ip);
        module.relMediaChannel(mediaChannel);
    }

    public void sendTouchDataInfo(MotionEvent event, int display_width, int display_height, String papa_ip) {
        mTFFPapaMirrorInterface.sendTouchDataInfo(event,display_width,display_height,papa_ip);
    }
}
