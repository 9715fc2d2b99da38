package com.torsavel.sdk.api;

import java.nio.ByteBuffer;

/*
上层实现的回调接口
该文件规范了Papa App 需要回调给 Papa Video SDK 的函数
*/
public interface TFFPapaMirrorCallBackInterface {
    //客户端连接回调
    void onClientConnected(String screenid, String device_name);

    //客户端断开连接回调
    void onClientDisconnected(String screenid);

    //从Papa Video SDK 获取媒体数据内存
    ByteBuffer allocateByteBuffer(String screenid, int sessionid, int byteCount);

    //返回媒体数据内存给 Papa Video SDK
    void freeByteBuffer(String screenid, int sessionid, ByteBuffer byteBuffer);

    //配置USB扩展设备成功回调
    void onConfigUsbDeviceSuccess();

    //配置USB扩展设备失败回调
    void onConfigUsbDeviceFailed(int error);

    //配置USB扩展设备进度回调
    void onConfigProgress(int percent);

    /** 接收视频帧数据，Papa Video SDK回调
    * @param screenId 对应的指令屏编号
    * @param byteBuffer 上层提供ByteBuffer来存放视频帧数据的内存块
    * @param dataSizes 内存块数据长度
    * @param video_format 视频帧的格式即h264和h265两种
    * @param ts_pts_ms 该帧数据的pts毫秒级
    */
    void onVideoFrame(String screenId, ByteBuffer byteBuffer, int dataSizes, int video_format, long ts_pts_ms);

    //接收音频帧数据，Papa Video SDK回调
    void onAudioFrame(String screenId, ByteBuffer byteBuffer, int nSize, int targetChannels, long ts_pts_ms);

    /* 输入设备指令，比如来自键盘指令
     * @param type 指令大类
     * @param code 具体指令
     * @param screenId 对应操作的指令屏编号，参考onClientConnected回调的screenId
     */
    int onDeviceCmd(int type, String code, String screenId);

    //上层检测到该事件请求 USB扩展设备来重新配置指定 WIFI热点
    int reuquestConfigUsbDevice(WifiApInfo wifiApInfo);

    /**
     * Details of the Wi-Fi hotspot passed to reuquestConfigUsbDevice.
     */
    class WifiApInfo {
        /**
         * Text fields start as empty strings rather than null, so toString and string operations
         * work on an unfilled instance.
         */
        public WifiApInfo() {
            ssid = "";
            pwd = "";
            user = "";
            is_need_user_verification = false;
        }

        @Override
        public String toString() {
            // The output includes pwd in plain text, so anything that logs this object also logs
            // the password.
            return "ssid=" + ssid + ";pwd=" + pwd + ";user=" + user + ";is_need_user_verification=" + is_need_user_verification;
        }

        public String ssid;
        public String pwd;
        // 用户名，用于企业路由器使用；
        public String user;
        /**
         * false by default; meant to go with user for access points that check a user name.
         */
        public boolean is_need_user_verification;
    }

    //上层检测到该事件请另行插入模块并且需要重新配置USB设备
    void onUsbDeviceAttached();

    //通知播放超过最大数
    void onOverMaxPlayNotice(String screenId, String message);
}
