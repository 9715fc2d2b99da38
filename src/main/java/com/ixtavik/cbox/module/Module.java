/*
 * Abstract front for one module that forwards channel requests, device connect and disconnect
 * notices, PIN-code prompts, license updates, errors and events to a ModuleImpItf installed
 * through setImp. While no implementation is set, notifications are dropped, integer queries
 * return 0, channel requests return null, and video negotiation falls back to the first offered
 * track. Channels created here get the caller's UserInfo and its ip stored as the user and ip
 * properties. The class also maps numeric log priorities onto the project's Log calls.
 */
package com.ixtavik.cbox.module;

import com.ixtavik.cbox.util.Log;

import java.util.Properties;

public abstract class Module {
    /**
     * Stays null until setImp is called; every forwarding method checks it before use.
     */
    private ModuleImpItf imp = null;
    private Object       userDataObj = null;
    public abstract int getModuleType();
    public abstract String getModuleTypeName();

    public  void setImp(ModuleImpItf impValue) {
        imp = impValue;
    }

    public MediaChannel reqMediaChannel(MediaChannelInfo channelValue) {

        return reqMediaChannel(channelValue, new UserInfo());
    }

    /**
     * Properties are set only when the implementation returns a channel. A null info skips them,
     * and a UserInfo whose ip is null would make setProp throw.
     */
    public MediaChannel reqMediaChannel(MediaChannelInfo channelValue, UserInfo info) {
        if (imp != null) {
            MediaChannel channel =  imp.reqMediaChannel(channelValue, info);
            if (channel != null) {
                if (info != null) {
                    channel.setProp("user", info);
                    channel.setProp("ip", info.ip);
                }
            }
            return channel;
        } else {
            return null;
        }

    }

    /**
     * The implementation releases the channel first. onRelMediaChannel then runs even when no
     * implementation is set, so subclasses still see every release.
     */
    public void relMediaChannel(MediaChannel channelValue) {
        if (imp != null) {
            imp.relMediaChannel(channelValue);
        }
        onRelMediaChannel(channelValue);
    }

    /**
     * Empty hook for subclasses, called after the implementation's release.
     */
    protected void onRelMediaChannel(MediaChannel channelValue) {

    }

    public void notifyCtrl(MediaChannel channel, int cmd) {
        if (imp != null) {
            imp.notifyCtrl(channel, cmd);
        }
    }

    public void probeRenderAbility(Properties para) {
        if (imp != null) {
            imp.probeRenderAbility(para);
        }
    }

    public void showPinCode(String pinCode, String userName) {
        if (imp != null) {
            imp.showPinCode(pinCode, userName);
        }
    }

    public void verifyPinCodeSuccess(String userName) {
        if (imp != null) {
            imp.verifyPinCodeSuccess(userName);
        }
    }

    /**
     * Without an implementation, the result is 0.
     */
    public int  notifyUpdateLicense(int para) {
        if (imp != null) {
            return imp.notifyUpdateLicense(para);
        } else {
            return 0;
        }
    }

    /**
     * Without an implementation, the first offered track is chosen. A null or empty array yields a
     * new default VideoTrackInfo, so the result is never null on this path.
     */
    public VideoTrackInfo mediaNegotiation(VideoTrackInfo[] videoChannelValues, UserInfo userInfo) {
        if (imp != null) {
            return imp.mediaNegotiation (videoChannelValues, userInfo);
        } else {
            if (videoChannelValues != null && videoChannelValues.length > 0) {
                return videoChannelValues[0];
            } else {
                return new VideoTrackInfo();
            }
        }
    }

    public void onDeviceDisConnect(String deviceName) {
        if (imp != null) {
            imp.onDeviceDisConnect(deviceName);
        }
    }

    /**
     * Returns 0 when no implementation is set.
     */
    public int onDeviceConnect(UserInfo userInfo) {
        if (imp != null) {
            return imp.onDeviceConnect(userInfo);
        } else {
            return 0;
        }
    }
    /**
     *
     * @param err_code:
     *  kMirror_Err_RTSP_NoResource: 01-> Mirror 资源不足
     *  kMirror_Err_RecvRTPStaled:02-> Mirror 长时间没有Mirror数据
     *  kMirror_Err_RTSP_Timeout: 03-> Mirror 没有接收到Mirror杔据
     *  kMirror_Err_RTSP_OptionsTimeout: 04-> Mirror RTSP Option接收超时
     *  kMirror_Err_RTSP_InvalidUrl: 05-> Mirror RTSP Url无效 rtsp://xxx/NNN, 其中NNNNN为串数字
     *  kMirror_Err_RTSP_Setup: 06-> Mirror RTSP SETUP响应失败(可能的原因: 取不到TCP RTSP Connection)
     *  kMirror_Err_RTSP_ConnectTimeout: 07-> Mirror Mirror TCP RTSP连接超时, 2s超时
     *  kMirror_Err_RTSP_SetupNoSetpara: 08-> Mirror RTSP SETUP响应无参数
     *  kMirror_Err_OpenRTPIf: 09-> 建立RTP:UDP通道失败
     *  kMirror_Err_OpenMediaDevice: 10-> 打开Media Device失败 
     *  kMirror_Err_SaveOptions: 11-> 记录OPTIONS参数时出错
     *  kMirror_Err_Render 12-> audio Render/Video Render 打开或处理失败 
     *  kMirror_Err_SenseServiceTimeout 13-> 推术务失败，未发现SenseService接入
     *  kMirror_Err_UnknowServiceContext 14-> 未知服务上下文
     *  kMirror_Err_UnknowServiceSubType 15-> 未端服务子类型
     *  kMirror_Err_RTSP_PlayReturnResult: 16-> 返回播放消息不对
     *  kMirror_Err_SocketErr: 17-> socket err
     *  kMirror_Err_NoAudioOrVideo: 18-> No Audio or Video
     *  kMirror_Err_StreamBroken: 19-> Stream Stream Broken
     *  kMirror_Err_NoFirstIFrame: 20-> No first I Frame
     *  kMirror_Err_RTPIFSocketErr: 21-> RTP IF Socket Err
     */
    public void onError(int err_code) {
        if (imp != null) {
            imp.onError(err_code);
        }
    }

    /**
     * Forwards with an empty info string, matching the two-argument form.
     */
    public void onEvent(int err_code) {
        if (imp != null) {
            imp.onEvent(err_code, "");
        }
    }

    public void onEvent(int err_code, String info) {
        if (imp != null) {
            imp.onEvent(err_code, info);
        }
    }

    /**
     * Priorities 1 and 2 go to Log.e, 3 to w, 4 to i and 5 to d. Priority 0 and any other value,
     * such as 7 or -1, fall to Log.v.
     */
    public void logger(int pri, String tag, String msg) {
        switch (pri) {
            case 1:
            case 2:
                Log.e(tag, msg);
                break;
            case 3:
                Log.w(tag, msg);
                break;
            case 4:
                Log.i(tag, msg);
                break;
            case 5:
                Log.d(tag, msg);
                break;

            case 0:
            default:
                Log.v(tag, msg);
                break;
        }
    }

    /**
     * Opaque per-module object for the caller; this class only stores and returns it.
     */
    public Object getUserDataObj() {
        return userDataObj;
    }

    public void setUserDataObj(Object userDataObj) {
        this.userDataObj = userDataObj;
    }
}
