package com.ixtavik.cbox.module;

import java.util.Properties;

/**
 * Hooks a module implementation supplies; only channel request and release are required, the rest
 * default to no-ops or neutral results.
 */
public abstract  class ModuleImpItf {

    /**
     * May return null to refuse a channel; Module passes null straight back to its caller.
     */
    public  abstract MediaChannel reqMediaChannel(MediaChannelInfo channelValue, UserInfo info);
    public  abstract void relMediaChannel(MediaChannel channel);


    public void notifyCtrl(MediaChannel channel, int cmd)  {

    }

    public void probeRenderAbility(Properties para) {

    }

    public void showPinCode(String pinCode, String userName) {

    }

    public void verifyPinCodeSuccess(String userName)  {

    }

    public  int notifyUpdateLicense(int para)  {
        return 0;
    }

    /**
     * Default negotiation takes the first offered track; a null or empty array yields a new empty
     * VideoTrackInfo, never null.
     */
    public VideoTrackInfo mediaNegotiation(VideoTrackInfo[] videoChannelValues, UserInfo userInfo) {
        if (videoChannelValues != null && videoChannelValues.length > 0) {
            return videoChannelValues[0];
        } else {
            return new VideoTrackInfo();
        }
    }

    public void onDeviceDisConnect(String deviceName) {

    }

    public int onDeviceConnect(UserInfo userInfo) {
        return 0;
    }
    /**
     * @param err_code
     * kMirror_Err_RTSP_NoResource: 01-> Mirror 资源不足
     * kMirror_Err_RecvRTPStaled:02-> Mirror 长时间没有Mirror数据
     * kMirror_Err_RTSP_Timeout: 03-> Mirror 没有接收到Mirror杔据
     * kMirror_Err_RTSP_OptionsTimeout: 04-> Mirror RTSP Option接收超时
     * kMirror_Err_RTSP_InvalidUrl: 05-> Mirror RTSP Url无效 rtsp://xxx/NNN, 其中NNNNN为串数字
     * kMirror_Err_RTSP_Setup: 06-> Mirror RTSP SETUP响应失败(可能的原因: 取不到TCP RTSP Connection)
     * kMirror_Err_RTSP_ConnectTimeout: 07-> Mirror Mirror TCP RTSP连接超时, 2s超时
     * kMirror_Err_RTSP_SetupNoSetpara: 08-> Mirror RTSP SETUP响应无参数
     * kMirror_Err_OpenRTPIf: 09-> 建立RTP:UDP通道失败
     * kMirror_Err_OpenMediaDevice: 10-> 打开Media Device失败
     * kMirror_Err_SaveOptions: 11-> 记录OPTIONS参数时出错
     * kMirror_Err_Render 12-> audio Render/Video Render 打开或处埖失败 
     * kMirror_Err_SenseServiceTimeout 13-> 推术务失败，未发现SenseService接入
     * kMirror_Err_UnknowServiceContext 14-> 未知服务上下文
     * kMirror_Err_UnknowServiceSubType 15-> 未端服务子类型
     * kMirror_Err_RTSP_PlayReturnResult: 16-> 返回播放消息不对
     * kMirror_Err_SocketErr: 17-> socket err
     * kMirror_Err_NoAudioOrVideo: 18-> No Audio or Video
     * kMirror_Err_StreamBroken: 19-> Stream Stream Broken
     * kMirror_Err_NoFirstIFrame: 20-> No first I Frame
     * kMirror_Err_RTPIFSocketErr: 21-> RTP IF Socket Err
     */
    public void onError(int err_code) {

    }

    /**
     * Delegates with an empty info string so overriding the two-argument form catches both.
     */
    public void onEvent(int err_code) {
        onEvent(err_code, "");
    }

    public void onEvent(int err_code, String info) {

    }

}
